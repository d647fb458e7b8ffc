/*
 * Specializes the secret card for a detail header: the content is shown in full, and the image is
 * sized to the content width and loaded at that scale, with a retry on failure. The constructor
 * derives a fitting width and a height limit from the screen. bindImage resizes the container and
 * image view with these values, shows the thumbnail first when there is one, and then loads the
 * original through a ScaledImageAware built from the resized layout size. loadImage switches the
 * inherited loading and reload views from the loader's callbacks.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ImageSizeUtils;
import com.qualeto.android.mimi.models.entities.Image;

public class SecretHeaderCardView extends SecretCardView {
    private int contentWidth;
    private int maxHeight;

    public SecretHeaderCardView(Context context) {
        this(context, null);
    }

    public SecretHeaderCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * contentWidth is the screen width less a default margin on each side, and maxHeight caps
     * images at four times that width. With screenWidth 1080 and a 48px margin, contentWidth = 984
     * and maxHeight = 3936.
     */
    public SecretHeaderCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.default_horizontal_margin);
        contentWidth = screenWidth - horizontalMargin * 2;
        maxHeight = contentWidth * 4;
    }

    /**
     * The minimum height depends on whether there is a thumbnail. Content is trimmed before
     * display and the show-all tip is hidden, because this header shows the text itself. With null
     * content, neither the text nor the tip is touched.
     */
    @Override
    protected void bindContent() {
        secretContent.setMinimumHeight(secret.getThumbnail() == null ? contentMinHeightNoImage : contentMinHeightWithImage);
        if (secret.getContent() != null) {
            secretContent.setContent(secret.getContent().trim(), linkifyTextColor, 7);
            secretContent.setTextColor(contentTextColor);
            secretAllContentTips.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindImage() {
        Image originImage = secret.getImage();
        // With no original image, the container is hidden and nothing is loaded.
        if (originImage == null) {
            AppUtils.setVisibilityIfChanged(imageContainer, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(imageContainer, View.VISIBLE);
            // The container and the image view are both sized from the original dimensions against
            // the same width and height limits, so they match.
            ImageSizeUtils.resize(imageContainer, originImage.getWidth(), originImage.getHeight(), contentWidth, maxHeight, contentWidth, 0);
            ImageSizeUtils.resize(image, originImage.getWidth(), originImage.getHeight(), contentWidth, maxHeight, contentWidth, 0);
            // The thumbnail goes into the plain image view first; the original then loads into the
            // same view through the aware wrapper.
            if (secret.getThumbnail() != null) {
                ImageLoader.getInstance().displayImage(secret.getThumbnail().getUrl(), image);
            }
            // Read after ImageSizeUtils.resize so ScaledImageAware gets the fitted width and height.
            final ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
            final ScaledImageAware imageAware = new ScaledImageAware(image, originImage.getWidth(), originImage.getHeight(), layoutParams.width, layoutParams.height);
            final String url = originImage.getUrl();
            loadImage(url, imageAware);

        }
    }

    /**
     * Null options mean the loader's defaults apply. The spinner appears on the first progress
     * report. A failure swaps it for the reload view, whose click hides itself and repeats the
     * load with the same URL and wrapper. Success hides both views.
     */
    private void loadImage(final String url, final ScaledImageAware imageAware) {
        ImageLoader.getInstance().displayImage(url, imageAware, null, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                AppUtils.setVisibilityIfChanged(reloadImage, View.VISIBLE);
                AppUtils.setVisibilityIfChanged(loadingImage, View.GONE);
                reloadImage.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.setVisibilityIfChanged(reloadImage, View.GONE);
                        loadImage(url, imageAware);
                    }
                });

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                AppUtils.setVisibilityIfChanged(reloadImage, View.GONE);
                AppUtils.setVisibilityIfChanged(loadingImage, View.GONE);

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        }, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                AppUtils.setVisibilityIfChanged(loadingImage, View.VISIBLE);
            }
        });
    }

}
