/*
 * Contact picker that chooses the recipient of an anonymous letter, built on the base contact-list
 * screen, which gets its layout, adapters and no-contacts message from these overrides. Tapping a
 * receiver records that contact as recent, returns it to the caller as the activity result, saves
 * the recent list and closes the screen. start launches it for a result with request code 29,
 * which the caller must match when it reads the result.
 */
package com.qualeto.android.mimi.ui.activities.lab;

import com.qualeto.android.controller.activity.SendAnonymousLetterActivity;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;
import com.qualeto.android.mimi.ui.activities.BaseContactListActivity;
import com.qualeto.android.mimi.ui.apdaters.contact.ContactAdapter;
import com.qualeto.android.mimi.ui.apdaters.contact.ContactSectionAdapter;

public class AnonymousLetterReceiversActivity extends BaseContactListActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_anonymous_letter_receivers;
    }

    @Override
    public ContactSectionAdapter createSectionAdapter(ContactSectionMap alphabetContacts) {
        return new ContactSectionAdapter(this, alphabetContacts);
    }

    @Override
    protected ContactAdapter createContactAdapter() {
        return new ContactAdapter(this);
    }

    @Override
    protected String getErrorMessage() {
        return getString(R.string.dialog_msg_no_contacts_anonymous_letter);
    }

    /**
     * Click handler bound to each receiver row; the view's tag must hold the row's Contact. The
     * contact is added to the recents before saveRecentContacts runs, so the saved list includes
     * it.
     */
    public void clickOnReceiver(View v) {
        Contact contact = (Contact) v.getTag();
        sectionAdapter.addRecentContact(contact);
        setResult(RESULT_OK, SendAnonymousLetterActivity.createResultIntent(contact));
        saveRecentContacts();
        finish();
    }

    public static void start(Activity context) {
        // Request code 29 identifies this picker's result in the caller's onActivityResult.
        context.startActivityForResult(new Intent(context, AnonymousLetterReceiversActivity.class), 29);
    }
}
