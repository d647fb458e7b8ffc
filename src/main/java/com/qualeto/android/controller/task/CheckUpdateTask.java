/*
 * Checks the server for a newer app version and reacts to the version state it returns. When
 * autoUpdate is false the check is user-initiated: a loading dialog is shown in onPreExecute,
 * closing it cancels the task, and the task listens for the activity's destroy event until
 * onFinally unregisters it. In that mode failures and "already newest" results are toasted. In
 * auto mode the check runs silently and skips the prompt for an optional version the user already
 * postponed. Any other non-newest result shows a non-cancelable dialog whose update button starts
 * AppDownloadService.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo;
import com.qualeto.mimi.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

/**
 *
 * 检查版本更新
 *
 */
public class CheckUpdateTask extends HttpAsyncTask implements EventListener<OnDestroyEvent>{
	/**
	 * True runs a silent background check; false runs a user-initiated check with a dialog and
	 * toasts. The value is also passed to the superclass constructor.
	 */
	private boolean autoUpdate;

	@Inject private PreferencesHelper prefHelper;
	@Inject private EventManager eventManager;
    @Inject private PackageInfo packageInfo;
    @Inject private DisplayMetrics displayMetrics;
    
	/**
	 * Created only when autoUpdate is false, and every use is guarded by !autoUpdate, so it is
	 * never touched while null.
	 */
	private LoadingDialog progressDialog;
	public CheckUpdateTask(Activity context, boolean autoUpdate) {
		super(context, autoUpdate);
        this.autoUpdate = autoUpdate;
        if(!autoUpdate) {
	        progressDialog = new LoadingDialog(context, R.string.update_checking);
	        progressDialog.setOnDismissListener(new OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Closing the loading dialog, for example by the user, cancels the running
					// check.
					cancel();
				}
			});
	        // Registered only in manual mode, so the check is cancelled if the activity is
	        // destroyed. onFinally removes the registration on every path.
	        eventManager.registerObserver(OnDestroyEvent.class, this);
        }
	}
	
	@Override
	protected void onPreExecute() throws Exception {
		if(!autoUpdate) {
			progressDialog.show();
		}
	}
	
	@Override
	protected void onFinally() throws RuntimeException {
		if(!autoUpdate && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(!autoUpdate) {
			eventManager.unregisterObserver(OnDestroyEvent.class, this);
		}
	}
	
	/**
	 * Runs when the hosting activity is destroyed: it drops the dialog, then cancels, and logs
	 * only if cancel() reports success.
	 */
	public void onEvent(OnDestroyEvent event) {
		if(!autoUpdate && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if(cancel()) {
			logger.debug("Killed background thread " + this);
		}
	}
	
	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// The installed versionName is the only parameter, sent as "v".
		httpParams.put("v", String.valueOf(packageInfo.versionName));
		return httpHelper.get("android/update/check", httpParams);
	}
	
	@Override
	protected void onOwnException(Exception e) throws RuntimeException {
		if(!autoUpdate) {
			contextToast.show(R.string.check_update_failed, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void onDataReceived(JsonNode result, JsonNode data) throws Exception {
		// Saved on every successful response, before parsing, so auto checks can tell when the
		// last check happened.
		prefHelper.savePublic(System.currentTimeMillis(), "last_check_update_date");
		
		final MobileAppUpdateInfo updateInfo = httpHelper.parse(result, MobileAppUpdateInfo.class, "mobileAppUpdateInfo");
		
		MobileVersionState versionState = updateInfo.getVersionState();
		
		if(versionState == MobileVersionState.NEWEST) {
			// The newest version is installed, so any postponed version is forgotten and a future
			// release is offered again.
			prefHelper.removePublic("latest_version_name");
			if(!autoUpdate) {
				contextToast.show(context.getString(R.string.is_latest_version, updateInfo.getNewestVersion()), Toast.LENGTH_SHORT);
			}
		} else if(autoUpdate && versionState == MobileVersionState.SUPPORT && StringUtils.equals(updateInfo.getNewestVersion(), prefHelper.getPublic(String.class, "latest_version_name", null))) {
			// Reached only by silent checks for an optional update the user already postponed. For
			// example, stored "2.1" and server newest "2.1" return here, while server newest "2.2"
			// falls through to the dialog.
			return;
		} else {
			final AlertDialogBuilder builder = new AlertDialogBuilder(context, displayMetrics, eventManager);
			// The dialog is not cancelable, so the user must press a button. For MUST_UPDATE the
			// only button is the neutral "update now".
			builder.setCancelable(false);
			if(versionState == MobileVersionState.SUPPORT) {
				builder.setTitle(context.getString(R.string.update_to_latest_version, updateInfo.getNewestVersion()));
				builder.setPositiveButton(R.string.update_now, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startAppDownloadService(updateInfo);
					}
				});
				builder.setNegativeButton(R.string.update_later, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Remembers the postponed version, so auto checks stay quiet until the
						// server reports a different newest version.
						prefHelper.savePublic(updateInfo.getNewestVersion(), "latest_version_name");
					}
				});
			} else if(versionState == MobileVersionState.MUST_UPDATE) {
				builder.setTitle(R.string.must_update_to_new_version);
				builder.setNeutralButton(R.string.update_now, new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startAppDownloadService(updateInfo);
					}
				});
			}
			builder.setMessage(updateInfo.getReleaseNote());
			builder.show();
		}
	}
	
	/**
	 * Passes version, download URL and state to AppDownloadService, then clears the postponed
	 * version because the update is now being taken.
	 */
	private void startAppDownloadService(MobileAppUpdateInfo updateInfo) {
	    Intent intent = new Intent(context, AppDownloadService.class);
	    intent.putExtra("newestVersion", updateInfo.getNewestVersion());
	    intent.putExtra("url", updateInfo.getDownloadUrl());
	    intent.putExtra("versionState", updateInfo.getVersionState());
	    context.startService(intent);
	    prefHelper.removePublic("latest_version_name");
	}
}
