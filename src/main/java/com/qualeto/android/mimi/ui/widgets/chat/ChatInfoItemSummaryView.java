/*
 * Adds a summary text to the inherited title row, with its text, color and placement read from
 * layout attributes. The summary TextView sits inside a vertical LinearLayout, and that container
 * is what gets placed in contentContainer. An alignment attribute chooses between
 * beside-the-title, right-edge and below-the-title placement. The setters change the text and
 * color after construction; the color setter also records the color in summaryColor.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class ChatInfoItemSummaryView extends ChatInfoItemTitleView {

    private LinearLayout summaryContainer;
    private TextView summaryText;
    private int summaryColor;

    public ChatInfoItemSummaryView(Context context) {
        this(context, null);
    }

    public ChatInfoItemSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInfoItemSummaryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatInfoItemSummaryView);

        // Styleable indices: 1 is the summary text, 0 the color, which falls back to the editable
        // color resource, and 2 the alignment, which defaults to 0.
        CharSequence summary = a.getText(1);
        summaryColor = a.getColor(0,
                getResources().getColor(R.color.group_chat_info_item_editable));
        int summaryAlign = a.getInt(2, 0);

        a.recycle();

        summaryText = new TextView(getContext());
        summaryText.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        summaryText.setText(summary);
        summaryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        summaryText.setTextColor(summaryColor);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT);
        // With alignment 0, the summary starts right of the title and fills the remaining width.
        // With alignment 1, it wraps its content and hugs the container's right edge.
        if (summaryAlign == 0) {
            lp.addRule(RelativeLayout.RIGHT_OF, titleRow.getId());
            lp.width = LayoutParams.MATCH_PARENT;
        } else if (summaryAlign == 1) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.width = LayoutParams.WRAP_CONTENT;
        } else if(summaryAlign == 2){
            // For alignment 2, the title's CENTER_VERTICAL rule is cleared (a rule subject of 0
            // removes it) so the title sits at the top, and the summary goes below it at full
            // width.
            lp = (RelativeLayout.LayoutParams) titleRow.getLayoutParams();
            lp.addRule(RelativeLayout.CENTER_VERTICAL,0);
            titleRow.setLayoutParams(lp);
            lp = new RelativeLayout.LayoutParams(
                    0,
                    LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.BELOW, titleRow.getId());
            lp.width = LayoutParams.MATCH_PARENT;
        }

        summaryContainer = new LinearLayout(context);
        summaryContainer.setOrientation(LinearLayout.VERTICAL);
        summaryContainer.addView(summaryText);
        contentContainer.addView(summaryContainer, lp);

    }

    public void setSummaryText(String text) {
        summaryText.setText(text);
    }

    /**
     * Indexes into the summary container's children. Out-of-range indices are ignored, and index 0
     * is summaryText itself, since the constructor adds only that child.
     */
    public void setSummaryText(String text, int index) {
        if (summaryContainer.getChildCount() > index) {
            ((TextView) summaryContainer.getChildAt(index)).setText(text);
        }
    }

    /**
     * The color is applied to summaryText and to every child of the container, and kept in
     * summaryColor.
     */
    public void setSummaryTextColor(int color) {
        summaryText.setTextColor(color);
        summaryColor = color;
        for (int i = 0; i < summaryContainer.getChildCount(); i++) {
            ((TextView)summaryContainer.getChildAt(i)).setTextColor(color);
        }
    }

    public String getSummaryText() {
        return summaryText.getText().toString();
    }

}
