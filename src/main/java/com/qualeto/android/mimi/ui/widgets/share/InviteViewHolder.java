/*
 * Holds a row's root view plus its name and pno text views, looked up once in the constructor for
 * reuse.
 */
package com.qualeto.android.mimi.ui.widgets.share;

import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class InviteViewHolder {
    public View root;
    public TextView nameText;
    public TextView phoneText;

    public InviteViewHolder(View view) {
        root = view;
        nameText = (TextView) view.findViewById(R.id.name);
        phoneText = (TextView) view.findViewById(R.id.pno);
    }
}
