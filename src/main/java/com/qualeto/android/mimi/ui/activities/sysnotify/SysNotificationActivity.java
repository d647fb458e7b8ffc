/*
 * Shows the system notification list from a shared cache, refreshes it from the server and lets
 * the user clear it. onCreate resets the local unread count, subscribes to the notification cache,
 * draws what the cache already holds, and then starts a load task whose result replaces the cache
 * contents. The list is redrawn by the cache observer and not by the tasks, so any cache change
 * reaches the screen the same way. The clear action goes through a confirmation dialog and a POST
 * task that empties the cache on success.
 */
package com.qualeto.android.mimi.ui.activities.sysnotify;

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

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.network.domain.SysNotificationsResp;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SysNotificationActivity extends BaseMimiActivity {
    private static final Logger logger = LoggerFactory.getLogger(SysNotificationActivity.class);

    private ListView listView;
    private SysNotificationAdapter adapter;
    private TextView emptyView;
    private MenuItem clearMenuItem;

    private ClearSysNotificationTask clearTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_notification);
        findViews();
        AppUtils.disableOverScroll(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The notification is read from the keyed tag that SysNotificationAdapter.getView
                // sets on each row, not looked up by position.
                SysNotification notification = (SysNotification) view.getTag(R.id.sys_notification_tag);
                // Only rows with non-empty content open the detail screen.
                if (StringUtils.isNotEmpty(notification.getContent())) {
                    SysNotificationDetailActivity.start(SysNotificationActivity.this, notification.getId());
                }
            }
        });
        // Opening the screen zeroes the unread count of the system session locally. The load
        // request also sends asRead so the server can do the same.
        appContainer.getSessionCache().setUnreadCount("local_session_id_sys", 0L);
        // The observer is registered before the first draw and before the load task starts, so the
        // later replaceNotifications call is seen here.
        appContainer.getSysNotificationCache().addObserver(notificationListener);
        showNotifications(appContainer.getSysNotificationCache().getNotifications());
        new LoadSysNotificationTask(this).execute();
    }

    /**
     * Every change event re-reads the whole cached list; the event itself is not inspected.
     */
    private ObservableCache.Observer2 notificationListener = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent changeEvent) {
            showNotifications(appContainer.getSysNotificationCache().getNotifications());
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering stops the cache from holding this destroyed activity and redrawing its
        // views.
        if (notificationListener != null)
            appContainer.getSysNotificationCache().removeObserver(notificationListener);
        super.onDestroy();
    }

    private void findViews() {
        listView = (ListView) findViewById(R.id.notification_list);
        emptyView = (TextView) findViewById(R.id.empty);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sys_notification_activity_actions, menu);
        clearMenuItem = menu.findItem(R.id.action_clear);
        // The menu can be built before or after the first showNotifications call. This branch and
        // the null check in setClearMenuEnabled cover both orders.
        if(adapter != null) {
            setClearMenuEnabled(!adapter.isEmpty());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch(item.getItemId()) {
            case R.id.action_clear:
                showClearDialog();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void navigateToFeed() {
        NavigationActivity.startWithTab(this, MainTabItem.MainNaviTab.CHAT.name());
    }

    /**
     * Does nothing until the menu exists, and swaps the icon so the disabled state is visible.
     */
    private void setClearMenuEnabled(boolean enabled) {
        if (clearMenuItem != null) {
            clearMenuItem.setEnabled(enabled);
            clearMenuItem.setIcon(enabled ? R.drawable.ic_action_clean_normal : R.drawable.ic_action_clean_disabled);
        }
    }

    /**
     * The adapter and empty view are attached on the first call only, so later calls just swap the
     * data. The list must not be null, because isEmpty is called on it.
     */
    private void showNotifications(List<SysNotification> notifications) {
        if (adapter == null) {
            adapter = new SysNotificationAdapter(this);
            listView.setEmptyView(emptyView);
            listView.setAdapter(adapter);
        }
        adapter.setNotifications(notifications);
        setClearMenuEnabled(!notifications.isEmpty());
    }

    private void showClearDialog() {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(), eventBus);
        builder.setMessage(R.string.sys_notification_clear_dialog_message);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The task object is created once and reused by every later confirmation.
                if (clearTask == null) {
                    clearTask = new ClearSysNotificationTask(SysNotificationActivity.this);
                }
                clearTask.execute();
            }
        });
        builder.show();
    }

    /**
     * Posts an empty form to the clear endpoint. On success it disables the clear item and empties
     * the cache, and the cache observer then empties the list.
     */
    private class ClearSysNotificationTask extends ActivityTask {

        @Override
        public Object call() {
            return requestClear();
        }

        protected ClearSysNotificationTask(Activity activity) {
            super(activity);
        }

        public JsonNode requestClear() {
            return httpHelper.postForm("sys_notification/clear", Collections.<String, Object> emptyMap());
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            setClearMenuEnabled(false);
            appContainer.getSysNotificationCache().clearNotifications();
        }

        @Override
        protected void onFailure(Exception e) {
            toastHelper.showResText(R.string.toast_clear_sys_notification_failed, Toast.LENGTH_SHORT);
        }

        /**
         * A server message with text is shown as a toast as is; without text the base class
         * handles it.
         */
        @Override
        protected void onServerMessage(int statusCode, int errorCode, String errMsg) {
            if (errMsg != null) {
                toastHelper.showText(errMsg, Toast.LENGTH_SHORT);
            } else {
                super.onServerMessage(statusCode, errorCode, null);
            }
        }
    }

    /**
     * Fetches the list with asRead set, maps it to SysNotificationsResp, converts the entries and
     * replaces the cache. A null payload leaves the cache as it was.
     */
    private class LoadSysNotificationTask extends ApiRequestTask {
        @Override
        public Object call() {
            return requestNotifications();
        }

        protected LoadSysNotificationTask(Activity activity) {
            super(activity);
        }

        public JsonNode requestNotifications() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("asRead", true);
            return httpHelper.getJson("sys_notifications", params);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            if (payload != null) {
                // The JSON tree is written back to a string and parsed again by the app's mapper
                // into the response type.
                SysNotificationsResp resp = AppModels.getInstance().getJsonMapper().fromJson(payload.toString(), SysNotificationsResp.class);
                appContainer.getSysNotificationCache().replaceNotifications(SysNotification.parseMobileSysNotifications(resp.getSysNotifications()));
            }
        }
    }

    public static void start(Context ctx) {
        Intent intent = new Intent(ctx, SysNotificationActivity.class);
        // CLEAR_TOP reuses an instance already in the task and closes the activities above it, so
        // no second list screen is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
    }
}
