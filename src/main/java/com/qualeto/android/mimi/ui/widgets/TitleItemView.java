/*
 * A row showing a title and a value, with an optional icon, where the value starts as a default
 * and may be replaced by a chosen one. The title and default value come from XML attributes;
 * setValue shows default values in gray and chosen ones in a set color, recording which kind is
 * shown in valueColored. The icon is found and wired only when showIcon is first called.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class TitleItemView extends FrameLayout {

    private TextView titleView;
    private TextView valueView;
    private ImageView iconView;
    private LayoutInflater inflater;
    private boolean valueColored;
    private String defaultValue;

    public TitleItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    public TitleItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleItemView(Context context) {
        this(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs) {
        inflater = LayoutInflater.from(context);
        // Inflates into this view, so root is this view and the lookups search its new children.
        View root = inflater.inflate(R.layout.create_group_permission_item, this);
        titleView = (TextView) root.findViewById(R.id.item);
        valueView = (TextView) root.findViewById(R.id.value);

        setBackgroundResource(R.drawable.item_background_holo_light_white_bg);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleItemView);
        String title = a.getString(0);
        String value = a.getString(1);
        defaultValue = value;
        // The XML value counts as the default: gray and clickable, with valueColored false.
        setValue(value, true, true);
        setTitle(title);
        a.recycle();
    }

    public void setValue(CharSequence value, boolean clickable, boolean isDefaultValue) {
        // Null shows as an empty string, so getValue returns "" rather than failing.
        valueView.setText(value == null ? "" : value);
        setClickable(clickable);

        if (!isDefaultValue) {
            valueColored = true;
            valueView.setTextColor(getContext().getResources().getColor(R.color.create_group_permission_text_color_set));
        } else {
            valueColored = false;
            valueView.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
        }
    }

    private void initIcon(OnClickListener onClickListener) {
        iconView = (ImageView) findViewById(R.id.image);
        iconView.setOnClickListener(onClickListener);
    }

    /**
     * The click listener is bound only on the first call; later calls just make the icon visible
     * again and keep the first listener.
     */
    public void showIcon(OnClickListener onClickListener) {
        if (iconView == null) {
            initIcon(onClickListener);
        }
        iconView.setVisibility(View.VISIBLE);
    }

    public void hideIcon() {
        // INVISIBLE keeps the icon's space so the row does not shift; before any showIcon this
        // does nothing.
        if (iconView != null)
            iconView.setVisibility(View.INVISIBLE);
    }

    public boolean isValueColored() {
        return valueColored;
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title == null ? "" : title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Only updates the stored default; the text on screen is left unchanged.
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
