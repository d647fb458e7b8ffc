/*
 * Loads the user's profile from the user/profile endpoint, stores it in the user settings and
 * several preference flags, and reports to a listener. On success the listener gets the new
 * profile and privilege. On a server message or a generic failure it gets whatever profile and
 * privilege were stored before. The inherited pre-execute behaviour runs only when a dialog was
 * requested, and unlike the other tasks here, the listener is kept after each call.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.CircleStatus;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.network.domain.UserProfileResp;

import java.util.HashMap;
import java.util.Map;

public class UserProfileTask extends ActivityTask {

    public UserProfileTask(Activity activity) {
        super(activity);
    }

    private UserProfileListener listener;

    /**
     * Gates onPreExecute's call to the inherited pre-execute step.
     */
    private boolean showDialog;

    public interface UserProfileListener {
        void onProfileLoaded(UserProfile profile, UserPrivilege privilege);

        void onProfileFailed(UserProfile profile, UserPrivilege privilege);
    }

    @Override
    public Object call() throws Exception {
        return buildRequest();
    }

    public void start(UserProfileListener listener, boolean needDialog) {
        super.execute();
        this.listener = listener;
        this.showDialog = needDialog;
    }

    @Override
    protected void onPreExecute() {
        if (this.showDialog) {
            super.onPreExecute();
        }
    }

    public JsonNode buildRequest() {
        Map<String, Object> params = new HashMap<String, Object>();
        // A GET with no parameters.
        return api.getJson("user/profile", params);
    }

    @Override
    protected void onPayload(JsonNode json, JsonNode extras) {
        // The payload node is serialised back to text and parsed again into the response type.
        UserProfileResp profileResp = AppModels.getInstance().getJsonMapper().fromJson(json.toString(), UserProfileResp.class);
        UserProfile profile = UserProfile.parseUserProfile(profileResp.getProfile());
        UserPrivilege privilege = UserPrivilege.parseUserPrivilege(profileResp.getPrivilege());
        UserService.UserSettings userSettings = AppModels.getInstance().getUserService().getUserSettings();
        userSettings.setProfile(profile);
        userSettings.setPrivilege(privilege);
        userSettings.setCompanyCount(profileResp.getCompanyCount());
        userSettings.setSchoolCount(profileResp.getSchoolCount());
        // Profile, privilege and both counts are set on the shared settings object before it is
        // saved once.
        AppModels.getInstance().getUserService().saveUserSettings();
        OrganizationV2 organization = profile.getAppOrganizationV2();
        if (organization != null) {
            // Both organization flags are written only when the profile has an organization;
            // otherwise their earlier values stay.
            settings.saveUserValue(!profile.isOrganizationValidated(), "organizationValidationNeeded");
            boolean organizationSplits = organization.getCircleStatus() == CircleStatus.SPLITED;
            settings.saveUserValue(organizationSplits, "organization_splits");
        }
        // Clears the flag that ApiRequestTask sets on an inadequate credit level error.
        settings.saveUserValue(false, "update_profile");
        if (listener != null) {
            listener.onProfileLoaded(profile, privilege);
        }
    }


    @Override
    protected void onFailure(Exception exception) {
        // super runs first; the server-error toast here is not gated by silent.
        super.onFailure(exception);
        toast.showResText(R.string.toast_server_error, Toast.LENGTH_SHORT);
        if (listener != null) {
            listener.onProfileFailed(AppModels.getInstance().getUserService().getUserSettings().getProfile(), AppModels.getInstance().getUserService().getUserSettings().getPrivilege());
        }
    }

    @Override
    protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
        // The server text toast comes from super; the listener then gets the previously stored
        // profile and privilege.
        super.onServerMessage(statusCode, errorCode, serverMsg);
        if (listener != null) {
            listener.onProfileFailed(AppModels.getInstance().getUserService().getUserSettings().getProfile(), AppModels.getInstance().getUserService().getUserSettings().getPrivilege());
        }
    }
}
