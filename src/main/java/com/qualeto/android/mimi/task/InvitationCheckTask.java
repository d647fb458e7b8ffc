/*
 * Fetches the user's invitation phone number and friend count, caching both in preferences. When a
 * phone number is already stored, it is posted to the listener at once. In that case the server is
 * asked again only if the last check is at least a day old. Each listener receives the number at
 * most once, because both delivery points clear it after calling.
 */
package com.qualeto.android.mimi.task;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.Collections;
import java.util.concurrent.Future;

public class InvitationCheckTask extends ApiRequestTask {
    public interface InvitationListener {
        void onPhoneNumber(String phoneNumber);
    }

    private InvitationListener listener;
    private boolean quiet;

    /**
     * The Handler is bound to the thread that builds the task, and cached numbers are delivered
     * there.
     */
    public InvitationCheckTask(Context context, boolean silent) {
        super(context, new Handler(), silent);
        this.quiet = silent;
    }

    public void start(InvitationListener listener) {
        // Cancels any previous run before replacing the listener.
        cancel();
        this.listener = listener;
        execute();
    }

    public JsonNode checkInvitation() {
        final String phoneNumber = settings.getUserValue(String.class, "phoneNumber", null);
        if (phoneNumber != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPhoneNumber(phoneNumber);
                        listener = null;
                    }
                }
            });       
            long lastCheckTime = settings.getUserValue(long.class, "phone_number_check_time", 0l);
            long currentTime = System.currentTimeMillis();
            // A day is 86,400,000 ms. A check made 10 hours ago (36,000,000 ms) returns null and
            // makes no request, and onData then receives null data and does nothing.
            if (currentTime - lastCheckTime < 24 * 60 * 60 * 1000) {
                return null;
            }
        }
        return api.getJson("friend/invitation", Collections.<String, Object>emptyMap());
    }

    @Override
    protected void onData(JsonNode data, JsonNode extras, Future<Void> future) {
        if (data != null) {
            String phoneNumber = api.parseField(data, String.class, "pno");
            int friendCount = api.parseField(data, int.class, "friendCount");
            // Saving the time restarts the one-day window that checkInvitation uses.
            settings.saveUserValue(phoneNumber, "phoneNumber");
            settings.saveUserValue(System.currentTimeMillis(), "phone_number_check_time");
            appModel.getUserSettingsCache().setFriendCount(friendCount);
            if (listener != null) {
                listener.onPhoneNumber(phoneNumber);
                listener = null;
            }
        }
    }

    @Override
    protected void onFailure(Exception e) {
        if (!quiet) {
            toast.showResText(R.string.toast_load_invition_failed, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public Object call() throws Exception {
        return checkInvitation();
    }
}
