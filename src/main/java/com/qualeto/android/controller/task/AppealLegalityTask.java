/*
 * Asks the server whether an appeal of a given kind may be made, with a GET to the appeal type's
 * URL, and on a reply shows a confirm dialog with the caller's message. The dialog's complain
 * button hands the result to the callback method that matches the type. Callers use
 * execute(message, type), which stores both values before starting the task so that call() and the
 * dialog can read them. A client error with the gender-forbidden server code saves a private flag
 * and notifies the callback, and then an OK-only dialog shows the server's message.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppealType;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;

import roboguice.event.EventManager;

public class AppealLegalityTask extends ProgressAsyncTask {
    /**
     * Built on the first reply and reused after that. Its click listener reads the current type
     * field, so a later run with another type still routes to the matching callback.
     */
    private AlertDialogBuilder dialogBuilder;
    private DisplayMetrics displayMetrics;
    private EventManager eventManager;
    private AppealLegalityCallback callback;
    private String message;
    private AppealType type;

    public AppealLegalityTask(Activity context, DisplayMetrics displayMetrics,
            EventManager eventManager, AppealLegalityCallback callback) {
        super(context);
        this.displayMetrics = displayMetrics;
        this.eventManager = eventManager;
        this.callback = callback;
    }

    public void execute(String message, AppealType type) {
        this.type = type;
        this.message = message;
        execute();
    }

    public JsonNode call() throws Exception {
        return httpHelper.get(type.url(), new HashMap());
    }

    protected void onDataReceived(JsonNode data, JsonNode headerJson) throws Exception {
        if (this.dialogBuilder == null) {
            this.dialogBuilder = new AlertDialogBuilder(this.context, this.displayMetrics, this.eventManager);
            this.dialogBuilder.setNegativeButton(R.string.cancel, null);
            this.dialogBuilder.setPositiveButton(R.string.user_dialog_complain, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Any type other than MODIFY_ORG is treated as a gender appeal.
                    if (AppealLegalityTask.this.type.equals(AppealType.MODIFY_ORG)) {
                        AppealLegalityTask.this.callback.onOrgAppealOk();
                    } else {
                        AppealLegalityTask.this.callback.onGenderAppealOk();
                    }
                }
            });
        }
        // The message is set again on each run, so a reused builder shows the latest text.
        this.dialogBuilder.setMessage(this.message).show();
    }

    protected void onClientError(int code, int serverCode, String message) {
        if (serverCode == MobileErrorCode.GENDER_APPEAL_FORBIDDEN.getCode()) {
            this.prefHelper.savePrivate(true, "gender_appeal_forbidden");
            this.callback.onGenderAppealForbidden();
        }
        // A new local builder, separate from the confirm-dialog field, with only an OK button that
        // just closes it. It shows for every client error, including the forbidden case.
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this.context, this.displayMetrics, this.eventManager);
        dialogBuilder.setNegativeButton(R.string.ok, null);
        dialogBuilder.setMessage(message).show();
    }

    public interface AppealLegalityCallback {
        void onGenderAppealForbidden();

        void onGenderAppealOk();

        void onOrgAppealOk();
    }
}
