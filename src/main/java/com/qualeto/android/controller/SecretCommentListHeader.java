/*
 * Acts as the header of a secret's comment list, showing the secret card at the top and switching
 * the loading spinner, empty hint and reload icon below it.
 */
package com.qualeto.android.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.controller.adapter.BaseSecretCardViewHolder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;

public class SecretCommentListHeader extends BaseSecretCardViewHolder {

    private TextView hint;
    private ProgressBar progressBar;
    private ImageView reload;
    private View foreground;

    public SecretCommentListHeader(View convertView, int imageWidth) {
        super(convertView, imageWidth);
        // The card's height is set to imageWidth before any content is bound.
        convertView.findViewById(R.id.card_secret).getLayoutParams().height = imageWidth;
        hint = (TextView) convertView.findViewById(R.id.empty_hint);
        progressBar = (ProgressBar) convertView.findViewById(R.id.loading_comments);
        reload = (ImageView) convertView.findViewById(R.id.reload_comments);
        foreground = convertView.findViewById(R.id.foreground);
    }

    /**
     * Each flag sets one view's visibility on its own, so several of the three can be visible at
     * once.
     */
    public void updateLoadingHint(boolean showingLoading, boolean emptyComments, boolean reloadable) {
        Utils.setVisibility(progressBar, showingLoading ? View.VISIBLE : View.GONE);
        Utils.setVisibility(hint, emptyComments ? View.VISIBLE : View.GONE);
        Utils.setVisibility(reload, reloadable ? View.VISIBLE : View.GONE);
    }

    public void display(Secret secret) {
        // A secret without an image URL leaves the header as it was, including any text bound
        // earlier.
        if (secret.getImageUrl() != null) {
            displaySecretCard(secret);
            secretContentView.setText(secret.getContent());
        }
    }

    public View getForegroundView() {
        return foreground;
    }
}
