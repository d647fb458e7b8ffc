/*
 * Fetches the group-creation quota from the server when forced or when the cached copy is old by
 * Utils.beforeYesterday, and otherwise serves the value cached in a private file; the result goes
 * to a callback. execute stores forceUpdate and the callback, then call picks the source and posts
 * the result through the Handler.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;

import java.util.Collections;

public class SyncQuotaTask extends HttpAsyncTask {
    public interface Callback {
        void onSuccess(int quota);
    }

    private Callback callback;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private NetworkHelper networkHelper;
    private boolean forceUpdate;

    public static final int DEFAULT_QUOTA = 3;

    public SyncQuotaTask(Context context) {
        // A new Handler binds to the looper of the constructing thread, which is where onSuccess
        // later runs.
        super(context, new Handler());
    }

    @Override
    public JsonNode call() throws Exception {
        int quotaTmp;
        // && binds tighter than ||, so without a connection the cache is always read, even when
        // forced; otherwise the cache is used only when not forced and beforeYesterday is false
        // for the quota file's modification time.
        if (!forceUpdate && !Utils.beforeYesterday(fileHelper.getFileLastModifiedTime("quota", true))
                || !networkHelper.isConnected()) {
            quotaTmp = readCachedQuota();
        } else {
            try {
                quotaTmp = getNewQuota();
            } catch (Exception e) {
                // A failed fetch falls back to the cached or default value instead of failing the
                // task.
                quotaTmp = readCachedQuota();
                logger.error(e.toString(), e);
            }
        }

        if (callback != null) {
            final int quota = quotaTmp;
            handler.post(new Runnable() {
                public void run() {
                    callback.onSuccess(quota);
                }
            });
        }
        // The result reaches the caller only through the callback, so call returns null.
        return null;
    }

    private int getNewQuota() throws Exception {
        JsonNode result = httpHelper.get("chat/group/creation/quota",
                Collections.<String, Object>emptyMap());
        int quota = httpHelper.parse(getResponseData(result), Integer.TYPE, "quota");
        // Writing the file also refreshes its modification time, which the freshness check in call
        // reads.
        fileHelper.writePrivate("quota", quota);
        return quota;
    }

    private int readCachedQuota() {
        // DEFAULT_QUOTA is kept whenever readPrivate throws.
        int quotaTmp = DEFAULT_QUOTA;
        try {
            quotaTmp = fileHelper.readPrivate("quota", Integer.TYPE);
        } catch (Exception e) {
            logger.error(e.toString(), e);
        }
        return quotaTmp;
    }

    public void execute(boolean forceUpdate, Callback callback) {
        cancel();
        this.forceUpdate = forceUpdate;
        this.callback = callback;
        execute();
    }
}
