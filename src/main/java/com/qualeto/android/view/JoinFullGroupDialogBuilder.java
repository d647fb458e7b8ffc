/*
 * Builds an alert dialog with a single text box whose confirm button stays disabled until
 * something is typed, then passes the typed text to a ConfirmCallback. setConfirmButton stores the
 * callback and registers the positive button with no listener. show then fetches the real button,
 * disables it and attaches its own click handler, and from then on the text watcher toggles it.
 * setConfirmButton must be called before show for the callback to be wired.
 */
package com.qualeto.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.R;

import roboguice.event.EventManager;

public class JoinFullGroupDialogBuilder extends AlertDialogBuilder {
    private Button positiveButton;
    private EditText editBox;
    /**
     * Set by setConfirmButton; stays null when only the deprecated setPositiveButton is used, and
     * then show attaches no handler.
     */
    private ConfirmCallback callback;

    public JoinFullGroupDialogBuilder(Context context, DisplayMetrics displayMetrics, EventManager eventManager) {
        super(context, displayMetrics, eventManager);

        View v = LayoutInflater.from(context).inflate(R.layout.join_full_group_chat_dialog_layout, null);
        editBox = (EditText) v.findViewById(R.id.edit_box);
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables confirm, including text made only of spaces.
                positiveButton.setEnabled(s.length() != 0);
            }
        });
        setView(v);
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();

        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Starts disabled because the box is empty when the dialog first appears.
        positiveButton.setEnabled(false);

        if (callback != null) {
            // Setting the button's own click listener replaces the dialog's default handling, so
            // the dialog closes only through the dismiss call below, after the callback has the
            // text.
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callback.onClick(editBox.getText().toString());
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }

    @Deprecated
    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // Resolves the string and delegates to the CharSequence overload, so both paths end in the
        // same call.
        return setPositiveButton(getContext().getString(textId), listener);
    }

    @Deprecated
    @Override
    public AlertDialog.Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(text, listener);
    }

    public AlertDialog.Builder setConfirmButton(int textId, ConfirmCallback callback) {
        return setConfirmButton(getContext().getString(textId), callback);
    }

    public AlertDialog.Builder setConfirmButton(CharSequence text, ConfirmCallback callback) {
        this.callback = callback;
        // No listener is given here; the real click handling is attached in show.
        return super.setPositiveButton(text, null);
    }

    public interface ConfirmCallback {
        /**
         * Receives the box's text exactly as typed, without trimming.
         */
        void onClick(String userId);
    }

}
