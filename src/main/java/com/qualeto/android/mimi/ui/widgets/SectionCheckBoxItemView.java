/*
 * Section row that places a CheckBox in the extContainer of the row built by SectionItemView and
 * reports user taps to a CheckBoxListener. The box is created in initContent, which
 * SectionItemView's constructor calls, and setChecked, isChecked and getCheckBox then work on that
 * box.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class SectionCheckBoxItemView extends SectionItemView {
    private CheckBox checkBox;
    private CheckBoxListener listener;

    public SectionCheckBoxItemView(Context context) {
        super(context);
    }

    public SectionCheckBoxItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionCheckBoxItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs inside the SectionItemView constructor, before this class's field initializers;
     * checkBox has no initializer, so the value set here is not reset to null afterwards.
     */
    @Override
    protected void initContent() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.check_box_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        // Left margin of 14 dp, converted to pixels from the display metrics.
        params.setMargins(AppUtils.dpToPx(displayMetrics, 14.0F), 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        checkBox = new CheckBox(getContext());
        checkBox.setBackgroundColor(Color.TRANSPARENT);
        checkBox.setButtonDrawable(R.drawable.slide_check_box);
        // A click listener instead of a checked-change listener, so setChecked from code does not
        // notify; the box has already toggled when this runs, so isChecked gives the new state.
        checkBox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onCheckedChanged(SectionCheckBoxItemView.this, checkBox.isChecked());
            }
        });
        holder.extContainer.addView(checkBox, params);
    }

    public void setListener(CheckBoxListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public interface CheckBoxListener{
        void onCheckedChanged(SectionCheckBoxItemView checkBoxItemView, boolean checked);
    }
}
