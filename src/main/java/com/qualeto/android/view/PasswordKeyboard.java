/*
 * Builds a numeric keypad for password entry entirely in code, as a vertical layout of four rows.
 * The first three rows hold digits 1 to 9, three to a row, and the last holds a hidden
 * forgot-password label, digit 0 and a delete button that starts disabled. Every key carries an
 * Integer tag and shares this view's click handler, which maps the tag to one of the three
 * listener callbacks. Pressing any digit enables the delete key. The owner can later toggle that
 * key or reveal the forgot label through the two public methods, which find those keys by tag.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.util.Utils;

public class PasswordKeyboard extends LinearLayout implements
		View.OnClickListener {
	/**
	 * Tags for the two non-digit keys. They lie outside 0 to 9, so onClick can tell them from
	 * digit tags, and showForgotView and enableDeleteView find the keys by these same values.
	 */
	private static final int KEYCODE_DELETE_PASSWORD = -1;
	private static final int KEYCODE_FORGOT_PASSWORD = 100;
	/**
	 * One lazily built params object (width 0, weight 1) is set on every digit cell, so each cell
	 * in a row gets an equal share of the row width.
	 */
	private LayoutParams itemLayoutParams;
	/**
	 * May stay null, and onClick then ignores every key press.
	 */
	private OnPasswordKeyboardKeyClickListener listener;

	public void setOnPasswordKeyboardKeyClickListener(
			OnPasswordKeyboardKeyClickListener listener) {
		this.listener = listener;
	}

	public PasswordKeyboard(Context context) {
		this(context, null);
	}

	public PasswordKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		final DisplayMetrics displayMetrics = context.getResources()
				.getDisplayMetrics();
		// Side and bottom padding of 20 dp, with none at the top.
		int padding = Utils.dipToPixels(displayMetrics, 20);
		setPadding(padding, 0, padding,
				Utils.dipToPixels(displayMetrics, 20));

		// Side length of each round digit key: a third of the screen width less 36 dp. For
		// example, at 1080 px wide and density 3 this is 360 - 108 = 252 px. It is based on the
		// full screen width, not on this view's measured width.
		final int size = displayMetrics.widthPixels / 3
				- Utils.dipToPixels(displayMetrics, 36);

		LinearLayout rowLayout = null;
		// Digits 1 to 9. A new row is created at i = 0, 3 and 6 and added to this layout right
		// away, before its keys are appended; the next two keys go into that same row object.
		for (int i = 0; i < 9; i++) {
			if (i % 3 == 0) {
				rowLayout = new LinearLayout(context);
				rowLayout.setOrientation(HORIZONTAL);
			}

			rowLayout.addView(getNumberView(context, i + 1, size));

			if (i % 3 == 0) {
				addView(rowLayout);
			}
		}

		// Fourth row, with the 0 key between the forgot and delete keys.
		addView(getLastRowLayout(context, size));
	}

	/**
	 * Builds one digit key: a weighted cell that takes the click and the Integer tag, with a
	 * centered square TextView of side size that has a circular background, outlined normally and
	 * filled when pressed.
	 */
	private View getNumberView(Context context, int number, int size) {
		RelativeLayout itemLayout = new RelativeLayout(context);
		itemLayout.setLayoutParams(getItemLayoutParams());

		TextView titleView = new TextView(context);
		titleView.setText(String.valueOf(number));
		titleView.setGravity(Gravity.CENTER);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				size, size);
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		// These margins are raw pixels, not dp, unlike the padding set in the constructor.
		params.setMargins(0, 15, 0, 15);
		titleView.setLayoutParams(params);

		GradientDrawable pressedDrawable = new GradientDrawable();
		// A corner radius of size is at least half the side, which rounds the square into a
		// circle.
		pressedDrawable.setCornerRadius(size);
		pressedDrawable.setColor(Color.GRAY);

		GradientDrawable normalDrawable = new GradientDrawable();
		normalDrawable.setCornerRadius(size);
		normalDrawable.setColor(Color.TRANSPARENT);
		normalDrawable.setStroke(2, Color.GRAY);

		// The pressed state is added before the empty state set, which matches any state; in the
		// other order the pressed drawable would never be chosen.
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed },
				pressedDrawable);
		states.addState(new int[] {}, normalDrawable);
		states.setExitFadeDuration(200);

		titleView.setBackgroundDrawable(states);

		itemLayout.addView(titleView);

		// The click listener and tag sit on the cell, not on the text, so the whole weighted cell
		// is the touch target.
		itemLayout.setOnClickListener(this);
		itemLayout.setTag(number);
		return itemLayout;
	}

	@SuppressWarnings("deprecation")
	private View getLastRowLayout(Context context, int size) {
		LinearLayout rowLayout = new LinearLayout(context);

		// One params object (width 0, weight 1, full height) is shared by the forgot and delete
		// keys, so both take equal space on either side of the 0 key.
		LayoutParams p = new LayoutParams(0, LayoutParams.MATCH_PARENT);
		p.weight = 1;

		TextView forgotView = new TextView(context);
		forgotView.setGravity(Gravity.CENTER);
		forgotView.setText("忘记密码");
		forgotView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		forgotView.setLayoutParams(p);
		forgotView.setOnClickListener(this);
		forgotView.setTag(KEYCODE_FORGOT_PASSWORD);
		// Hidden but still laid out, so the row keeps its spacing until showForgotView reveals it.
		forgotView.setVisibility(INVISIBLE);
		rowLayout.addView(forgotView);

		rowLayout.addView(getNumberView(context, 0, size));

		Button deleteView = new Button(context);
		deleteView.setBackgroundColor(Color.TRANSPARENT);
		deleteView.setGravity(Gravity.CENTER);
		deleteView.setText("删除");
		deleteView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		deleteView.setLayoutParams(p);
		deleteView.setOnClickListener(this);
		deleteView.setTag(KEYCODE_DELETE_PASSWORD);
		// Starts disabled; the first digit press enables it in onClick.
		deleteView.setEnabled(false);
		rowLayout.addView(deleteView);
		return rowLayout;
	}

	private LayoutParams getItemLayoutParams() {
		if (itemLayoutParams == null) {
			itemLayoutParams = new LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			itemLayoutParams.weight = 1;
		}
		return itemLayoutParams;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			// Every key's tag is an Integer set in this class, and the switch unboxes it.
			Integer tag = (Integer) v.getTag();
			switch (tag) {
			case KEYCODE_DELETE_PASSWORD:
				listener.onDeletePasswordKeyClicked();
				break;
			case KEYCODE_FORGOT_PASSWORD:
				listener.onForgotPasswordKeyClicked();
				break;
			default:
				// Digit keys pass their own tag, 0 to 9, as the number.
				listener.onPasswordKeyClicked(tag);
				enableDeleteView(true);
				break;
			}
		}
	}

	public void showForgotView(boolean show) {
		// findViewWithTag compares tags with equals, so the boxed constant matches the tag set in
		// getLastRowLayout.
		TextView forgotView = (TextView) findViewWithTag(KEYCODE_FORGOT_PASSWORD);
		Utils.setVisibility(forgotView, show ? VISIBLE : INVISIBLE);
	}

	public void enableDeleteView(boolean enabled) {
		Button deleteView = (Button) findViewWithTag(KEYCODE_DELETE_PASSWORD);
		if (deleteView != null) {
			deleteView.setEnabled(enabled);
		}
	}

	public interface OnPasswordKeyboardKeyClickListener {
		void onPasswordKeyClicked(int number);

		void onDeletePasswordKeyClicked();

		void onForgotPasswordKeyClicked();
	}
}
