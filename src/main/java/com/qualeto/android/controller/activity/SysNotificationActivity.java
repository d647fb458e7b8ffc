/*
 * Lists system notifications, showing the locally cached copy first and then refreshing from the
 * server. A background load task reads a private cache file. If the cache is missing, empty or
 * unreadable, it fetches from the server. Otherwise it shows the cache on the UI thread and
 * fetches again only while the network is connected. Each non-empty server result is written back
 * to the cache. The single adapter, created on the first result, holds the list that the Clear
 * action, the cache writer and finish() read. Clearing asks for confirmation, posts a clear
 * request, then empties the adapter and rewrites the cache.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.NavigationTab;
import com.qualeto.android.controller.adapter.SysNotificationAdapter;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class SysNotificationActivity extends TrackedRoboActivity {
	private static final Logger logger = LoggerFactory.getLogger(SysNotificationActivity.class);
	@InjectView(R.id.notification_list)
	private ListView notificationListView;
	@InjectView(android.R.id.empty)
	private TextView emptyView;
	@Inject
	private FileHelper fileHelper;

	private MenuItem clearMenuItem;
	private SysNotificationAdapter notificationAdapter;
	/**
	 * Created when Clear is first confirmed and reused after that.
	 */
	private ClearSysNotificationsTask clearSysNotificationsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sys_notification);
		Utils.disableOverScroll(notificationListView);
		notificationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row's notification object is read from its view tag, not looked up by
				// position.
				MobileSysNotification sysNotification = (MobileSysNotification) view.getTag(R.id.sys_notification_tag);
				// Only notifications with non-empty content open the detail screen. Rows without
				// content do nothing when clicked.
				if (StringUtils.isNotEmpty(sysNotification.getContent())) {
					SysNotificationDetailActivity.startFrom(SysNotificationActivity.this, sysNotification.getId());
				}
			}
		});
		new LoadSysNotificationTask(this).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sys_notification_activity_actions, menu);
		clearMenuItem = menu.findItem(R.id.action_clear);
		// The adapter stays null until the first load result arrives. Until then the item keeps
		// its inflated state, and setSysNotifications updates it later.
		if (notificationAdapter != null) {
			updateClearMenuItemState(!notificationAdapter.isEmpty());
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.action_clear:
			clearSysNotifications();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}

	@Override
	public void onBackPressed() {
		// When activityService reports this as the last live activity, opens the navigation screen
		// on the chat tab so that Back does not leave the app with nothing behind it.
		if (activityService.isLastAlive()) {
			NavigationActivity.startFrom(this, NavigationTab.NavigationTabType.CHAT.name());
		}
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// Works only when a list was ever loaded.
		if (notificationAdapter != null) {
			List<MobileSysNotification> list = notificationAdapter.getSysNotifications();
			MobileSysNotification lastSysNotification = null;
			if(list.size()>0){
				MobileSysNotification firstSysNotification = list.get(0);
				MobileSysNotification lastListedSysNotification = list.get(list.size() - 1);
				
				// The list may be ordered either way, so the ends are compared by creation time.
				// For example, first at 5000 ms and last at 3000 ms gives 2000 > 0, so first is
				// picked. Equal times pick the last element.
				boolean isFirstNewer = firstSysNotification.getCreationTime().getTime() - lastListedSysNotification.getCreationTime().getTime()>0 ;
				if(isFirstNewer) lastSysNotification = firstSysNotification;
				else lastSysNotification = lastListedSysNotification;
			}
			// With an empty list, lastSysNotification stays null and is passed as null.
			ManagerCenter.getInstance().getChatManager().updateSysNotificationChatSession(lastSysNotification);
			ManagerCenter.getInstance().getChatManager().setSysNotificationChatSessionAllRead();
		}
		super.finish();
	}

	private void updateCache() {
		// Writes the adapter's current list to the same cache file the load task reads. It runs on
		// its own thread so file I/O stays off the UI thread; a failure is only logged.
		new Thread() {
			@Override
			public void run() {
				try {
					fileHelper.writePrivate(
							SysNotificationActivity.LoadSysNotificationTask.CACHE_FILENAME_SYS_NOTIFICATIONS,
							notificationAdapter.getSysNotifications());
				} catch (IOException e) {
					logger.error("Fail to save system notifications", e);
				}
			}
		}.start();
	}

	/**
	 * update Clear MenuItem state as enabled.
	 * 
	 * @param enabled
	 */
	private void updateClearMenuItemState(boolean enabled) {
		// Does nothing when the menu has not been created yet, so it is safe to call from load and
		// clear callbacks at any time.
		if (clearMenuItem != null) {
			clearMenuItem.setEnabled(enabled);
			clearMenuItem.setIcon(enabled ? R.drawable.ic_action_clean_normal : R.drawable.ic_action_clean_disabled);
		}
	}

	private void setSysNotifications(List<MobileSysNotification> sysNotifications) {
		// The first call wires the adapter and the empty view into the list. Later calls only
		// replace the data.
		if (notificationAdapter == null) {
			notificationAdapter = new SysNotificationAdapter(this);
			notificationListView.setEmptyView(emptyView);
			notificationListView.setAdapter(notificationAdapter);
		}
		notificationAdapter.setSysNotifications(sysNotifications);
		// The Clear action is enabled only when there is something to clear.
		updateClearMenuItemState(!sysNotifications.isEmpty());
	}

	private void clearSysNotifications() {
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(
				this, 
				getResources().getDisplayMetrics(), 
				eventManager);
		alertDialogBuilder.setMessage(R.string.sys_notification_clear_dialog_message);
		alertDialogBuilder.setNegativeButton(R.string.cancel, null);
		// The server clear is sent only after the user confirms. Cancel passes no listener.
		alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (clearSysNotificationsTask == null) {
					clearSysNotificationsTask = new ClearSysNotificationsTask(SysNotificationActivity.this);
				}
				clearSysNotificationsTask.execute();
			}
		});
		alertDialogBuilder.show();
	}

	private class LoadSysNotificationTask extends ProgressAsyncTask {
		/**
		 * Private cache file name shared by the load task and updateCache.
		 */
		private static final String CACHE_FILENAME_SYS_NOTIFICATIONS = "sys_notifications";
		/**
		 * Type token that lets the cache reader and the response parser produce a typed list of
		 * notifications.
		 */
		private TypeReference<List<MobileSysNotification>> typeRef = new TypeReference<List<MobileSysNotification>>() {
		};
		@Inject
		private FileHelper fileHelper;
		@Inject
		private NetworkHelper networkHelper;

		protected LoadSysNotificationTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			List<MobileSysNotification> cachedSysNotifications = null;
			try {
				// A cache read failure is logged and treated like an empty cache, so the server is
				// asked instead.
				cachedSysNotifications = fileHelper.readPrivate(CACHE_FILENAME_SYS_NOTIFICATIONS,
						typeRef);
			} catch (Exception e) {
				logger.warn("sys_notifications cache file is broken!", e);
			}
			JsonNode responseData = null;
			if (cachedSysNotifications == null || cachedSysNotifications.isEmpty()) {
				responseData = getNew();
			} else {
				final List<MobileSysNotification> finalSysNotifications = cachedSysNotifications;
				// call() runs off the UI thread, so the cached list is handed to the adapter
				// through runOnUiThread before the network request starts.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setSysNotifications(finalSysNotifications);
					}
				});
				if (networkHelper.isConnected()) {
					responseData = getNew();
				}
			}
			// Returns null when cached data was shown while offline. onDataReceived then skips
			// null, and the cached list stays on screen.
			return responseData;
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			if (data != null) {
				List<MobileSysNotification> sysNotifications = httpHelper.parse(data, typeRef, "sysNotifications");
				// An empty server result does not overwrite the cache but still replaces the list
				// on screen.
				if (!sysNotifications.isEmpty()) {
					fileHelper.writePrivate(CACHE_FILENAME_SYS_NOTIFICATIONS,
							sysNotifications);
				}
				setSysNotifications(sysNotifications);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_load_sys_notification_failed, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			contextToast.show(R.string.toast_load_sys_notification_failed, Toast.LENGTH_SHORT);
		}

		private JsonNode getNew() throws Exception {
			Map<String, Object> params = new HashMap<String, Object>();
			// The asRead parameter is sent as true with every fetch.
			params.put("asRead", true);
			JsonNode responseData = httpHelper.get("sys_notifications", params);
			List<MobileSysNotification> sysNotifications = httpHelper.parse(getResponseData(responseData), typeRef,
					"sysNotifications");
			// Writes the freshly parsed non-empty list to the cache from the background thread.
			if (!sysNotifications.isEmpty()) {
				fileHelper.writePrivate(CACHE_FILENAME_SYS_NOTIFICATIONS,
						sysNotifications);
			}
			return responseData;
		}
	}

	private class ClearSysNotificationsTask extends ProgressAsyncTask {

		protected ClearSysNotificationsTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			return httpHelper.post("sys_notification/clear", Collections.<String, Object> emptyMap());
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			// Runs only after the server accepted the clear. It disables Clear, empties the
			// adapter, marks the chat session read and saves the adapter's list to the cache.
			updateClearMenuItemState(false);
			notificationAdapter.clearSysNotifications();
			ManagerCenter.getInstance().getChatManager().setSysNotificationChatSessionAllRead();
			updateCache();
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_clear_sys_notification_failed, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			// Shows the server's message when one is given; otherwise uses the base class's
			// handling.
			if(msg!=null)
				contextToast.show(msg, Toast.LENGTH_SHORT);
			else
				super.onClientError(status, code, msg);
		}
	}

	public static void startFrom(Context context) {
			Intent intent = new Intent(context, SysNotificationActivity.class);
		// CLEAR_TOP makes an existing instance in the task come to the front, and the activities
		// above it are removed instead of a second copy being stacked.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
	}
}
