/*
 * Builds an alert dialog for entering a fixed-length passcode shown one character per box. The
 * constructor counts the TextView children of the password container to fix the code length. It
 * limits a hidden, cursorless EditText to that length and mirrors each typed character into the
 * matching box. The confirm button is enabled only when the input is full. setConfirmButton stores
 * a ConfirmCallback, show wires the real button to pass the entered text and dismiss, and
 * initPassword can prefill a code of exactly the right length before show.
 */
package com.qualeto.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventManager;

public class PasswordDialogBuilder extends AlertDialogBuilder {
    private Button positiveButton;
    /**
     * One box per character; their count sets the required passcode length.
     */
    private List<TextView> passwordViews;
    private EditText passwordView;
    private ConfirmCallback callback;

    public PasswordDialogBuilder(Context context, DisplayMetrics displayMetrics, EventManager eventManager) {
        super(context, displayMetrics, eventManager);

        View v = LayoutInflater.from(context).inflate(R.layout.password_dialog, null);
        LinearLayout passwordContainer = (LinearLayout) v.findViewById(R.id.password_container);
        passwordViews = new ArrayList<TextView>();
        for (int i = 0, childCount = passwordContainer.getChildCount(); i < childCount; i++) {
            View childView = passwordContainer.getChildAt(i);
            // Children that are not TextViews are skipped and do not count toward the length.
            if (childView instanceof TextView) {
                passwordViews.add(((TextView) childView));
            }
        }
        final int passwordCount = passwordViews.size();

        passwordView = (EditText) v.findViewById(R.id.passcode);
        // Example: with four boxes, a fifth typed character is rejected by the filter.
        passwordView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(passwordCount) });
        // The phone input class brings up a phone-style keypad.
        passwordView.setInputType(InputType.TYPE_CLASS_PHONE);
        passwordView.setCursorVisible(false);
        // The field shows nothing itself (text, background and cursor are hidden) but still
        // receives the keystrokes that the boxes display.
        passwordView.setTextColor(Color.TRANSPARENT);
        passwordView.setBackgroundColor(Color.TRANSPARENT);
        passwordView.setSingleLine();
        passwordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int passwordLength = s.length();
                // Example: with four boxes and text "12", boxes 0 and 1 show 1 and 2 while boxes 2
                // and 3 are cleared, which also clears boxes after a deletion.
                for (int i = 0; i < passwordCount; i++) {
                    TextView passcodeView = passwordViews.get(i);
                    if (i < passwordLength) {
                        passcodeView.setText(String.valueOf(s.charAt(i)));
                    } else {
                        passcodeView.setText("");
                    }
                }
                // positiveButton is assigned only in show, so edits made before then, such as
                // initPassword, skip this and show computes the state itself.
                if (positiveButton != null) {
                    positiveButton.setEnabled(passwordLength == passwordCount);
                }
            }
        });
        setView(v);
    }

    public void initPassword(String password) {
        // A null or wrong-length code is ignored, leaving the field unchanged.
        if (password != null && password.length() == passwordViews.size()) {
            passwordView.setText(password);
        }
    }

    @Override
    public AlertDialog show() {
        final AlertDialog dialog = super.show();

        // Whenever the field gains focus, the dialog window's keyboard is set to stay visible.
        passwordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Computed here because a prefill before show may already have filled every box.
        positiveButton.setEnabled(passwordView.getText().length() == passwordViews.size());

        if (callback != null) {
            // Setting the button's own click listener replaces the dialog's default handling, so
            // the dialog closes only after the callback has received the passcode.
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    callback.onClick(passwordView.getText().toString());
                    dialog.dismiss();
                }
            });
        }
        return dialog;
    }

    @Deprecated
    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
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
        void onClick(String password);
    }

}
