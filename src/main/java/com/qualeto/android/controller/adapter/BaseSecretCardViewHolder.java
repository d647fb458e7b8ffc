/*
 * Binds a secret to the shared views of a card: a background image loaded through Universal Image
 * Loader, with a spinner and a tap-to-retry view, plus the content text, the like icon and count,
 * and a source line that also carries the comment count. Colors switch between dark text on the
 * default template image and white text on any other image. Subclasses call displaySecretCard on
 * each bind. The guidance overlay is inflated from a ViewStub on first request, and later binds
 * hide it.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;

import org.apache.commons.lang.StringUtils;

public abstract class BaseSecretCardViewHolder {
    /**
     * SEG replaces each "·" in a source; COMMENT_PREFIX comes before the comment count on the
     * source line.
     */
    private static final String SEG = " \u2022 ";
    private static final String COMMENT_PREFIX = " \u2022 评论";
    private final View container;
    private final ImageView imageView;
    protected final TextView secretContentView;
    private final ImageView likeView;
    private final TextView likeCountView;
    private final TextView sourceView;
    private View loadingView;
    private View reloadView;
    private View guidanceView;
    private int defaultTemplateInfoItemTextColor;

    public BaseSecretCardViewHolder(View container, int screenWidth) {
        this.container = container;

        imageView = (ImageView) container.findViewById(R.id.image);

        secretContentView = (TextView) container.findViewById(R.id.secret_content_text);
        Utils.setupSecretCardContentView(secretContentView, screenWidth);

        sourceView = (TextView) container.findViewById(R.id.source);

        likeView = (ImageView) container.findViewById(R.id.like);
        likeCountView = (TextView) container.findViewById(R.id.like_count);

        loadingView = container.findViewById(R.id.loading);
        reloadView = container.findViewById(R.id.reload);
        defaultTemplateInfoItemTextColor = container.getResources().getColor(R.color.default_template_info_item_text_color);
    }

    protected void displaySecretCard(Secret secret) {
        String imageUrl = secret.getImageUrl();
        // Whether the image URL is the default template decides the text colors and the un-liked
        // icon below.
        boolean isDefaultTemplate = Utils.isDefaultSecretTemplate(imageUrl);
        // Hidden before each load so a failure shown for a secret that used this card earlier does
        // not linger.
        Utils.setVisibility(reloadView, View.GONE);
        displayImage(imageUrl, imageView);

        int textColor = isDefaultTemplate ? Color.BLACK : Color.WHITE;
        secretContentView.setTextColor(textColor);
        // Content text is black or white; the like count and source use the template info color on
        // the default template and white otherwise.
        textColor = isDefaultTemplate ? defaultTemplateInfoItemTextColor : Color.WHITE;
        likeCountView.setTextColor(textColor);
        sourceView.setTextColor(textColor);

        setCommentCount(secret);
        likeView.setImageResource(secret.isLikedByCurUser() ? R.drawable.ic_card_liked : (isDefaultTemplate ? R.drawable.ic_card_like_grey : R.drawable.ic_card_like));
        // Clears any animation left on the like icon from an earlier bind of this view.
        likeView.setAnimation(null);
        // While the current user has liked it and the count is 1 or less, the count is blank; e.g.
        // liked with count 1 shows nothing, while count 2 shows the formatted 2.
        if (secret.isLikedByCurUser() && secret.getLikedCounts() <= 1) {
            likeCountView.setText("");
        } else {
            likeCountView.setText(Utils.getFormattedNum(secret.getLikedCounts()));
        }

        // The secret is stored on the card under card_tag, so code holding the card view can read
        // it.
        container.setTag(R.id.card_tag, secret);

        // The overlay exists only after getGuidanceView was called; each bind hides it again.
        if (guidanceView != null) {
            Utils.setVisibility(guidanceView, View.INVISIBLE);
        }

    }

    /**
     * Fills the source line: hidden when the source is null or empty; otherwise "·" becomes SEG,
     * and COMMENT_PREFIX plus the formatted count is added only when the comment count is not
     * zero.
     */
    public void setCommentCount(Secret secret) {
        if (StringUtils.isEmpty(secret.getSource())) {
            Utils.setVisibility(sourceView, View.GONE);
        } else {
            Utils.setVisibility(sourceView, View.VISIBLE);
            String source = StringUtils.replace(secret.getSource(), "·", SEG);
            if (secret.getCommentCounts() == 0) {
                sourceView.setText(source);
            } else {
                sourceView.setText(source + COMMENT_PREFIX + Utils.getFormattedNum(secret.getCommentCounts()));
            }
        }
    }

    /**
     * Null options leave the loader's defaults in place. The spinner appears only once progress is
     * reported, and it hides on completion or failure.
     */
    private void displayImage(final String url, final ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView, null, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Utils.setVisibility(loadingView, View.GONE);
                Utils.setVisibility(reloadView, View.VISIBLE);
                // Each failure installs a new click listener that hides the reload view and calls
                // displayImage again with the same URL and view, so retrying sets up fresh
                // listeners.
                reloadView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.setVisibility(reloadView, View.GONE);
                        displayImage(url, imageView);
                    }
                });
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Utils.setVisibility(reloadView, View.GONE);
                Utils.setVisibility(loadingView, View.GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, new ImageLoadingProgressListener() {

            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // Reported progress is the only place that shows the spinner.
                Utils.setVisibility(loadingView, View.VISIBLE);
            }
        });
    }

    /**
     * Gives the source line view.
     */
    public TextView getReasonView() {
        return sourceView;
    }

    public ImageView getLikeView() {
        return likeView;
    }

    public View getGuidanceView() {
        if (guidanceView == null) {
            // The stub is replaced by its inflated view, so the result is kept in guidanceView and
            // later calls return it without another lookup; a GuidanceViewHolder is attached as
            // its tag.
            guidanceView = ((ViewStub) container.findViewById(R.id.stub)).inflate();
            guidanceView.setTag(new GuidanceViewHolder(guidanceView));
        }
        return guidanceView;

    }

}
