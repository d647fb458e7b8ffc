/*
 * Builds a numeric password pad in code: three rows of digit keys 1-9, then a bottom row with a
 * hidden forget-password label, the 0 key and a disabled delete button. Every key carries an
 * Integer tag and sends its clicks to this view's onClick, which maps the tag to one of the three
 * listener callbacks. Digits 0-9, KEY_DELETE and KEY_FORGET_PASSWORD must stay distinct, because
 * the same tags drive both dispatch and the findViewWithTag lookups. Pressing any digit enables
 * the delete button, and callers can turn it off again or show the forget-password label through
 * the public setters.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.util.AppUtils;

public class PasswordKeyboard extends LinearLayout implements View.OnClickListener {
    /**
     * Receives key presses; onClick calls exactly one of these per click, and only while a
     * listener is set.
     */
    public static interface OnPasswordKeyboardKeyClickListener {
        public void onDigitClick(int digit);

        public void onForgetPasswordClick();

        public void onDeleteClick();
    }

    /**
     * One weighted LayoutParams instance, created lazily and shared by every digit key, so all
     * keys split a row's width equally.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * While this is null, clicks are ignored entirely, including the step that enables delete.
     */
    private OnPasswordKeyboardKeyClickListener keyClickListener;

    public void setOnPasswordKeyboardKeyClickListener(OnPasswordKeyboardKeyClickListener keyClickListener) {
        this.keyClickListener = keyClickListener;
    }

    public PasswordKeyboard(Context context) {
        this(context, null);
    }

    public PasswordKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(VERTICAL);
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int padding = AppUtils.dpToPx(metrics, 20.0F);
        setPadding(padding, 0, padding, AppUtils.dpToPx(metrics, 20.0F));
        LinearLayout linearLayout = null;
        // Each round key is a third of the screen width minus 36 dp; e.g. on a 1080 px wide screen
        // where 36 dp converts to 108 px, keys are 360 - 108 = 252 px square.
        int buttonSize = metrics.widthPixels / 3 - AppUtils.dpToPx(metrics, 36.0F);
        for (int digit = 0; digit < 9; digit++) {
            // A new row starts at loop values 0, 3 and 6 and is attached to this layout at once,
            // so keys added to it later still appear; labels are digit + 1, giving rows 1-3, 4-6
            // and 7-9.
            if (digit % 3 == 0) {
                linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(HORIZONTAL);
            }
            linearLayout.addView(createNumberKey(context, digit + 1, buttonSize));
            // Attaching only on the row's first key adds each of the three rows exactly once.
            if (digit % 3 == 0) {
                addView(linearLayout);
            }
        }
        // The action row goes last, below the digit rows.
        addView(createActionRow(context, buttonSize));
    }

    /**
     * Wraps a circular digit label in a RelativeLayout that takes an equal share of the row; the
     * wrapper, not the label, is clickable and tagged with the digit, so onClick sees the digit as
     * the tag.
     */
    private View createNumberKey(Context context, int digit, int size) {
        RelativeLayout relativeLayout = new RelativeLayout(context);
        relativeLayout.setLayoutParams(getItemLayoutParams());
        TextView textView = new TextView(context);
        textView.setText(String.valueOf(digit));
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // These margins are raw pixels, not dp.
        layoutParams.setMargins(0, 15, 0, 15);
        textView.setLayoutParams(layoutParams);

        GradientDrawable pressed = new GradientDrawable();
        // A corner radius equal to the side (at least half of it) rounds the square into a circle;
        // pressed is a grey fill, normal is a grey 2 px outline.
        pressed.setCornerRadius(size);
        pressed.setColor(0xFF888888);
        GradientDrawable normal = new GradientDrawable();
        normal.setCornerRadius(size);
        normal.setColor(Color.TRANSPARENT);
        normal.setStroke(2, 0xFF888888);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        // The empty state set matches every state, so it has to come after the pressed state or it
        // would always be chosen.
        stateListDrawable.addState(new int[]{}, normal);
        stateListDrawable.setExitFadeDuration(200);
        textView.setBackgroundDrawable(stateListDrawable);
        relativeLayout.addView(textView);
        relativeLayout.setOnClickListener(this);
        relativeLayout.setTag(digit);

        return relativeLayout;
    }

    /**
     * Both side items share one weight-1 LayoutParams, so they get equal widths on either side of
     * the 0 key, which uses the shared item params.
     */
    private View createActionRow(Context context, int size) {
        LinearLayout linearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams = new LayoutParams(0, LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        TextView forgetPassword = new TextView(context);
        forgetPassword.setGravity(Gravity.CENTER);
        forgetPassword.setText("忘记密码");
        forgetPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        forgetPassword.setLayoutParams(layoutParams);
        forgetPassword.setOnClickListener(this);
        forgetPassword.setTag(KEY_FORGET_PASSWORD);
        // INVISIBLE rather than GONE, so the label still takes its space and the 0 key stays
        // centered.
        forgetPassword.setVisibility(View.INVISIBLE);

        linearLayout.addView(forgetPassword);
        linearLayout.addView(createNumberKey(context, 0, size));
        Button delete = new Button(context);
        delete.setBackgroundColor(Color.TRANSPARENT);
        delete.setGravity(Gravity.CENTER);
        delete.setText("删除");
        delete.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        delete.setLayoutParams(layoutParams);
        delete.setOnClickListener(this);
        delete.setTag(KEY_DELETE);
        // Starts disabled; a digit press enables it in onClick.
        delete.setEnabled(false);
        linearLayout.addView(delete);

        return linearLayout;
    }

    /**
     * Tag values for the non-digit keys, kept outside the range 0-9 used by the number keys.
     */
    private final static int KEY_DELETE = -1;
    private final static int KEY_FORGET_PASSWORD = 100;

    private LinearLayout.LayoutParams getItemLayoutParams() {
        if (itemLayoutParams == null) {
            itemLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
            itemLayoutParams.weight = 1;
        }
        return itemLayoutParams;
    }

    @Override
    public void onClick(View v) {
        if (keyClickListener != null) {
            // Unboxed for the switch; every view that registers this listener was given an Integer
            // tag.
            Integer key = (Integer) v.getTag();
            switch (key) {
                case KEY_DELETE:
                    keyClickListener.onDeleteClick();
                    break;
                case KEY_FORGET_PASSWORD:
                    keyClickListener.onForgetPasswordClick();
                    break;
                // Any other tag is a digit 0-9; after reporting it, delete is enabled because
                // there is now input to remove.
                default:
                    keyClickListener.onDigitClick(key);
                    setDeleteEnabled(true);
                    break;
            }
        }
    }

    public void setForgetPasswordVisible(boolean forgetPasswordVisible) {
        // Found by its tag, so this works only once the constructor has built the action row.
        TextView forgetPasswordView = (TextView) findViewWithTag(KEY_FORGET_PASSWORD);
        AppUtils.setVisibilityIfChanged(forgetPasswordView, forgetPasswordVisible ? VISIBLE : INVISIBLE);
    }

    public void setDeleteEnabled(boolean deleteEnabled) {
        Button deleteButton = (Button) findViewWithTag(KEY_DELETE);
        if (deleteButton != null) {
            deleteButton.setEnabled(deleteEnabled);
        }
    }
}
