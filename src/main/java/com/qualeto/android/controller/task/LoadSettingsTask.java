/*
 * Fetches the user's settings from the server for the stored phone number, copies them into the
 * UserService settings, persists them and reports success through a callback.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.HashMap;
import java.util.Map;

public class LoadSettingsTask extends ProgressAsyncTask {

    public interface OnLoadSettingsCallBack {
        void onLoadSuccess();
    }

    private OnLoadSettingsCallBack callBack;

    public LoadSettingsTask(Activity activity, OnLoadSettingsCallBack callBack) {
        super(activity);
        this.callBack = callBack;
    }

    @Override
    public JsonNode call() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("pno", userService.getAppUserInfo().getPhoneNumber());

        return httpHelper.get("settings", params);
    }

    @Override
    protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
        UserService.UserSettings settings = userService.getUserSettings();
        // Each field is written only when the response holds its key, so a missing key keeps the
        // value already in the settings; persisting and the callback happen either way. callBack
        // is invoked without a null check, so callers pass a non-null one.
        if (data.has("nearbyEnabled")) {
            settings.setNearbyEnabled(httpHelper.parse(data, boolean.class, "nearbyEnabled"));
        }
        if (data.has("genderSetted")) {
            settings.setGenderSetted(httpHelper.parse(data, boolean.class, "genderSetted"));
        }
        if (data.has("profile")) {
            settings.setProfile(httpHelper.parse(data, MobileUserProfile.class, "profile"));
        }
        userService.persistentUserSettings();
        callBack.onLoadSuccess();
    }

    @Override
    protected void onOwnException(Exception e) throws RuntimeException {
        super.onOwnException(e);
        // Shows a server-error toast after the base class has handled the exception.
        contextToast.show(R.string.toast_server_error, Toast.LENGTH_SHORT);
    }
}
