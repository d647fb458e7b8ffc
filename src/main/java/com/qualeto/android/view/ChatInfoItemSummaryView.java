/*
 * Extends the title row with a summary text. An XML attribute places it beside the title, at the
 * right edge, or under the title. The summary TextView sits first in a vertical summaryLayout, and
 * extra lines added later stack below it. Child 0 is the main summary, which clearExtendedSummarys
 * keeps. The text colour is tracked in summaryTextColor so that lines added after a colour change
 * match the others.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class ChatInfoItemSummaryView extends ChatInfoItemTitleView {
    /**
     * Values of the ciisPosition attribute; center is the default.
     */
    private static final int SUMMARY_POSITION_CENTER = 0;
    private static final int SUMMARY_POSITION_RIGHT = 1;
    private static final int SUMMARY_POSITION_BOTTOM = 2;

    private TextView summaryView;
    /**
     * Colour applied to the main summary and to every extended line, including lines added later.
     */
    private int summaryTextColor;
    private LinearLayout summaryLayout;

    public ChatInfoItemSummaryView(Context context) {
        this(context, null);
    }

    public ChatInfoItemSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInfoItemSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Read by name: the styleable is shared with the newer widget.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatInfoItemSummaryView);
        CharSequence summary = a.getText(R.styleable.ChatInfoItemSummaryView_ciisText);
        summaryTextColor = a.getColor(R.styleable.ChatInfoItemSummaryView_ciisTextColor,
                getResources().getColor(R.color.group_chat_info_item_editable));
        Drawable background = a.getDrawable(R.styleable.ChatInfoItemSummaryView_ciiBackground);
        int summaryPosition = a.getInt(R.styleable.ChatInfoItemSummaryView_ciisPosition,
                SUMMARY_POSITION_CENTER);
        a.recycle();

        if (background != null) {
            // Only a background given in XML replaces the content area's default, and the drawable
            // overload keeps its padding.
            setContentBackground(background);
        }

        summaryView = new TextView(getContext());
        summaryView.setText(summary);
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        summaryView.setTextColor(summaryTextColor);
        // Width starts at 0 and is replaced for each known position; any other position value
        // leaves width 0 and adds no placement rule.
        RelativeLayout.LayoutParams summaryViewParams = new RelativeLayout.LayoutParams(0,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Center fills the space to the right of the title; right sits at the parent's right edge
        // at its own width; bottom spans the full width under the title.
        if (summaryPosition == SUMMARY_POSITION_CENTER) {
            summaryViewParams.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
            summaryViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else if (summaryPosition == SUMMARY_POSITION_RIGHT) {
            summaryViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            summaryViewParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else if (summaryPosition == SUMMARY_POSITION_BOTTOM) {
            summaryViewParams.addRule(RelativeLayout.BELOW, titleView.getId());
            summaryViewParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        }

        summaryLayout = new LinearLayout(context);
        summaryLayout.setOrientation(LinearLayout.VERTICAL);
        summaryLayout.addView(summaryView);

        contentLayout.addView(summaryLayout, summaryViewParams);
    }

    /**
     * Each call appends another line below the existing ones, 5 px lower, in the current summary
     * colour.
     */
    public void addExtendedSummaryView(CharSequence extendedSummary) {
        TextView extendedSummaryView = new TextView(getContext());
        extendedSummaryView.setText(extendedSummary);
        extendedSummaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        extendedSummaryView.setTextColor(summaryTextColor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 5, 0, 0);
        extendedSummaryView.setLayoutParams(lp);
        summaryLayout.addView(extendedSummaryView);
    }

    /**
     * Keeps only child 0, the main summary, by removing all children and adding it back.
     */
    public void clearExtendedSummarys() {
        View summaryView = summaryLayout.getChildAt(0);
        summaryLayout.removeAllViews();
        summaryLayout.addView(summaryView);
    }

    public void setContentBackground(int drawableId) {
        Drawable drawableBg = getResources().getDrawable(drawableId);
        setContentBackground(drawableBg);
    }

    /**
     * Padding is read before and restored after, since a background drawable can replace it with
     * its own padding.
     */
    public void setContentBackground(Drawable drawableBg) {
        int left = contentLayout.getPaddingLeft();
        int top = contentLayout.getPaddingTop();
        int right = contentLayout.getPaddingRight();
        int bottom = contentLayout.getPaddingBottom();
        contentLayout.setBackgroundDrawable(drawableBg);
        contentLayout.setPadding(left, top, right, bottom);
    }

    /**
     * Changes only the main summary line.
     */
    public void setSummaryText(String text) {
        summaryView.setText(text);
    }

    /**
     * Position indexes summaryLayout's children, with 0 being the main summary. An index past the
     * last child is ignored: with two extended lines there are 3 children, so position 3 does
     * nothing.
     */
    public void setSummaryText(String text, int position) {
        if (summaryLayout.getChildCount() > position) {
            TextView tv = (TextView) summaryLayout.getChildAt(position);
            tv.setText(text);
        }
    }

    public void setSummaryTextColor(int color) {
        summaryView.setTextColor(color);
        summaryTextColor = color;

        for (int pos = 0; pos < summaryLayout.getChildCount(); pos++) {
            TextView tv = (TextView) summaryLayout.getChildAt(pos);
            tv.setTextColor(color);
        }
    }

    /**
     * Returns only the main line's text, not the extended lines.
     */
    public String getSummaryText() {
        return summaryView.getText().toString();
    }
}
