/*
 * Declares a preference row with its own layout, whose icon slot is a TextView showing iconText
 * and hidden when that text is empty.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;

public class IconPreference extends Preference {
    private TextView iconView;
    private String iconText;

    public IconPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.icon_preference_holo);
    }

    public IconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutResource(R.layout.icon_preference_holo);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The icon view is looked up again on every bind because the view passed in can differ
        // between calls, and the layout may lack the id, hence the null check.
        iconView = (TextView) view.findViewById(R.id.icon);
        if (iconView != null) {
            if (!TextUtils.isEmpty(iconText)) {
                AppUtils.setVisibilityIfChanged(iconView, View.VISIBLE);
                iconView.setText(iconText);
            } else {
                // GONE rather than INVISIBLE, so an empty icon slot takes no space in the row.
                AppUtils.setVisibilityIfChanged(iconView, View.GONE);
            }
        }
    }
}
