/*
 * A section row that acts as a radio choice: a check icon in the row's extension container shows
 * whether it is selected. The selection state lives only in the icon's visibility, and a tap does
 * not change it; the click handler passes the current state to the RadioItemListener, which must
 * call setItemSelected itself.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class SectionRadioItemView extends SectionItemView {

    private ImageView selectedIcon;
    private RadioItemListener listener;

    public SectionRadioItemView(Context context) {
        this(context, null);
    }

    public SectionRadioItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SectionRadioItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reports the state before the tap, e.g. false when an unselected row is
                    // tapped.
                    listener.onSelectionChanged(SectionRadioItemView.this, isItemSelected());
                }
            }
        });
    }

    public void setListener(RadioItemListener listener) {
        this.listener = listener;
    }

    public void setItemSelected(boolean selected) {
        // GONE rather than INVISIBLE; isItemSelected reads false for anything other than VISIBLE.
        AppUtils.setVisibilityIfChanged(selectedIcon, selected ? View.VISIBLE : View.GONE);
    }

    public boolean isItemSelected() {
        return selectedIcon.getVisibility() == VISIBLE;
    }

    @Override
    protected void initContent() {
        selectedIcon = new ImageView(getContext());
        selectedIcon.setImageResource(R.drawable.ic_selected);
        setItemSelected(false);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        holder.extContainer.addView(selectedIcon, layoutParams);
    }

    public interface RadioItemListener {
        void onSelectionChanged(SectionRadioItemView v, boolean selected);
    }

}
