/*
 * Inflates the secrets_header layout into a LinearLayout and keeps a reference to its groups text
 * view.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class SecretsHeader extends LinearLayout {
    private TextView groupsView;

    public SecretsHeader(Context context) {
        this(context, null);
    }

    public SecretsHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecretsHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates with this as the parent, so the layout's views become children of this header.
        inflate(context, R.layout.secrets_header, this);
        groupsView = (TextView) findViewById(R.id.groups);
    }
}
