/*
 * Asks the server whether a newer app version exists and, depending on the answer, shows a toast,
 * stays quiet, or opens a non-cancelable update dialog. The constructor reads the installed
 * version name, and buildBody sends it as "v" to "android/update/check". onPayload records the
 * check date, parses the response into an AppUpdateInfo and picks a branch from its VersionState.
 * The device value "latest_version_name" is shared state between the branches. Choosing "later" on
 * an optional update stores that version, and silent checks then skip it, while an up-to-date
 * answer or a started download clears it. Silent mode also drops the loading dialog and every
 * toast.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.AppUpdateInfo;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.domain.UpdateCheckResp;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.EventListener;
import com.qualeto.android.mimi.ui.DestroyEvent;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取最新版本信息接口
 *
 */
public class AppUpdateCheckRequest extends ApiRequestTask implements EventListener<DestroyEvent> {
    /**
     * Stays null when the package lookup fails, and buildBody then sends no version parameter at
     * all.
     */
    private PackageInfo packageInfo;
    private EventBus dialogHost;
    private PreferenceStore preferences;
    private boolean silent;
    private DisplayMetrics displayMetrics;

    /**
     * Only created when not silent, which is why every use of it is guarded by a !silent check.
     */
    private LoadingDialog progressDialog;

    public AppUpdateCheckRequest(Activity activity, boolean silent) {
        super(activity, silent);
        this.silent = silent;
        try {
            // The lookup is for this app's own package name, and any exception is only printed, so
            // construction carries on.
            packageInfo = activity.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The cast requires the activity to be a BaseMimiActivity; its event bus is reused for the
        // destroy subscription and for the update dialog.
        this.dialogHost = ((BaseMimiActivity)activity).getEventBus();
        this.preferences =  AppModels.getInstance().getPreferenceStore();
        this.displayMetrics = activity.getResources().getDisplayMetrics();

        if(!silent) {
            progressDialog = new LoadingDialog(activity, R.string.update_checking);
            // Dismissing the loading dialog for any reason, including the user backing out of it,
            // cancels the whole check.
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancel();
                }
            });
            // The DestroyEvent subscription is only made in non-silent mode, where a dialog exists
            // that must be closed when the activity goes away.
            dialogHost.register(DestroyEvent.class, this);
        }
    }

    @Override
    protected void onPreExecute() {
        if(!silent)
            progressDialog.show();
    }

    @Override
    protected void onPostExecute() {
        if(!silent && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onEvent(DestroyEvent event) {
        if(!silent&& progressDialog.isShowing())
            progressDialog.dismiss();
        // The debug line is logged only when cancel() reports true.
        if(cancel()){
            logger.debug("Killed background thread "+this);
        }
    }

    @Override
    public Object call() {
        return buildBody();
    }

    public JsonNode buildBody() {
        Map<String, Object> params = new HashMap<>();


        if (packageInfo != null) {
            // String.valueOf turns a null versionName into the text "null" rather than leaving the
            // parameter out.
            params.put("v", String.valueOf(packageInfo.versionName));
        }

        return api.getJson("android/update/check", params);
    }

    @Override
    protected void onFailure(Exception e) {
        if(!silent)
        toast.showResText(R.string.check_update_failed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onPayload(JsonNode content, JsonNode extras){
        // The date is stored before parsing and before any early return, so every successful
        // response counts as a check even when nothing is shown.
        AppModels.getInstance().getAppStatePrefs().updateLastCheckUpdateDate();

        final UpdateCheckResp updateCheckResp = AppModels.getInstance().getJsonMapper().readValue(content.toString(), UpdateCheckResp.class);
        final AppUpdateInfo updateInfo = AppUpdateInfo.parseAppUpdateInfo(updateCheckResp.getAppUpdateInfo());

        AppUpdateInfo.VersionState versionState = updateInfo.getVersionState();

        // NEWEST clears any postponed version so a later optional release is offered again. The
        // second branch applies only to silent SUPPORT results for the version already postponed:
        // with "2.3.0" stored, a silent answer of "2.3.0" shows nothing, while "2.4.0" shows the
        // dialog again. A non-silent check always shows the dialog.
        if (versionState == AppUpdateInfo.VersionState.NEWEST) {
            preferences.removeDeviceValue("latest_version_name");
            if(!silent)
            toast.showText(context.getString(R.string.is_latest_version, updateInfo.getNewestVersion()), Toast.LENGTH_SHORT);
            return;
        }else if(silent && versionState == AppUpdateInfo.VersionState.SUPPORT &&
                org.apache.commons.lang.StringUtils.equals(updateInfo.getNewestVersion(), preferences.getDeviceValue(String.class, "latest_version_name", null))
                ){
            // 静默模式,且为SUPPORT（非强制升级）,且曾经提示过的
            return;
        }


        final ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(context, displayMetrics, dialogHost);
        // Not cancelable, so the user must press a button; for MUST_UPDATE the only button is
        // "update now", which leaves no way to postpone.
        builder.setCancelable(false);
        if (versionState == AppUpdateInfo.VersionState.SUPPORT) {
            builder.setTitle(context.getString(R.string.update_to_latest_version, updateInfo.getNewestVersion()));
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startDownload(updateInfo);
                }
            });
            builder.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Remembering this version is what lets later silent checks skip the optional
                    // prompt for exactly this release.
                    preferences.saveDeviceValue(updateInfo.getNewestVersion(), "latest_version_name");
                }
            });
        } else if (versionState == AppUpdateInfo.VersionState.MUST_UPDATE) {
            builder.setTitle(R.string.must_update_to_new_version);
            builder.setNeutralButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    startDownload(updateInfo);
                }
            });
        }


        // Every state that reaches here shows the release note as the dialog body.
        builder.setMessage(updateInfo.getReleaseNote());
        builder.show();
    }

    private void startDownload(AppUpdateInfo updateInfo) {
        Intent intent = new Intent(context, AppDownloadService.class);
        intent.putExtra("newestVersion", updateInfo.getNewestVersion());
        intent.putExtra("url", updateInfo.getDownloadUrl());
        // The service gets the state as MobileVersionState looked up by constant name, so both
        // enums must share names or valueOf throws IllegalArgumentException.
        intent.putExtra("versionState", MobileAppUpdateInfo.MobileVersionState.valueOf(updateInfo.getVersionState().name()));
        intent.setAction("start");
        context.startService(intent);
        // Clearing the postponed version means a later silent check will prompt again if this
        // download does not lead to an update.
        preferences.removeDeviceValue("latest_version_name");
    }

}
