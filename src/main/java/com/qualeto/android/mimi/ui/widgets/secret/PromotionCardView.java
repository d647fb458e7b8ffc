/*
 * Renders a promotion as a square card with text, a reason line and an optional image, and opens
 * the promotion's URL when the card is tapped. bind fills the views and replaces the click
 * listener so that it captures the given promotion. loadImage drives the loading and reload
 * indicators from the image loader's callbacks and retries when the user asks. The image view's
 * URL tag records the last completed load, so rebinding with the same URL skips the request.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.ui.activities.webview.PromotionWebViewActivity;
import com.qualeto.android.mimi.ui.activities.webview.WeixinPromotionWebViewActivity;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.BooleanUtils;

public class PromotionCardView extends FeedCard {

    private View rootView;
    private TextView contentView;
    private TextView sourceView;
    private ImageView imageView;
    private View loadingView;
    private View reloadView;

    public PromotionCardView(Context context) {
        this(context, null);
    }

    public PromotionCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Relies on FeedCard's constructor having called createContentView, so that rootView is set.
     * The root height is set to screenWidth to make the card square.
     */
    public PromotionCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        contentView = (TextView) findViewById(R.id.content);
        sourceView = (TextView) findViewById(R.id.source);
        imageView = (ImageView) findViewById(R.id.image);
        loadingView = findViewById(R.id.loading);
        reloadView = findViewById(R.id.reload);
        rootView.getLayoutParams().height = screenWidth;
    }

    @Override
    protected View createContentView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.card_promotion, this, false);
        return rootView;
    }

    /**
     * promotion must be non-null, because it is read directly without a check.
     */
    public void bind(final Promotion promotion) {
        contentView.setText(promotion.getContent());
        sourceView.setText(promotion.getReason());
        Image image = promotion.getImage();
        if (image != null && image.getUrl() != null) {
            // Skips reloading when the same image is already shown; the tag and click listener
            // below are still set for this promotion.
            if (!TextUtils.equals(image.getUrl(), (String) imageView.getTag(R.id.image_url_tag))) {
                imageView.setTag(R.id.image_url_tag, null);
                loadImage(image.getUrl(), imageView);
            }
        } else {
            // With no image URL, the pending load for this view is cancelled and the view is
            // cleared, so a reused card cannot later receive the previous promotion's bitmap. Both
            // indicators are hidden.
            ImageLoader.getInstance().cancelDisplayTask(imageView);
            imageView.setImageDrawable(null);
            imageView.setTag(R.id.image_url_tag, null);
            AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
            AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
        }

        // The promotion is stored on the root view under card_tag. A new listener is installed on
        // each bind, so clicks use the promotion bound last.
        rootView.setTag(R.id.card_tag, promotion);
        rootView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Interior promotions open in an in-app web view: the shareable variant gets the
                // whole promotion, the other gets only its URL. Otherwise the URL is handed to the
                // system with the VIEW action, which needs an installed app able to view it.
                if (promotion.isOpenInterior()) {
                    if (BooleanUtils.isTrue(Boolean.valueOf(promotion.isShareable()))) {
                        PromotionWebViewActivity.start(getContext(), promotion);
                    } else {
                        WeixinPromotionWebViewActivity.start(getContext(), promotion.getUrl());
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.setData(Uri.parse(promotion.getUrl()));
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Passing null display options means the loader's defaults apply. The loading indicator
     * appears only once progress is reported, not when loading starts.
     */
    private void loadImage(final String url, final ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, null, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the spinner gives way to a reload control. Its listener hides the
                // control and calls loadImage again with the same URL and view. The tag stays
                // null, so a later bind also retries.
                AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
                AppUtils.setVisibilityIfChanged(reloadView, View.VISIBLE);
                reloadView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
                        loadImage(url, imageView);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AppUtils.setVisibilityIfChanged(reloadView, View.GONE);
                AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
                // This is the only place the URL tag is set, marking the image as shown for bind's
                // comparison.
                view.setTag(R.id.image_url_tag, imageUri);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                AppUtils.setVisibilityIfChanged(loadingView, View.VISIBLE);
            }
        });
    }

}
