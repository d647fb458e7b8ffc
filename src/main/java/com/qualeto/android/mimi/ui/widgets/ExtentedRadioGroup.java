/*
 * Builds a stack of CreateGroupRadio rows from a list of strings, separated by 1dp divider views,
 * and reports taps that land on a row other than the one chosen when the list was built. setRadios
 * rebuilds every child and records the starting index and the listener. Each radio then sends its
 * clicks to onClick, which records the tapped radio and finds its position in the radios list.
 * getCheckedPosition and getCheckedRadio read that recorded state, and setCheckedIndex selects a
 * row by clicking it in code.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;

import java.util.ArrayList;
import java.util.List;

public class ExtentedRadioGroup extends RadioGroup implements View.OnClickListener {
    public interface OnClickChangeListener {
        void onClickChanged(CreateGroupRadio radio, int nowCheckedIndex);
    }

    /**
     * Radios in display order, without the dividers. Positions reported to the listener are
     * indices into this list, unlike child indices, which also count dividers.
     */
    private List<CreateGroupRadio> radios;
    private Context context;
    private DisplayMetrics displayMetrics;
    private RadioGroup.LayoutParams dividerParams;
    private RadioGroup.LayoutParams radioParams;
    /**
     * Last radio that went through onClick; null until then, so getCheckedPosition returns -1.
     */
    private CreateGroupRadio checkedRadio;
    private OnClickChangeListener listener;
    /**
     * Index passed to setRadios; onClick compares every tapped position against it.
     */
    private int checkedIndex;

    public ExtentedRadioGroup(Context context) {
        this(context, null);
    }

    public ExtentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        displayMetrics = context.getResources().getDisplayMetrics();
        // Full-width, 1dp-high params shared by the top and bottom dividers.
        dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(displayMetrics, 1F));
        radioParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        radios = new ArrayList<CreateGroupRadio>();
    }

    public void setRadios(List<String> radios, int checkedIndex, OnClickChangeListener listener) {
        this.listener = listener;
        this.checkedIndex = checkedIndex;
        // Old radios and dividers are dropped before anything is added, so a second call replaces
        // the rows instead of appending; an empty list leaves the group blank.
        removeAllViews();
        this.radios.clear();

        if (AppUtils.isCollectionEmpty(radios)) {
            return;
        }

        // Children go as: a full-width divider, then each radio followed by an indented divider
        // except after the last, then a closing full-width divider. Three strings give 2 + 3 + 2 =
        // 7 children.
        View divider = createDivider(0);
        addView(divider, getChildCount(), dividerParams);

        for (int i = 0; i < radios.size(); ++i) {
            String radioText = radios.get(i);
            CreateGroupRadio radio = createRadio(radioText);
            addView(radio, getChildCount(), radioParams);
            if (i == checkedIndex) {
                // This group becomes the radio's click listener only a few lines below, so the
                // initial selection is made without going through onClick or notifying the
                // listener.
                radio.performClick();
            }
            this.radios.add(radio);
            radio.setOnClickListener(this);

            if (i != radios.size() - 1) {
                // Inner dividers are indented on the left by the text padding dimension and keep
                // the params createDivider gave them rather than dividerParams.
                View rDivider = createDivider(context.getResources().getDimensionPixelSize(R.dimen.create_group_text_padding_left_right));
                addView(rDivider, getChildCount(), rDivider.getLayoutParams());
            }
        }

        divider = createDivider(0);
        addView(divider, getChildCount(), dividerParams);
    }

    /**
     * Makes a full-width, 1dp-high view filled with the divider color and shifted right by
     * leftMargin pixels.
     */
    private View createDivider(int leftMargin) {
        View divider = new View(context);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(displayMetrics, 1F));
        params.setMargins(leftMargin, 0, 0, 0);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(R.color.divider);
        return divider;
    }

    private CreateGroupRadio createRadio(String text) {
        CreateGroupRadio radio = new CreateGroupRadio(this.context);
        radio.setText(text);
        return radio;
    }

    @Override
    public void onClick(View v) {
        checkedRadio = (CreateGroupRadio) v;
        // Fires only when a listener is set and the tapped row differs from the setRadios index.
        // With setRadios(..., 1, l), tapping row 1 stays silent and tapping row 2 calls l with 2.
        if (getCheckedPosition() != checkedIndex && listener != null) {
            listener.onClickChanged(checkedRadio, getCheckedPosition());
        }
    }

    public int getCheckedPosition() {
        // Returns -1 when no radio has gone through onClick, or when the recorded radio is no
        // longer in the list after a later setRadios.
        return radios.indexOf(checkedRadio);
    }

    public CreateGroupRadio getCheckedRadio() {
        return checkedRadio;
    }

    public void setOnClickChangeListener(OnClickChangeListener listener) {
        this.listener = listener;
    }

    public void setCheckedIndex(int index) {
        // Negative or out-of-range indices are ignored. A valid one goes through performClick and
        // so through onClick, which may notify the listener.
        if (!AppUtils.isCollectionEmpty(radios) && index < radios.size() && index >= 0) {
            radios.get(index).performClick();
        }
    }
}
