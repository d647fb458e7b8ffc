/*
 * Section row with a centered ImageView in its extContainer, where a tap anywhere on the row goes
 * to an ImageClickListener.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SectionImageItemView extends SectionItemView {
    private ImageClickListener listener;
    private ImageView imageView;

    public SectionImageItemView(Context context) {
        this(context, null);
    }

    public SectionImageItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionImageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The listener field is read at click time, so setListener may be called at any point
        // after construction.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onImageClick(SectionImageItemView.this);
            }
        });
    }

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initContent() {
        // Created during the SectionItemView constructor, so getImageView is non-null once
        // construction finishes.
        imageView = new ImageView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.extContainer.addView(imageView, params);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public interface ImageClickListener {
        void onImageClick(SectionImageItemView imageView);
    }
}
