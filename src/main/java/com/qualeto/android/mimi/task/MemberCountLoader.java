package com.qualeto.android.mimi.task;

import android.content.Context;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.HttpHelper;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.Collections;

/**
 * Loads how many group chats the user may still create (the creation quota). The server is asked
 * when forced or when the cached value is over a day old; offline, or when the request fails, the
 * cached value (or 3) is used. Dissolving a group chat raises the cached value.
 */
public class MemberCountLoader extends BackgroundTask<Integer> {
    public interface MemberCountListener {
        void onCountLoaded(int quota);
    }

    private static final int DEFAULT_QUOTA = 3;

    private AppModels appModels = AppModels.getInstance();
    private boolean forceUpdate;
    private MemberCountListener listener;

    public MemberCountLoader(Context context) {
        super(context);
    }

    public void load(boolean forceUpdate, MemberCountListener listener) {
        cancel();
        this.forceUpdate = forceUpdate;
        this.listener = listener;
        execute();
    }

    @Override
    public Object call() throws Exception {
        FileCache cache = appModels.getFileCache();
        if (!forceUpdate && !AppUtils.isOlderThanOneDay(cache.lastModified("quota", true))
                || !appModels.getNetworkStatus().isOnline()) {
            return readCachedQuota(cache);
        }
        try {
            HttpHelper api = appModels.getHttpHelper();
            JsonNode result = api.getJson("chat/group/creation/quota", Collections.<String, Object>emptyMap());
            int quota = api.parseField(result.get("data"), Integer.class, "quota");
            cache.writeObject("quota", quota);
            return quota;
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return readCachedQuota(cache);
        }
    }

    private int readCachedQuota(FileCache cache) {
        try {
            Integer quota = cache.readAs("quota", Integer.class);
            return quota == null ? DEFAULT_QUOTA : quota;
        } catch (Exception e) {
            logger.error(e.toString(), e);
            return DEFAULT_QUOTA;
        }
    }

    @Override
    protected void onResult(Integer quota) {
        if (listener != null) {
            listener.onCountLoaded(quota);
        }
    }
}
