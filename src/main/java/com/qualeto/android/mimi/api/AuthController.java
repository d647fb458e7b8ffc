/*
 * Signs users in and registers them with the server, sending each request under a progress dialog
 * owned by the calling activity. Registration branches on the reply status. Success goes through
 * the same login handling as sign-in. A verify-code demand sends a code request whose outcome is
 * posted as a TextResult event. An already-registered phone opens a dialog that resends
 * registration with af set. A successful reply becomes a session from its Set-Cookie extra, its
 * settings, profile and privilege are copied into both the current and the older user service, and
 * the navigation screen is started.
 */
package com.qualeto.android.mimi.api;

import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.NEW_REGISTRATION;
import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.REGISTER_FAILED;
import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.REGISTER_PHONE_REGISTERED;
import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.REGISTER_REQUEST_REGISTER_WITH_VERIFY_CODE;
import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.REGISTER_REQUEST_VERIFY_CODE;
import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.REGISTER_REQUEST_VERIFY_CODE_FAILED;
import static com.qualeto.android.mimi.util.EventReporter.TrackEvent.REGISTER_REQUEST_VERIFY_CODE_SUC;

import android.content.DialogInterface;
import android.support.v4.util.ArrayMap;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.info.Device;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.CircleStatus;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.result.TextResult;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.network.domain.LoginResp;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

public class AuthController extends BaseController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthController.class);

    /**
     * Does nothing here: every request sent in this class passes its own callback instead of this
     * one.
     */
    @Override
    public void onResponse(ApiRequest request, JsonApiResponse response) {

    }

    /**
     * The device id sent with the password is null when the native library did not load. Sign-in
     * reaches handleLoginResponse with newUser false, so the contact-upload guide mode is fixed at
     * 1 rather than taken from the reply.
     */
    public void login(final BaseMimiActivity activity, final String phone, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("pno", phone);
        params.put("pwd", password);
        params.put("device_id", Device.getDeviceId());
        sendWithDialog(activity,
                new ApiRequest(ApiRequest.HttpMethod.POST, "login", "login", params),
                new RequestManager.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest request, JsonApiResponse response) {
                        handleLoginResponse(response, phone, false);
                    }
                }
        );
    }

    /**
     * The first attempt sends af false and resetPwd true; only the already-registered dialog
     * resends with af true.
     */
    public void register(final BaseMimiActivity activity, final String phone, final String password, final String verifyCode) {
        EventReporter.onEvent(REGISTER_REQUEST_REGISTER_WITH_VERIFY_CODE);
        doRegister(activity, phone, password, verifyCode, false, true);
    }

    /**
     * Carries the same phone, password and code through every retry, so answering the
     * already-registered dialog needs no retyping. The reply falls into one of four branches:
     * success, code needed, phone registered, or anything else.
     */
    private void doRegister(final BaseMimiActivity activity, final String phone, final String password, final String verifyCode, boolean af, boolean resetPwd) {
        Map<String, Object> params = new HashMap<>();
        params.put("pno", phone);
        params.put("pwd", password);
        params.put("device_id", Device.getDeviceId());
        params.put("code", verifyCode);
        params.put("resetPwd", resetPwd);// 是否强制重置密码
        params.put("af", af);//是否已经知道用户注册过了
        sendWithDialog(activity,
                new ApiRequest(ApiRequest.HttpMethod.POST, "register/v2", "register", params),
                new RequestManager.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest request, JsonApiResponse response) {
                    if (response.isSuccess()) {
                        // A new registration is logged in through the sign-in path with newUser
                        // true, so the guide mode comes from the server's reply.
                        handleLoginResponse(response, phone, true);
                        EventReporter.onEvent(NEW_REGISTRATION);
                    } else if (response.getStatusCode() == MobileErrorCode.REGISTER_NEED_VERIFY_CODE.getCode()) {
                        EventReporter.onEvent(REGISTER_REQUEST_VERIFY_CODE);
                        requestVerifyCode(activity, phone);
                    } else if (response.getStatusCode() == MobileErrorCode.PHONE_REGISTERED.getCode()) {
                        EventReporter.onEvent(REGISTER_PHONE_REGISTERED);
                        // The original password and code go to the dialog so either button can
                        // resend them unchanged.
                        showAlreadyRegisteredDialog(activity, phone, password, verifyCode);
                    } else {
                        // The server's own message, if any, is shown and recorded; otherwise a
                        // generic resource text is shown and the status code is recorded. Toasts
                        // use the application context, not the activity.
                        if (StringUtils.isNotEmpty(response.getErrMsg())) {
                            ToastHelper.showText(context, response.getErrMsg(), Toast.LENGTH_LONG);
                            EventReporter.recordEventWithValue(REGISTER_FAILED, response.getErrMsg());
                        } else {
                            EventReporter.recordEventWithValue(REGISTER_FAILED, "注册失败，code:" + response.getStatusCode());
                            ToastHelper.showResText(context, R.string.toast_register_error, Toast.LENGTH_LONG);
                        }

                        // A second REGISTER_FAILED record carries network name, SIM operator and
                        // local IP as JSON; if serializing fails the bare event is recorded
                        // instead, so each failure yields two records either way.
                        Map<String, Object> netInfo = new ArrayMap<>();
                        netInfo.put("net_signs", AppUtils.getNetworkName(context));
                        netInfo.put("sim_operator", AppUtils.getSimOperatorName(context));
                        netInfo.put("ip", AppUtils.getLocalIpAddress(context));
                        try {
                            EventReporter.recordEventWithValue(REGISTER_FAILED, jsonMapper.toJson(netInfo));
                        } catch (ApiErrors.ApiServerException e) {
                            EventReporter.onEvent(REGISTER_FAILED);
                        }
                    }
                    }
                }
        );
    }

    /**
     * Public so a screen can ask for a fresh code directly, and also the path doRegister takes
     * when the server demands one. The dialog shows the sending-code message instead of the
     * default text.
     */
    public void requestVerifyCode(final BaseMimiActivity activity, final String phone) {
        Map<String, Object> params = new HashMap<>();
        params.put("pno", phone);
        params.put("device_id", Device.getDeviceId());
        sendWithDialog(activity,
                R.string.progress_dialog_sending_verification_code,
                new ApiRequest(ApiRequest.HttpMethod.POST, "register/verify_code", "requestVerifyCode", params),
                new RequestManager.ResponseCallback() {
                    @Override
                    public void onResponse(ApiRequest request, JsonApiResponse response) {
                        // The result always carries the server's status and message; only on
                        // success is its text set to the phone.
                        TextResult result = new TextResult(response.getStatusCode(), response.getErrMsg());

                    if (response.isSuccess()) {
                        result.setText(phone);
                        EventReporter.onEvent(REGISTER_REQUEST_VERIFY_CODE_SUC);
                    } else {
                        EventReporter.onEvent(REGISTER_REQUEST_VERIFY_CODE_FAILED);
                    }

                    // The outcome is posted on the event bus rather than returned, so callers
                    // learn it only from the TextResult event.
                    postEvent(result);
                    }
                }
        );
    }

    /**
     * Both buttons resend with af true: reset password keeps resetPwd true, register new account
     * sends it false.
     */
    private void showAlreadyRegisteredDialog(final BaseMimiActivity activity, final String phone, final String password, final String code) {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, context.getResources().getDisplayMetrics(), activity.getEventBus());
        builder.setMessage(R.string.registed_message);
        builder.setNegativeButton(R.string.reset_password, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doRegister(activity, phone, password, code, true, true);
            }
        });
        builder.setPositiveButton(R.string.register_new_account, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doRegister(activity, phone, password, code, true, false);
            }
        });
        builder.show();

    }

    /**
     * A successful reply without a Set-Cookie extra stores nothing and shows a server-error toast.
     * On a failed reply the server's message is toasted only when it is not null; otherwise the
     * user sees nothing.
     */
    private void handleLoginResponse(JsonApiResponse response, String phone, boolean newUser) {
        if (response.isSuccess()) {
            JsonNode extras = response.getExtras();
            if (extras != null && extras.has("Set-Cookie")) {
                String cookie = extras.get("Set-Cookie").textValue();
                // The phone and session are stored before the try block, so if anything inside it
                // throws, the login stays recorded while the user gets a failure toast and the
                // navigation screen is not opened.
                AppModels.getInstance().setPhoneNumber(phone);
                UserService.AppUserInfo userInfo = new UserService.AppUserInfo(phone, cookie);
                AppModels.getInstance().getUserService().login(userInfo);
                UserService.UserSettings userSettings = AppModels.getInstance().getUserService().getUserSettings();
                try {
                    LoginResp loginResp = AppModels.getInstance().getJsonMapper().fromJson(response.getDataString(), LoginResp.class);

                    if (loginResp.getSettings() != null) {
                        userSettings.setNearbyEnabled(loginResp.getSettings().isNearbyEnabled());
                        userSettings.setGenderSetted(loginResp.getSettings().isGenderSetted());
                        userSettings.setTransientImageReadEnabled(loginResp.getSettings().isTransientImageReadEnabled());
                        // The raw settings node from the reply's JSON data, not the mapped
                        // LoginResp object, is what savePushSettings receives.
                        JsonNode jsonNode = jsonMapper.fromJson(response.getJsonData(), JsonNode.class, "settings");
                        AppModels.getInstance().getUserService().savePushSettings(jsonNode);
                    }

                    if (loginResp.getProfile() != null) {
                        // Parsed once into a UserProfile here; the older service below receives
                        // the unparsed profile object.
                        UserProfile userProfile = UserProfile.parseUserProfile(loginResp.getProfile());
                        userSettings.setProfile(userProfile);


                        // Users who already have an organization, or are appealing one, skip the
                        // set-organization step after registering.
                        if (userProfile.getAppOrganizationV2() != null
                                || userProfile.isAppealingOrganization()) {
                            models.getUserSettingsCache().setSkipSetOrgAfterRegisterActivity(true);

                        }
                        if (!AppUtils.isCollectionEmpty(userProfile.getSubscribedCircles())) {

                            models.getUserSettingsCache().setFollowCircleActivity(true);
                        }

                        OrganizationV2 appOrg = userProfile.getAppOrganizationV2();
                        if (appOrg != null) {
                            // Written only when an organization exists:
                            // organizationValidationNeeded is the inverse of
                            // isOrganizationValidated, and organization_splits is true only for
                            // status SPLITED. Without an organization, earlier saved values stay
                            // as they were.
                            settingsStore.saveUserValue(!userProfile.isOrganizationValidated(), "organizationValidationNeeded");
                            settingsStore.saveUserValue(appOrg.getCircleStatus() == CircleStatus.SPLITED, "organization_splits");
                        }

                    }

                    if (loginResp.getPrivilege() != null) {
                        UserPrivilege userPrivilege = UserPrivilege.parseUserPrivilege(loginResp.getPrivilege());
                        userSettings.setPrivilege(userPrivilege);
                    }

                    boolean guideSettingOrganization = loginResp.isGuideSettingOrganization();
                    // Only a true value is written, so a later false reply never clears an earlier
                    // true.
                    if (guideSettingOrganization) {
                        settingsStore.saveUserValue(guideSettingOrganization, "show_set_org_guidance");
                    }
                    

                    // Saved before the older service is touched, so a failure in the older path
                    // still leaves these settings stored.
                    AppModels.getInstance().getUserService().saveUserSettings();
                    // The older screens keep settings of their own: they are stored from this answer
                    // as the older sign-in (BaseLoginTask) stores them, in this account's files and
                    // database.
                    com.qualeto.android.model.service.UserService olderUsers = RoboGuice.getInjector(context)
                            .getInstance(com.qualeto.android.model.service.UserService.class);
                    // The older database connection is switched to this phone before
                    // checkAuthentication and getUserSettings run, so they act on this account.
                    com.qualeto.android.config.MainApplication.dbConn.setUserId(phone);
                    olderUsers.checkAuthentication(true);
                    com.qualeto.android.model.service.UserService.UserSettings olderSettings = olderUsers.getUserSettings();
                    if (loginResp.getSettings() != null) {
                        olderSettings.setNearbyEnabled(loginResp.getSettings().isNearbyEnabled());
                        olderSettings.setGenderSetted(loginResp.getSettings().isGenderSetted());
                        olderSettings.setTransientImageReadEnabled(loginResp.getSettings().isTransientImageReadEnabled());
                    }
                    if (loginResp.getProfile() != null) {
                        olderSettings.setProfile(loginResp.getProfile());
                    }
                    // The cache version is read before that file is written, which would make a new
                    // account's folder read as a cache of the first version, to be upgraded.
                    models.getFileCache().getVersion();
                    olderUsers.persistentUserSettings();

                    // The handler registry is reset only when the session cache returns no
                    // sessions for flag 1.
                    if (AppUtils.isCollectionEmpty(AppModels.getInstance().getSessionCache().getSessionsByFlag(1))) {
                        HandlerRegistry.getInstance().reset();
                    }
                    models.getUserSettingsCache().setNewUser(newUser);
                    // Registration takes the guide contact-upload mode from the reply; sign-in
                    // fixes it at 1.
                    if (newUser) {
                        models.getUserSettingsCache().setGuideContactUploadMode(loginResp.getGuideContactUploadMode());
                    } else {
                        models.getUserSettingsCache().setGuideContactUploadMode(1);
                    }

                    // Navigation starts before saveUserInfo, so a failure in that last save leaves
                    // the new screen open while a failure toast appears.
                    NavigationActivity.startWithGuide(context, guideSettingOrganization, newUser);



                    AppModels.getInstance().getUserService().saveUserInfo();
                } catch (Exception e) {
                    LOGGER.error("handleLoginResponse error", e);
                    ToastHelper.showResText(context, R.string.toast_operation_failed, Toast.LENGTH_LONG);
                }
            } else {
                ToastHelper.showResText(context, R.string.toast_server_error, Toast.LENGTH_LONG);
            }
        } else {
            if (response.getErrMsg() != null) {
                ToastHelper.showText(context, response.getErrMsg(), Toast.LENGTH_LONG);
            }
        }
    }
}
