/*
 * Binds a promotion to a card: its content, its reason text and an image loaded through Universal
 * Image Loader with loading and reload indicators. When the promotion has no image URL, display
 * cancels any pending load for the image view, clears the image and hides both indicators, so a
 * recycled card does not go on to show an earlier promotion's picture. With a URL, displayImage
 * starts the load. Progress shows the loading view, completion hides both indicators, and failure
 * shows a reload view whose click restarts the same load. The promotion is stored on the container
 * under card_tag.
 */
package com.qualeto.android.controller.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileImage;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

public class PromotionCardViewHolder  {
    private View loadingView;
    private View reloadView;
    private ImageView imageView;
    private TextView content;
    private TextView source;
    private View container;

    public PromotionCardViewHolder(View convertView, int screenWidth) {
        this.container = convertView;
        this.content = (TextView) convertView.findViewById(R.id.content);
        this.source = (TextView) convertView.findViewById(R.id.source);
        this.imageView = (ImageView) convertView.findViewById(R.id.image);
        this.loadingView = convertView.findViewById(R.id.loading);
        this.reloadView = convertView.findViewById(R.id.reload);
        Utils.setupSecretCardContentView(this.content, screenWidth);
    }

    public void display(MobilePromotion promotion) {
        this.content.setText(promotion.getContent());
        this.source.setText(promotion.getReason());

        MobileImage img = promotion.getImage();
        // A null image and an image with a null URL both take the else branch.
        if (img != null && null != img.getUrl()) {
            displayImage(img.getUrl(), this.imageView);
        } else {
            ImageLoader.getInstance().cancelDisplayTask(this.imageView);
            this.imageView.setImageDrawable(null);
            Utils.setVisibility(reloadView, View.GONE);
            Utils.setVisibility(loadingView, View.GONE);
        }

        // The card_tag key keeps the promotion apart from any plain tag set on the container.
        container.setTag(R.id.card_tag, promotion);
    }

    private void displayImage(final String imageUrl, final ImageView imageView) {
        ImageLoader.getInstance().displayImage(imageUrl, imageView, null, new ImageLoadingListener() {

            // Start and cancel change nothing, so the loading view stays hidden until the first
            // progress report.
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Utils.setVisibility(loadingView, View.GONE);
                Utils.setVisibility(reloadView, View.VISIBLE);
                // Each failure installs a new click listener bound to this URL and view, replacing
                // any earlier one on the reload view.
                reloadView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Utils.setVisibility(reloadView, View.GONE);
                        // The retry goes through displayImage again, so a repeated failure brings
                        // the reload view back.
                        displayImage(imageUrl, imageView);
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
                // The loading view appears only once progress is reported, and
                // onLoadingComplete or onLoadingFailed hides it again.
                Utils.setVisibility(loadingView, View.VISIBLE);
            }
        });
    }
}
