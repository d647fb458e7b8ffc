/*
 * Shows four circular indicators for a four-digit code and keeps the entered digits in an array,
 * filling the indicators left to right. Callers feed digits with addDigit and take them back with
 * removeDigit. When the fourth slot fills, the digits are joined and passed to onInputCompleted,
 * and removing the first digit reports onEmpty. clear resets every slot without a callback, and
 * shake plays a horizontal wobble.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.util.AppUtils;

public class PasswordInputView extends LinearLayout {
    public static interface OnPasswordInputListener {
        void onInputCompleted(String passwordDigit);

        void onEmpty();
    }

    public PasswordInputView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setOrientation(HORIZONTAL);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // An invisible divider, 5% of the screen width wide, spaces the indicators; on a 1080 px
        // wide screen the gap is 54 px.
        ShapeDrawable sd = new ShapeDrawable();
        sd.setAlpha(0);
        sd.setIntrinsicWidth((int) (dm.widthPixels * 0.05));
        sd.setIntrinsicHeight(1);
        setDividerDrawable(sd);
        setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        // The ring and the filled dot are both 14dp squares whose corner radius equals their size,
        // which rounds them into circles.
        int rSize = AppUtils.dpToPx(dm, 14F);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setSize(rSize, rSize);
        normalDrawable.setCornerRadius(rSize);
        normalDrawable.setColor(Color.TRANSPARENT);
        // Unfilled slots get a 2 px dark-gray outline with a transparent inside.
        normalDrawable.setStroke(2, Color.DKGRAY);

        GradientDrawable checkedDrawable = new GradientDrawable();
        checkedDrawable.setSize(rSize, rSize);
        checkedDrawable.setCornerRadius(rSize);
        checkedDrawable.setColor(Color.DKGRAY);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(rSize, rSize);
        for (int i = 0; i < DIGIT_NUM; ++i) {
            CheckBox cb = new CheckBox(context);
            cb.setLayoutParams(params);
            // Not clickable, so only addDigit, removeDigit and clear change the checked state.
            cb.setClickable(false);

            StateListDrawable sld = new StateListDrawable();
            // The checked entry must come first: a StateListDrawable uses the first matching
            // entry, and the empty state set matches every state.
            sld.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
            sld.addState(new int[]{}, normalDrawable);
            cb.setButtonDrawable(sld);

            addView(cb);
        }

        // digits is already allocated here because field initializers run right after the super
        // call, before the rest of this body.
        resetDigits();
    }

    public void setOnPasswordInputListener(OnPasswordInputListener listener) {
        this.listener = listener;
    }

    private static final int DIGIT_NUM = 4;

    /**
     * -1 marks an empty slot. Filled slots always form a prefix, since adds take the first empty
     * slot and removals clear the last filled one.
     */
    private int[] digits = new int[DIGIT_NUM];
    private OnPasswordInputListener listener;

    public PasswordInputView(Context context) {
        this(context, null);
    }

    public PasswordInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void resetDigits() {
        for (int i = 0; i < digits.length; ++i) {
            digits[i] = -1;
        }
    }

    /**
     * Fills the first empty slot and checks its box. Child i matches slot i because the
     * constructor adds only the four boxes as children.
     */
    public void addDigit(int digit) {
        for (int i = 0; i < digits.length; ++i) {
            CheckBox cb = (CheckBox) getChildAt(i);
            if (digits[i] == -1) {
                digits[i] = digit;
                cb.setChecked(true);
                break;
            }
        }

        // Completion is judged by the last slot; for example, adding 1, 2, 3 and 4 reports "1234".
        if (listener != null && digits[digits.length - 1] != -1) {
            StringBuilder sb = new StringBuilder(DIGIT_NUM);
            for (int i = 0; i < digits.length; ++i) {
                if (digits[i] != -1) {
                    sb.append(digits[i]);
                }
            }
            listener.onInputCompleted(sb.toString());
        }
    }

    public void removeDigit() {
        for (int i = digits.length - 1; i >= 0; --i) {
            CheckBox cb = (CheckBox) getChildAt(i);
            if (digits[i] != -1) {
                digits[i] = -1;
                cb.setChecked(false);

                // onEmpty fires only when the slot just cleared is the first, i.e. input went from
                // one digit to none; removing from an already empty view does nothing.
                if (i == 0 && listener != null) {
                    listener.onEmpty();
                }
                break;
            }
        }
    }

    public void clear() {
        // Unlike removeDigit, this does not call onEmpty.
        for (int i = digits.length - 1; i >= 0; --i) {
            digits[i] = -1;
            CheckBox cb = (CheckBox) getChildAt(i);
            cb.setChecked(false);
        }
    }

    public void shake() {
        // Moves from 0 to 20 px horizontally, shaped by CycleInterpolator(4) into four sine cycles
        // over 400 ms. The view swings between -20 and 20 px and ends back at rest.
        TranslateAnimation ta = new TranslateAnimation(0, 20, 0, 0);
        ta.setDuration(400);
        ta.setInterpolator(new CycleInterpolator(4));
        startAnimation(ta);
    }
}
