/*
 * Shows the join-group application sessions as a list and lets the user approve pending ones, open
 * one, clear them all, or switch application notifications on and off. onCreate fills
 * GroupApplicationAdapter from the sessions that carry the GROUP_APPLICATION page flag. It then
 * registers chatListener so that later cache changes refill the adapter, and asks
 * ChatMessageManager for fresh previews. Three lazily built tasks share the
 * notifyGroupChatApplication flag and the menu item: LoadSettingsTask reads the flag,
 * ToggleNotifySettingTask posts its inverse, and ClearApplicationsTask deletes the applications
 * and empties the cache. updateToggleTitle runs after each of these and after menu creation,
 * because either the menu or the settings response may arrive first.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.android.mimi.network.domain.NotifyGroupApplicationSettingResp;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.GroupApplicationAdapter;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * UI: 回话列表-加群申请
 */

public class GroupApplicationChatListActivity extends BaseMimiActivity {


    /**
     * Created on the first approve click and reused for every later one.
     */
    private GroupApplicationChatActivity.ApprovalRequest approvalTask;

    private ChatMessageManager chatManager;
    private ListView listView;

    private ToggleNotifySettingTask toggleSettingTask;
    private LoadSettingsTask loadSettingsTask;
    private GroupApplicationAdapter adapter;
    // Refresh the list whenever the group application sessions change
    private ObservableCache.Observer2 chatListener = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent event) {
            adapter.setSessions(appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.GROUP_APPLICATION));
        }
    };
    /**
     * Stays false until LoadSettingsTask returns, so the toggle title reads "open" before the
     * settings arrive.
     */
    private boolean notifyGroupChatApplication;
    /**
     * Set in onCreateOptionsMenu; updateToggleTitle writes its title.
     */
    private MenuItem toggleMenuItem;
    private ClearApplicationsTask clearTask;


    public static void start(Context context) {
        context.startActivity(new Intent(context, GroupApplicationChatListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_application_chat_list);
        chatManager = HandlerRegistry.getInstance().getChatMessageManager();
        listView = (ListView) findViewById(R.id.list);

        TextView empty = (TextView) ((ViewStub) findViewById(android.R.id.empty)).inflate();
        empty.setText(R.string.hint_empty_list_group_application);
        listView.setEmptyView(empty);

        adapter = new GroupApplicationAdapter(this, appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.GROUP_APPLICATION));
        adapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status view carries its session as the plain tag, while the other row views
                // use the chat_preview_tag key. The two branches therefore read the tag
                // differently.
                if(v.getId() == R.id.application_status) {
                    final ChatSession session = (ChatSession)v.getTag();
                    final GroupApplicationChat application = (GroupApplicationChat) appContainer.getChatBaseCache().getBase(session.getSessionId());
                    // Only a group owner can approve, and only while the application is still
                    // PROCESSING. A click in any other state does nothing.
                    if(application.isGroupOwner() && application.getApplicationStatus() == AppConfigModule.GroupChatApplicationStatus.PROCESSING) {
                        if (approvalTask == null) {
                            approvalTask = new GroupApplicationChatActivity.ApprovalRequest(GroupApplicationChatListActivity.this);
                        }
                        approvalTask.submit(application.getChatId(), true, new GroupApplicationChatActivity.ApprovalRequest.ApprovalCallback() {
                            @Override
                            public void onSuccess() {
                                // Marks the local object APPROVED so the row redraws at once. New
                                // messages for the chat are then fetched so the conversation
                                // reflects the approval.
                                application.setApplicationStatus(AppConfigModule.GroupChatApplicationStatus.APPROVED);
                                adapter.notifyDataSetChanged();
                                chatManager.loadNewMessages(application.getChatId(), false, null);
                            }

                            @Override
                            public void onError(int statusCode, int errorCode, String errorMsg) {
                                // Only these two error codes open a dialog. Any other failure
                                // passes with no message to the user.
                                if(errorCode == MobileErrorCode.GROUP_APPLICATION_GROUP_FULL.getCode()) {
                                    showGroupFullDialog(application);
                                } else if(errorCode == MobileErrorCode.GROUP_CHAT_JOIN_EXCEEDED.getCode()){
                                    showJoinExceededDialog(application);
                                }
                            }
                        });
                    }
                } else {
                    ChatSession session = (ChatSession)v.getTag(R.id.chat_preview_tag);
                    GroupApplicationChat chat = (GroupApplicationChat) appContainer.getChatBaseCache().getBase(session.getSessionId());
                    // The owner flag is passed on so the detail screen can open in the owner's or
                    // the applicant's mode.
                    GroupApplicationChatActivity.startApplication(GroupApplicationChatListActivity.this, chat, chat.isGroupOwner());
                }
            }
        });
        listView.setAdapter(adapter);
        // Fetches the notification setting early so the toggle title is correct once the menu
        // exists.
        getLoadSettingsTask().execute();
        // Registered after the adapter is built, so chatListener never sees a null adapter.
        // Session changes caused by the preview load that follows then refresh the list.
        appContainer.getSessionCache().addObserver(chatListener);
        chatManager.loadGroupApplicationPreviews();
    }

    private void showGroupFullDialog(GroupApplicationChat chat){
        ThemedAlertDialogBuilder b = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        b.setMessage(R.string.dialog_message_group_application_full);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.dialog_button_group_chat_members_management, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens member management for the group the application targets, where the owner
                // can make room.
                GroupChatMemberManagerActivity.start(GroupApplicationChatListActivity.this, chat.getGroupChatId());
            }
        });
        b.show();
    }

    private void showJoinExceededDialog(GroupApplicationChat chat){
        ThemedAlertDialogBuilder b = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        b.setMessage(R.string.dialog_message_group_application_join_exceeded);
        b.setGravity(Gravity.CENTER_HORIZONTAL);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.dialog_button_group_chat_join_exceeded_remind, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Builds a text message in this application chat, addressed to its converser,
                // carrying the "join exceeded" reminder text. It then fills a send-parameter map
                // keyed by chatId with that message.
                ChatMessage message = chatManager.createTextMessage(chat.getChatId(), chat.getConverser(),
                        getResources().getString(R.string.text_message_group_application_join_exceeded));
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("chatId", chat.getChatId());
                chatManager.fillSendParams(params, message);
            }
        });
        b.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.validation_more_menu, menu);
        // Kept in a field so the settings tasks can retitle the item later. It stays null until
        // the menu is inflated, which is why updateToggleTitle checks for null.
        toggleMenuItem = menu.findItem(R.id.action_toggle);
        // The title is set at once from the current flag. LoadSettingsTask calls updateToggleTitle
        // again when it returns.
        updateToggleTitle();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.action_clear:
                showClearDialog();
                handled = true;
                break;
            case R.id.action_toggle:
                getToggleSettingTask().execute();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows from the session objects the adapter already holds, so status changes
        // made to those objects elsewhere appear on return.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addObserver in onCreate, so the session cache stops calling into this
        // activity's adapter once it is destroyed.
        appContainer.getSessionCache().removeObserver(chatListener);
        super.onDestroy();
    }

    private void updateToggleTitle() {
        // Either order is possible: settings may return before the menu is created, or the menu
        // may appear first. The null check skips the update until the item exists, and
        // onCreateOptionsMenu applies the stored flag afterwards.
        if (toggleMenuItem != null) {
            toggleMenuItem.setTitle(notifyGroupChatApplication ? R.string.menu_close_group_application : R.string.menu_open_group_application);
        }
    }

    private void showClearDialog() {
        ThemedAlertDialogBuilder b = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        b.setMessage(R.string.dialog_message_clear_group_application);
        b.setGravity(Gravity.CENTER);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passing null leaves chatId out of the form, so the delete request carries no
                // chatId.
                getClearTask().execute(null);
            }
        });
        b.show();
    }

    /**
     * Lazily builds one LoadSettingsTask and returns the same instance on every call.
     */
    private LoadSettingsTask getLoadSettingsTask() {
        if (loadSettingsTask == null) {
            loadSettingsTask = new LoadSettingsTask(this);
        }
        return loadSettingsTask;
    }

    private class LoadSettingsTask extends ApiRequestTask {
        protected LoadSettingsTask(Context context) {
            super(context);
        }

        @Override
        public Object call() {
            return fetchSettings();
        }

        public JsonNode fetchSettings() {
            return api.getJson("settings", Collections.<String, Object>emptyMap());
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // Parses payload, the "data" of the response returned by call(), rather than the extras argument.
            NotifyGroupApplicationSettingResp settingsResp = appModel.getJsonMapper().fromJson(payload.toString(), NotifyGroupApplicationSettingResp.class);
            // Only the notifyGroupChatApplication field of the parsed response is used here.
            notifyGroupChatApplication = settingsResp.isNotifyGroupChatApplication();
            updateToggleTitle();
        }
    }

    /**
     * Lazily builds one ToggleNotifySettingTask and returns the same instance on every call.
     */
    private ToggleNotifySettingTask getToggleSettingTask() {
        if (toggleSettingTask == null) {
            toggleSettingTask = new ToggleNotifySettingTask(this);
        }
        return toggleSettingTask;
    }

    private class ToggleNotifySettingTask extends ApiRequestTask {
        protected ToggleNotifySettingTask(Context context) {
            super(context);
        }

        @Override
        public Object call() {
            return buildToggleRequest();
        }

        public JsonNode buildToggleRequest() {
            Map<String, Object> params = new HashMap<String, Object>();
            // Sends the inverse of the current flag. The local flag is left untouched until the
            // server answers, so a failed request changes nothing.
            params.put("notifyGroupChatApplication", !notifyGroupChatApplication);
            return api.postForm("settings", params);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // Flips the local flag only after success, matching the value sent in
            // buildToggleRequest. For example, false is sent as true, and here false becomes true.
            notifyGroupChatApplication = !notifyGroupChatApplication;
            updateToggleTitle();
        }

        @Override
        protected void onError(Exception e) {
            // The flag still holds the value from before the attempt. If it is true, the user
            // tried to close notifications, so the "close failed" message is shown.
            toast.showResText(notifyGroupChatApplication ? R.string.toast_close_group_application_failed : R.string.toast_open_group_application_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Lazily builds one ClearApplicationsTask and returns the same instance on every call.
     */
    private ClearApplicationsTask getClearTask() {
        if (clearTask == null) {
            clearTask = new ClearApplicationsTask(GroupApplicationChatListActivity.this);
        }
        return clearTask;
    }

    private class ClearApplicationsTask extends ActivityTask {
        /**
         * Set by execute(String) just before the request runs. When null, the delete form is
         * posted without a chatId.
         */
        private String chatId;

        protected ClearApplicationsTask(Activity activity) {
            super(activity);
        }

        @Override
        public Object call() {
            return deleteApplicationRequest();
        }

        public JsonNode deleteApplicationRequest() {
            Map<String, Object> params = new HashMap<String, Object>();
            if(null != chatId) {
                params.put("chatId", chatId);
            }
            return api.postForm("chat/group/application/delete", params);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // Empties the list immediately. It also removes the aggregate session stored under the
            // fixed local id and strips the GROUP_APPLICATION flag from the remaining sessions in
            // the cache.
            adapter.clear();
            appModel.getSessionCache().removeSession("local_session_id_group_application");
            appModel.getSessionCache().clearPageFlag(ChatSession.PageFlags.GROUP_APPLICATION);
        }

        @Override
        protected void onError(Exception e) {
            toast.showResText(R.string.toast_clear_group_application_failed, Toast.LENGTH_SHORT);
        }

        /**
         * Stores chatId first, because deleteApplicationRequest reads the field when the task's
         * call() runs.
         */
        public void execute(String chatId){
            this.chatId = chatId;
            execute();
        }
    }

}
