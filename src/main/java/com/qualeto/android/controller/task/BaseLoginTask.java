/*
 * Login flow shared by subclasses. execute(phone, password) cancels any earlier run, stores the
 * credentials and starts the task. onPreExecute puts them into httpParams as pno and pwd and turns
 * cookies off on the HTTP helper. On a reply from a run that was not cancelled, a Set-Cookie
 * header is required. With it, the phone number becomes the DB user id, the user info and the
 * settings in the reply are saved, and the next screen is chosen from the base activity of the top
 * running task.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;
import com.qualeto.android.controller.activity.NavigationActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLoginTask extends ProgressAsyncTask {
    private static final Logger logger = LoggerFactory.getLogger(BaseLoginTask.class);
    @Inject
    private ActivityManager activityManager;
    /**
     * Rebuilt in each onPreExecute, so it holds the credentials of the current run.
     */
    protected Map<String, Object> httpParams;
    protected String password;
    protected String phoneNumber;

    public BaseLoginTask(Activity context) {
        super(context);
    }

    protected void onPreExecute() throws Exception {
        super.onPreExecute();
        this.httpParams = new HashMap();
        this.httpParams.put("pno", this.phoneNumber);
        this.httpParams.put("pwd", this.password);
        this.httpHelper.setNoCookie(true);
    }

    protected void onDataReceived(JsonNode data, JsonNode headerJson, Future<Void> future) throws Exception {
        // A cancelled run, such as one replaced by a later execute(), is ignored entirely.
        if (!future.isCancelled()) {
            String cookie = null;
            if (headerJson != null) {
                JsonNode sessionCookie = headerJson.get("Set-Cookie");
                if (sessionCookie != null) {
                    cookie = sessionCookie.textValue();
                }
            }
            // Without a cookie there is no session to store, so a server-error toast is shown and
            // nothing is saved.
            if (cookie == null) {
                this.contextToast.show(R.string.toast_server_error, Toast.LENGTH_LONG);
                return;
            }
            MainApplication.dbConn.setUserId(this.phoneNumber);
            UserService.AppUserInfo userInfo = new UserService.AppUserInfo(this.phoneNumber, cookie);
            this.userService.persistentUserInfo(userInfo);
            UserService.UserSettings settings = this.userService.getUserSettings();

            // Each settings flag is copied only when its key is present, so missing keys leave the
            // current values unchanged.
            if (data.has("settings")) {
                JsonNode settingsJsonNode = this.httpHelper.parse(data, JsonNode.class, "settings");
                if (settingsJsonNode.has("nearbyEnabled")) {
                    settings.setNearbyEnabled(this.httpHelper.parse(settingsJsonNode,
                            Boolean.TYPE, "nearbyEnabled").booleanValue());
                }
                if (settingsJsonNode.has("genderSetted")) {
                    settings.setGenderSetted(this.httpHelper.parse(settingsJsonNode,
                            Boolean.TYPE, "genderSetted").booleanValue());
                }
                if (settingsJsonNode.has("transientImageReadEnabled")) {
                    settings.setTransientImageReadEnabled(this.httpHelper.parse(settingsJsonNode,
                            Boolean.TYPE, "transientImageReadEnabled").booleanValue());
                }
                this.userService.persistentPushSettings(settingsJsonNode);
            }
            if (data.has("profile")) {
                settings.setProfile(this.httpHelper.parse(data, MobileUserProfile.class,
                        "profile"));
            }
            // Saved once, after the settings flags and the profile have been applied.
            this.userService.persistentUserSettings();
            try {
                // Only the topmost task is checked. If its base activity is
                // AccountGuidanceActivity, the app returns there with authenticateSuccess and
                // is_new_user extras; otherwise NavigationActivity starts. Both paths mark a new
                // user when this is a RegistrationTask.
                List<ActivityManager.RunningTaskInfo> taskInfos = this.activityManager.getRunningTasks(1);
                if (Utils.isEmpty(taskInfos)
                        || !AccountGuidanceActivity.class.getName().equals(
                                taskInfos.get(0).baseActivity.getClassName())) {
                    NavigationActivity.startFrom(this.context, this instanceof RegistrationTask);
                } else {
                    this.context.startActivity(AccountGuidanceActivity.createIntent(this.context).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
                            "authenticateSuccess", true).putExtra("is_new_user", this instanceof RegistrationTask));
                }
            } catch (SecurityException se) {
                // getRunningTasks can throw SecurityException. In that case navigation falls back
                // to NavigationActivity and the current activity is finished.
                logger.warn("Failed to operate running tasks:" + se);
                NavigationActivity.startFrom(this.context, this instanceof RegistrationTask);
                ((Activity) this.context).finish();
            }
        }
    }

    public void execute(String phone, String password) {
        // Cancelling first means an earlier attempt's reply hits the isCancelled check and is
        // dropped.
        cancel();
        this.phoneNumber = phone;
        this.password = password;
        execute();
    }

    protected void onOwnException(Exception e) throws RuntimeException {
        this.contextToast.show(R.string.toast_error, Toast.LENGTH_SHORT);
    }

    protected void onClientError(int code, int serverCode, String message) {
        // A null message falls back to the parent class's handling.
        if (message != null) {
            this.contextToast.show(message, Toast.LENGTH_SHORT);
        } else {
            super.onClientError(code, serverCode, message);
        }
    }
}
