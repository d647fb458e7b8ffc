package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RadioButton;

import com.qualeto.android.mimi.R;

/**
 * One row of ExtentedRadioGroup: the option text on the left and the check mark on the right.
 */
public class CreateGroupRadio extends RadioButton {

    public CreateGroupRadio(Context context) {
        this(context, null);
    }

    public CreateGroupRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        int paddingSide = getResources().getDimensionPixelSize(R.dimen.create_group_text_padding_left_right);
        int paddingVertical = getResources().getDimensionPixelSize(R.dimen.create_group_text_padding_top_buttom);
        setButtonDrawable(null);
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.green_circle_checkbox_selector, 0);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(paddingSide, paddingVertical, paddingSide, paddingVertical);
        setBackgroundResource(R.drawable.item_background_holo_light);
        setTextColor(getResources().getColor(R.color.create_group_text_color));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.create_group_text_size));
    }
}
