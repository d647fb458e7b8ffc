/*
 * Builds a settings row that pairs the inherited title with a right-aligned slide-style checkbox.
 * The checkbox is created in the constructor and added to the inherited contentContainer. When the
 * layout names a handler method, a click on the checkbox calls that method on the hosting context
 * by reflection. setChecked and isChecked read and write the checkbox state directly.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.qualeto.android.mimi.R;

import java.lang.reflect.Method;

public class ChatInfoItemCheckBox extends ChatInfoItemTitleView {
    private CheckBox checkBox;
    
    public ChatInfoItemCheckBox(Context context) {
        this(context, null);
    }
    
    public ChatInfoItemCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInfoItemCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ChatInfoItemCheckBox);
        
        // Index 0 of the ChatInfoItemCheckBox styleable holds the handler method name; it is null
        // when the attribute is absent, and then no click listener is installed.
        String onClickMethodName = a.getString(0);
        
        a.recycle();
        
        checkBox = new CheckBox(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.check_box_width),
                getResources().getDimensionPixelSize(R.dimen.check_box_height));
        // The checkbox is pinned to the container's right edge, and the left margin of
        // contentPadding keeps a gap from the title row.
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(contentPadding, 0, 0, 0);
        checkBox.setBackgroundColor(Color.TRANSPARENT);
        checkBox.setButtonDrawable(R.drawable.slide_check_box);
        contentContainer.addView(checkBox, lp);

        bindClickHandler(onClickMethodName);
    }

    /**
     * The listener resolves a public method taking one View on the context's class, so the context
     * must declare that method, typically as an Activity.
     */
    private void bindClickHandler(final String methodName) {
        if(methodName != null) {
            checkBox.setOnClickListener(new OnClickListener() {
                private Method method;
                @Override
                public void onClick(View v) {
                    // The lookup happens on the first click and is cached in the listener. A
                    // missing method only surfaces then, as an IllegalStateException that names
                    // the method and class.
                    if (method == null) {
                        try {
                            method = getContext().getClass().getMethod(methodName, View.class);
                        } catch(NoSuchMethodException e) {
                            throw new IllegalStateException(
                                    "Could not find a method " + methodName + "(View) in the activity " + getContext().getClass()        , e);
                        }
                    }
                    
                    try {
                        // The checkbox itself is the View argument. Any exception from the
                        // reflective call, including one thrown inside the handler, is rethrown
                        // wrapped in an IllegalStateException.
                        method.invoke(getContext(), checkBox);
                    } catch(Exception e) {
                        throw new IllegalStateException("Could not execute method of the activity", e);
                    }
                }
            });
        }
    }
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }
    
    public boolean isChecked() {
        return checkBox.isChecked();
    }
}
