/*
 * Builds, entirely in code, a row with a single-line title on the left and a styled check box on
 * the right, with a minimum height of 48dp. The title comes from an XML attribute or from
 * setTitle. The check state is read and written only through setChecked and isChecked, because the
 * box itself does not take clicks.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

public class ToggleTitleCheckBox extends LinearLayout {
	private TextView titleView;
	private CheckBox checkBox;

	public ToggleTitleCheckBox(Context context) {
		this(context, null);
	}

	public ToggleTitleCheckBox(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ToggleTitleCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The styleable name is spelled as declared in resources. The title is null when the
		// attribute is not set.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TogleTitleCheckBox);
		CharSequence title = a.getText(R.styleable.TogleTitleCheckBox_toggleTitle);
		a.recycle();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		setOrientation(LinearLayout.VERTICAL);
		setMinimumHeight(Utils.dipToPixels(metrics, 48));

		LinearLayout contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(LinearLayout.HORIZONTAL);
		contentLayout.setGravity(Gravity.CENTER_VERTICAL);
		// A height of 0 with weight 1 lets the inner row fill the outer layout's height, so the
		// row's vertical centering holds at the 48dp minimum or above.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		layoutParams.weight = 1;
		addView(contentLayout, layoutParams);

		titleView = new TextView(context);
		titleView.setTextColor(getResources().getColor(R.color.group_chat_info_item_title));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		titleView.setText(title);
		titleView.setSingleLine();
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		// A width of 0 with weight 1 gives the title all the width left after the fixed-width
		// check box and its margin.
		LinearLayout.LayoutParams titleLayoutParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
		titleLayoutParams.weight = 1;
		contentLayout.addView(titleView, titleLayoutParams);

		checkBox = new CheckBox(getContext());
		LinearLayout.LayoutParams boxLayoutParams = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.check_box_width),
				LayoutParams.WRAP_CONTENT);
		// Adds a 14dp gap between the title and the box, converted to pixels with the display
		// density.
		boxLayoutParams.setMargins(Utils.dipToPixels(metrics, 14), 0, 0, 0);
		checkBox.setBackgroundColor(0);
		// The box is not clickable, so taps are not handled by it. Toggling must be done through
		// setChecked, for example from a click listener on this view.
		checkBox.setClickable(false);
		checkBox.setButtonDrawable(R.drawable.toggle_check_box);
		contentLayout.addView(checkBox, boxLayoutParams);
	}

	public void setTitle(int resId) {
		setTitle(getResources().getText(resId));
	}

	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setChecked(boolean checked) {
		checkBox.setChecked(checked);
	}

	public boolean isChecked() {
		return checkBox.isChecked();
	}
}
