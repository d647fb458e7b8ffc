/*
 * Builder whose show() skips the dialog entirely when its context is a finishing Activity, and
 * otherwise restyles the shown dialog: every button that exists gets 17 sp text and the message
 * gets extra top and bottom padding.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

public class MessageAlertDialogBuilder extends AlertDialog.Builder {

    private Context context;
    private DisplayMetrics displayMetrics;

    public MessageAlertDialogBuilder(Context context, DisplayMetrics displayMetrics) {
        super(context);
        this.context = context;
        this.displayMetrics = displayMetrics;
    }

    @Override
    public AlertDialog show() {
        // Callers get null back when the activity is finishing, so they must check the result
        // before using it.
        AlertDialog dialog = null;
        // Showing a dialog on a finishing activity would leak the window
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return dialog;
        }
        dialog = super.show();
        // getButton returns null for a button that was never set on the builder, hence the check
        // before each resize.
        Button button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (button != null) {
            button.setTextSize(17);
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (button != null) {
            button.setTextSize(17);
        }
        button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (button != null) {
            button.setTextSize(17);
        }
        TextView messageTextView = (TextView) dialog.findViewById(android.R.id.message);
        if (messageTextView != null) {
            // 24 dp is converted to pixels with the supplied metrics; at density 2.0 this gives 48
            // px, and the int cast drops any fraction.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP
                    , 24
                    , displayMetrics);
            // Only top and bottom padding change; the existing left and right padding is kept.
            messageTextView.setPadding(messageTextView.getPaddingLeft(), padding, messageTextView.getPaddingRight(), padding);
        }
        return dialog;
    }
}
