/*
 * A row with a single-line title on the left and a check box on the right, built in code rather
 * than from a layout file. The check box does not take clicks itself, so its state changes only
 * through setChecked.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class ToggleTitleCheckBox extends LinearLayout {

	private CheckBox checkBox;
	private TextView titleView;

	public ToggleTitleCheckBox(Context context) {
		this(context, null);
	}

	public ToggleTitleCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleTitleCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TogleTitleCheckBox);
		CharSequence title = a.getText(0);
		a.recycle();

		final Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		setOrientation(LinearLayout.VERTICAL);
		// At least 48dp high, converted to pixels with the screen density.
		setMinimumHeight(AppUtils.dpToPx(dm, 48.0F));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);

		// Height 0 with weight 1 lets the inner row fill the whole height of this vertical layout,
		// so its content centers vertically.
		LayoutParams matchAllParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		matchAllParams.weight = 1;
		addView(layout, matchAllParams);

		titleView = new TextView(context);
		titleView.setTextColor(getResources().getColor(R.color.group_chat_info_item_title));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setText(title);
		titleView.setSingleLine();
		titleView.setGravity(Gravity.CENTER_VERTICAL);

		// Width 0 with weight 1 gives the title all the width left after the check box.
		LayoutParams titleParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		titleParams.weight = 1;
		layout.addView(titleView, titleParams);

		checkBox = new CheckBox(getContext());
		// Fixed width from check_box_width, plus a 14dp left margin separating it from the title.
		LayoutParams checkBoxParams = new LayoutParams(res.getDimensionPixelSize(R.dimen.check_box_width),
				LayoutParams.WRAP_CONTENT);
		checkBoxParams.setMargins(AppUtils.dpToPx(dm, 14.0F), 0, 0, 0);
		checkBox.setBackgroundColor(Color.TRANSPARENT);
		checkBox.setClickable(false);
		checkBox.setButtonDrawable(R.drawable.toggle_check_box);

		layout.addView(checkBox, checkBoxParams);
	}

	/**
	 * Resolves a string resource id, keeping any styling in the text.
	 */
	public void setTitle(int titleId) {
		setTitle(getResources().getText(titleId));
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}
}
