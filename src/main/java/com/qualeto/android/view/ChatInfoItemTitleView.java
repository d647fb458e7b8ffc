/*
 * Builds, in code, the base row for the chat info screen: a white vertical LinearLayout holding a
 * padded RelativeLayout for content, above a one-pixel divider. The title TextView goes into the
 * content area with a fixed id. Subclasses position their own views relative to it through the
 * protected titleView and contentLayout. The title text, its colour and whether the divider runs
 * edge to edge come from XML attributes and can be changed later by the setters.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

public class ChatInfoItemTitleView extends LinearLayout {
    protected TextView titleView;
    protected RelativeLayout contentLayout;
    private View line;
    /**
     * When true, the divider starts at the left edge; otherwise it is inset by innerPadding to
     * line up with the content.
     */
    private boolean lineMatch;

    /**
     * Field initialisers run after the superclass constructor, so getResources is usable here.
     */
    protected DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    protected int innerPadding;

    public ChatInfoItemTitleView(Context context) {
        this(context, null);
    }

    public ChatInfoItemTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInfoItemTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Read by name: the styleable is shared with the newer widget, which adds ciiBackground first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatInfoItemTitleView);
        CharSequence title = a
                .getText(R.styleable.ChatInfoItemTitleView_ciiTitle);
        int titleTextColor = a
                .getColor(R.styleable.ChatInfoItemTitleView_ciiTitleTextColor,
                        getResources().getColor(R.color.group_chat_info_item_title));
        lineMatch = a.getBoolean(R.styleable.ChatInfoItemTitleView_ciiMatchBottomLine,
                false);
        a.recycle();

        setBackgroundColor(Color.WHITE);
        setOrientation(VERTICAL);
        // Keeps the row at least 48 dp tall even when the content is short.
        setMinimumHeight(Utils.dipToPixels(displayMetrics, 48));

        innerPadding = Utils.dipToPixels(displayMetrics, 14);
        contentLayout = new RelativeLayout(context);
        contentLayout.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0);
        contentLayoutParams.weight = 1;
        this.addView(contentLayout, contentLayoutParams);

        titleView = new TextView(context);
        titleView.setMinimumWidth(Utils.dipToPixels(displayMetrics, 88));
        // Overridden by the attribute colour two lines below, which falls back to the same
        // resource colour.
        titleView.setTextColor(getResources().getColor(R.color.group_chat_info_item_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(titleTextColor);
        titleView.setText(title);
        titleView.setSingleLine();
        // Subclasses use this id in RIGHT_OF and BELOW rules, which are resolved among the
        // children of contentLayout.
        titleView.setId(1);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        titleView.setLayoutParams(p);
        contentLayout.addView(titleView);

        line = new View(context);
        line.setBackgroundColor(getResources().getColor(R.color.divider));
        LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 1);
        lineLayoutParams.setMargins(lineMatch ? 0 : innerPadding, 0, 0, 0);
        this.addView(line, lineLayoutParams);
    }

    public void setTitle(int resid) {
        setTitle(getResources().getText(resid));
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }
    
    public void setLineMatch(boolean lineMatch){
        this.lineMatch = lineMatch;
        LinearLayout.LayoutParams lineLayoutParams = (LinearLayout.LayoutParams)line.getLayoutParams();
        // Setting the params again makes the new margin take effect.
        lineLayoutParams.setMargins(lineMatch ? 0 : innerPadding, 0, 0, 0);
        line.setLayoutParams(lineLayoutParams);
    }
}
