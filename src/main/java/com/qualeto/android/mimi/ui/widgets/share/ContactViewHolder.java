/*
 * Caches the views of one contact row so a list can refill them without repeated lookups: the
 * constructor finds each view once, and bind copies a contact's name, phone, selection state and
 * divider visibility into them.
 */
package com.qualeto.android.mimi.ui.widgets.share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.util.AppUtils;

public class ContactViewHolder {
    private View container;
    private CheckBox checkBox;
    private TextView nameView;
    private TextView phoneView;
    private View bottomLine;

    public ContactViewHolder(View rootView) {
        container = rootView.findViewById(R.id.container);
        checkBox = (CheckBox) rootView.findViewById(R.id.selection);
        nameView = (TextView) rootView.findViewById(R.id.name);
        phoneView = (TextView) rootView.findViewById(R.id.phone);
        bottomLine = rootView.findViewById(R.id.bottom_line);
    }

    public void bind(Contact contact,boolean checked,boolean hideBottomLine) {
        // The contact is stored on the container under R.id.contact_tag, so a listener attached
        // through getContainer() can read back which contact a tapped row holds.
        container.setTag(R.id.contact_tag,contact);
        checkBox.setChecked(checked);
        nameView.setText(contact.getDisplayName());
        phoneView.setText(contact.getPhoneNumber());
        AppUtils.setVisibilityIfChanged(bottomLine,hideBottomLine?View.GONE:View.VISIBLE);
    }

    public View getContainer() {
        return container;
    }
}
