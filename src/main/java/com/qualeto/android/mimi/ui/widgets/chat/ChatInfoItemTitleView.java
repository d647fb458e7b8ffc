/*
 * Base row used by the chat info screens: a vertical LinearLayout holding a padded content area
 * and a one-pixel divider beneath it. The content area is a RelativeLayout containing a title row
 * with a text and a hidden red dot. Subclasses add their own views to contentContainer and
 * position them against titleRow's id, using contentPadding for spacing. Title text, title color,
 * an optional content background and whether the divider spans the full width come from layout
 * attributes. Setters change each of these after construction.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class ChatInfoItemTitleView extends LinearLayout {
    protected DisplayMetrics displayMetrics;
    protected RelativeLayout contentContainer;
    protected LinearLayout titleRow;
    private TextView titleView;
    private ImageView redDot;
    private View divider;
    
    /**
     * Holds the 14dp spacing converted to pixels. It is used as the container's inner padding on
     * all four sides and as the divider's default left inset, and subclasses read it.
     */
    protected int contentPadding;
    /**
     * When true, the divider runs edge to edge; when false, it starts contentPadding in from the
     * left so it lines up with the content.
     */
    private boolean lineMatch;
    
    public ChatInfoItemTitleView(Context context) {
        this(context, null);
    }
    
    public ChatInfoItemTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ChatInfoItemTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Styleable indices: 1 is the title, 2 the title color, which defaults to the title color
        // resource, 3 lineMatch, and 0 an optional content background drawable.
        displayMetrics = getResources().getDisplayMetrics();
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatInfoItemTitleView);   
        
        CharSequence title = a.getText(1);
        int titleColor = a.getColor(2,
                getResources().getColor(R.color.group_chat_info_item_title));
        lineMatch = a.getBoolean(3, false);
        Drawable contentBackground = a.getDrawable(0);
        
        a.recycle();       
        
        setBackgroundColor(Color.WHITE);
        setOrientation(LinearLayout.VERTICAL);
        setMinimumHeight(AppUtils.dpToPx(displayMetrics, 48f));
        contentPadding = AppUtils.dpToPx(displayMetrics, 14);
        contentContainer = new RelativeLayout(context);
        contentContainer.setPadding(contentPadding, contentPadding,
                contentPadding, contentPadding);
        // A height of 0 with weight 1 lets the content area take all the height the divider does
        // not use, so the 48dp minimum height is filled.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                0);
        lp.weight = 1f;
        addView(contentContainer, lp);

        // The content background is applied after the padding is set, so setContentBackground
        // keeps that padding.
        if(contentBackground != null) {
            setContentBackground(contentBackground);
        }
        
        titleRow = new LinearLayout(context);
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setMinimumWidth(AppUtils.dpToPx(displayMetrics, 88));
        // Fixed id 1 is what subclasses reference in RIGHT_OF and BELOW rules. It only needs to be
        // unique among the children of contentContainer.
        titleRow.setId(1);
        RelativeLayout.LayoutParams titleLp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // The title is centered vertically by default; the summary subclass removes this rule when
        // it stacks its text below the title.
        titleLp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        titleRow.setLayoutParams(titleLp);
        contentContainer.addView(titleRow);
        
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.group_chat_info_item_title));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setTextColor(titleColor);
        titleView.setText(title);
        titleView.setSingleLine();
        titleRow.addView(titleView);
        
        redDot = new ImageView(context);
        redDot.setImageResource(R.drawable.ic_red_dot_small);
        // INVISIBLE rather than GONE keeps the dot's space reserved, so showing it later does not
        // shift the title row's width.
        redDot.setVisibility(View.INVISIBLE);
        titleRow.addView(redDot);
        
        divider = new View(context);
        divider.setBackgroundColor(getResources().getColor(R.color.divider));
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
        // For example, with lineMatch false the divider's left margin is contentPadding, so it
        // starts 14dp in; with true it starts at the row's left edge.
        dividerLp.setMargins(lineMatch ? 0 : contentPadding, 0, 0, 0);
        addView(divider, dividerLp);
    }
    
    public void setTitle(int titleResId) {
        setTitle(getResources().getText(titleResId));
    }
    
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }
    
    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }
    
    public void setRedDotVisible(boolean visible) {
        // The visibility toggles only between VISIBLE and INVISIBLE, so the title row's space is
        // kept either way.
        AppUtils.setVisibilityIfChanged(redDot, visible ? View.VISIBLE : View.INVISIBLE);
    }
    
    /**
     * The margin is changed in place on the existing layout params, so requestLayout is needed for
     * the new inset to take effect.
     */
    public void setLineMatch(boolean lineMatch) {
        this.lineMatch = lineMatch;
        ((LinearLayout.LayoutParams) divider.getLayoutParams()).setMargins(lineMatch ? 0 : contentPadding, 0, 0, 0);
        divider.requestLayout();
    }
    
    public void setContentBackground(int resId) {
        setContentBackground(getResources().getDrawable(resId));
    }
    
    /**
     * Setting a background drawable can overwrite padding with the drawable's own padding, so the
     * current padding is captured first and restored after.
     */
    public void setContentBackground(Drawable drawable) {
        int paddingStart = contentContainer.getPaddingLeft();
        int paddingTop = contentContainer.getPaddingTop();
        int paddingEnd = contentContainer.getPaddingRight();
        int paddingBottom = contentContainer.getPaddingBottom();
        
        contentContainer.setBackgroundDrawable(drawable);
        contentContainer.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }
}
