/*
 * Clears the app's caches in the background while a loading dialog is shown, then closes the
 * dialog and shows a fixed toast. The result arrives as an Object and is cast to Boolean for an
 * empty onResult(Boolean) hook that subclasses can override.
 */
package com.qualeto.android.mimi.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

/**
 * 清除缓存任务
 *
 */
public class ClearCacheTask extends BackgroundTask {
    private LoadingDialog progressDialog;

    @Override
    protected void onPreExecute() {
        progressDialog.show();
    }

    @Override
    protected void onResult(Object result) {
        // The cast is safe for the value from clearCaches, which always returns Boolean.TRUE.
        onResult((Boolean) result);
    }

    protected void onResult(Boolean result) {
    }

    @Override
    protected void onPostExecute() {
        // The isShowing check avoids dismissing a dialog that is already gone; the toast after it
        // is shown whenever this method runs.
        if(progressDialog.isShowing())
            progressDialog.dismiss();

        Toast.makeText(getContext(), "轻松好多哦~", Toast.LENGTH_SHORT).show();
    }

    @Override
    public Object call() {
        return clearCaches();
    }

    public ClearCacheTask(Context context) {
        super(context);
        progressDialog = new LoadingDialog(context);
    }

    public Boolean clearCaches() {
        // 清空各项缓存
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearDiskCache();
        // Both the disk and memory image caches are cleared, followed by the app's feed, secret
        // and comment caches.
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().clearMemoryCache();
        AppModels.getInstance().getFeedCache().clear();
        AppModels.getInstance().getSecretCache().clear();
        AppModels.getInstance().getPersistedCommentCache().clearAll();
        return true;
    }
}
