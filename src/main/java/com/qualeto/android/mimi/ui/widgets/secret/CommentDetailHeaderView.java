/*
 * Header for a secret's comment list. It inflates comment_detail_header into itself, shows the
 * secret's text with emoticons and its thumbnail with rounded corners, and lets the owner toggle
 * loading, empty-hint and reload indicators. bindSecret and updateVisibility are independent and
 * can be called in any order after construction.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.util.AppUtils;

public class CommentDetailHeaderView extends LinearLayout {

    private TextView contentText;
    private ImageView imageView;
    private DisplayImageOptions imageOptions;
    private TextView emptyHintView;
    private ProgressBar loadingView;
    private ImageView reloadView;

    public CommentDetailHeaderView(Context context) {
        this(context, null);
    }

    public CommentDetailHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentDetailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.comment_detail_header, this);
        imageView = (ImageView) findViewById(R.id.image);
        contentText = (TextView) findViewById(R.id.content);
        emptyHintView = (TextView) findViewById(R.id.empty_hint);
        loadingView = (ProgressBar) findViewById(R.id.loading_comments);
        reloadView = (ImageView) findViewById(R.id.reload_comments);
        // Built once per header and reused for every thumbnail: memory and disk caching, RGB_565
        // bitmaps (2 bytes a pixel, no alpha) and corners rounded with the chat share image
        // radius.
        imageOptions = new DisplayImageOptions.Builder().
                cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.chat_item_share_image_corner_radius)))
                .build();

    }

    /**
     * Each flag maps to VISIBLE or GONE on its own indicator. Nothing stops several of them from
     * showing at once, so the caller chooses the combination.
     */
    public void updateVisibility(boolean loading, boolean emptyHint, boolean reload) {
        AppUtils.setVisibilityIfChanged(loadingView, loading ? VISIBLE : GONE);
        AppUtils.setVisibilityIfChanged(emptyHintView, emptyHint ? VISIBLE : GONE);
        AppUtils.setVisibilityIfChanged(reloadView, reload ? VISIBLE : GONE);
    }

    public void bindSecret(Secret secret) {
        EmoticonHelper.setEmoticonText(contentText, secret.getContent());
        Image image = secret.getThumbnail();
        // A null thumbnail, or one whose URL AppUtils.isBackgroundPath accepts, hides the image
        // view instead of loading anything.
        if (image != null && !AppUtils.isBackgroundPath(image.getUrl())) {
            ImageLoader.getInstance().displayImage(image.getUrl(), imageView, imageOptions);
            AppUtils.setVisibilityIfChanged(imageView, VISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(imageView, GONE);
        }
    }
}
