package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.content.DialogInterface;

import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

/**
 * An API request made for an activity: a loading dialog shows while it runs, and dismissing the
 * dialog cancels the request.
 */
public abstract class ActivityTask extends ApiRequestTask {
    protected LoadingDialog progressDialog;

    protected ActivityTask(Activity activity) {
        super(activity);
        progressDialog = new LoadingDialog(activity);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel();
            }
        });
    }

    protected ActivityTask(Activity activity, int messageRes) {
        this(activity);
        progressDialog.setMessage(activity.getString(messageRes));
    }

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected void onPostExecute() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
