/*
 * Builds a vertical list of CreateGroupRadio rows from a list of labels and tracks which one was
 * last clicked. setRadios must be called first: it clears the group, adds the radios with 1dp
 * dividers between them, and selects the starting row by clicking it. Every later click, whether
 * from the user or from setCheckedIndex, goes through onClick. onClick stores the clicked radio,
 * and getCheckedPosition works its index out of radiosList.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExtentedRadioGroup extends RadioGroup implements View.OnClickListener {

    private List<CreateGroupRadio> radiosList;
    private Context context;
    private DisplayMetrics dm;

    /**
     * Full-width 1dp layout used for the top and bottom dividers; radioLp gives each radio full
     * width and its own height.
     */
    private LayoutParams lp;
    private LayoutParams radioLp;

    private CreateGroupRadio checkedRadio;

    /**
     * Position passed to setRadios, used by onClick to hold back notifications for that row.
     */
    private int defCheckedPos;

    private OnClickChangeListener listener;

    public ExtentedRadioGroup(Context context) {
        this(context, null);
    }

    public ExtentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.dm = context.getResources().getDisplayMetrics();
        this.lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, Utils.dipToPixels(dm, 1));
        this.radioLp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        radiosList = new ArrayList<CreateGroupRadio>();
    }

    /**
     * For three labels the children are top divider, r0, divider, r1, divider, r2, bottom divider,
     * which makes seven views. The inner dividers are indented by the text padding so they line up
     * with the labels. An empty or null list leaves the group empty with no dividers. A checkedPos
     * outside the list selects no row.
     */
    public void setRadios(List<String> radiosText, int checkedPos,
            OnClickChangeListener listener) {
        this.listener = listener;
        this.defCheckedPos = checkedPos;
        this.removeAllViews();
        radiosList.clear();
        if (Utils.isEmpty(radiosText))
            return;
        // add top divider
        this.addView(createDivider(0), this.getChildCount(), lp);

        for (int i = 0; i < radiosText.size(); i++) {
            CreateGroupRadio radioView = createRadio(radiosText.get(i));
            this.addView(radioView, this.getChildCount(), radioLp);
            if (i == checkedPos) {
                radioView.performClick();
            }
            radiosList.add(radioView);
            radioView.setOnClickListener(this);
            // whether to add divider
            if (i != (radiosText.size()) - 1) {
                View divider = createDivider(context.getResources()
                        .getDimensionPixelSize(
                                R.dimen.create_group_text_padding_left_right));
                this.addView(divider, this.getChildCount(),
                        divider.getLayoutParams());
            }
        }
        // add bottom divider
        this.addView(createDivider(0), this.getChildCount(), lp);
    }

    private View createDivider(int marginLeft) {
        View view = new View(context);
        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, Utils.dipToPixels(dm, 1));
        lp.setMargins(marginLeft, 0, 0, 0);
        view.setLayoutParams(lp);
        view.setBackgroundResource(R.color.divider);
        return view;
    }

    private CreateGroupRadio createRadio(String radioText) {
        CreateGroupRadio radio = new CreateGroupRadio(context);
        radio.setText(radioText);
        return radio;
    }

    @Override
    public void onClick(View v) {
        checkedRadio = (CreateGroupRadio) v;
        // Clicking the row whose index equals defCheckedPos never notifies, so selecting the
        // starting row again stays silent.
        if (getCheckedPosition() != defCheckedPos) {
            if (listener != null) {
                listener.onCheckedChange(checkedRadio, getCheckedPosition());
            }
        }
    }

    /**
     * Gives -1 while no radio has been recorded or the recorded one is no longer in radiosList,
     * for example after setRadios rebuilds it.
     */
    public int getCheckedPosition() {
        return radiosList.indexOf(checkedRadio);
    }

    public CreateGroupRadio getCheckedRadio() {
        return checkedRadio;
    }

    public void setOnClickChangeListener(OnClickChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range or negative positions and an empty group are ignored; a valid one clicks the
     * row, so onClick runs and may notify.
     */
    public void setCheckedIndex(int pos) {
        if (Utils.isEmpty(radiosList) || pos >= radiosList.size() || pos < 0)
            return;
        radiosList.get(pos).performClick();
    }

    public interface OnClickChangeListener {
        void onCheckedChange(CreateGroupRadio radio, int position);
    }

}
