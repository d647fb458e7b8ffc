/*
 * Lists the chat sessions flagged as nearby knocks and lets the user open, delete or mark all of
 * them read. onCreate wires the adapter, empty view and long-press delete dialog, loads the list
 * and registers an observer on the chat message manager; onDestroy unregisters it. reloadSessions
 * is the one refresh path: it refills the adapter from the session cache and updates the "read
 * all" menu item. It runs on create, after a delete, after mark-all-read succeeds and whenever the
 * observer reports a refresh. Mark-all-read first posts to the server and clears local unread
 * counts only after a payload comes back.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.DeleteChatTask;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.controller.activity.NearbyInfoSettingActivity;
import com.qualeto.android.controller.activity.NearbyUserListActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.KnockChatAdapter;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

public class KnockChatListActivity extends BaseMimiActivity {

    private MenuItem readAllItem;
    private ListView listView;
    private KnockChatAdapter adapter;
    private ChatMessageManager chatMessageManager;
	
	public static void start(Context context) {
		context.startActivity(new Intent(context, KnockChatListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knock_chat_list);
        listView = (ListView) findViewById(R.id.list);
        chatMessageManager = HandlerRegistry.getInstance().getChatMessageManager();
        adapter = new KnockChatAdapter(this);
        // A ViewStub inflates only once and leaves the layout, so this lookup works just this one
        // time per create.
        TextView emptyTextView = (TextView) ((ViewStub)findViewById(android.R.id.empty)).inflate();
        emptyTextView.setText(R.string.hint_empty_list_knock);
        listView.setEmptyView(emptyTextView);
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The session comes from the row's tag, not from the position, so the adapter must
                // tag each row with chat_preview_tag.
                final ChatSession session = (ChatSession) view.getTag(R.id.chat_preview_tag);
                ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(KnockChatListActivity.this, displayMetrics, eventBus);
                builder.setTitle(R.string.dialog_title_chat);
                builder.setItems(new String[]{getString(R.string.delete_chat)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The dialog has a single item, so index 0 is delete and any other index
                        // does nothing.
                        switch (which){
                            case 0: {
                                new DeleteChatTask(KnockChatListActivity.this, new DeleteChatTask.Listener() {
                                    @Override
                                    public void onChatDeleted(String sessionId) {
                                        // After the server confirms, the session is dropped from
                                        // the cache first so the reload no longer finds it.
                                        appContainer.getSessionCache().removeSession(sessionId);
                                        reloadSessions();
                                    }
                                }).deleteChat(session.getSessionId());
                            }
                        }
                    }
                });
                builder.show();
                // Returning true consumes the long press.
                return true;
            }
        });
        reloadSessions();
        // The observer is added after the first load and stays registered until onDestroy.
        chatMessageManager.addObserver(chatObserver);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 only redraws the rows from the sessions already held; it does not reload
        // from the cache.
        if(requestCode==9){
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nearby_chat_list_activity_actions, menu);
        readAllItem = menu.findItem(R.id.action_read_all);
        updateReadAllItem();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void exitActivity() {
        onBackPressed();
    }

    /**
     * Each title is built on first use and reused afterwards, so at most two highlighted strings
     * are ever made.
     */
    private SpannableString enabledTitle, disabledTitle;
    private SpannableString buildReadAllTitle(boolean enabled){
        SpannableString title;
        if(enabled){
            if(enabledTitle==null){
                enabledTitle = (SpannableString) AppUtils.highlightText(getString(R.string.action_read_all), getResources().getColor(R.color.action_bar_action_enabled_text));
            }
            title = enabledTitle;
        } else {
            if(disabledTitle==null){
                disabledTitle = (SpannableString) AppUtils.highlightText(getString(R.string.action_read_all), getResources().getColor(R.color.action_bar_action_disabled_text));
            }
            title = disabledTitle;
        }
        return title;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if(item.getItemId()==R.id.action_read_all){
            new MarkAllReadTask(this).execute();
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    private void updateReadAllItem() {
        // Before the menu exists, for example during the reload in onCreate, this asks for the
        // menu to be rebuilt, and onCreateOptionsMenu calls back here with the item set.
        if(readAllItem==null){
            invalidateOptionsMenu();
        } else {
            // The item is enabled whenever the list holds any session, even if all are already
            // read; 3 read sessions still enable it, 0 sessions disable it.
            boolean found = adapter.getCount()!=0;
            readAllItem.setTitle(buildReadAllTitle(found));
            readAllItem.setEnabled(found);
        }
    }

    public void clickOnChat(View view){
        ChatSession session = (ChatSession)view.getTag(R.id.chat_preview_tag);
        // Only sessions carrying the NEARBY_KNOCK flag open a chat; a tap on any other session
        // does nothing.
        if(AppUtils.hasFlag(session.getPageFlag(), ChatSession.PageFlags.NEARBY_KNOCK)){
            SingleChatBase chat = (SingleChatBase) appContainer.getChatBaseCache().getBase(session.getSessionId());
            // The last argument is true when the session has at least one unread message.
            SingleChatActivity.start(this, chat, session.getUnreadCount()!=0);
        }
    }

    public void clickOnNearby(View view){
        // Without a gender set, the user goes to the older info-setting screen first, which opens the list.
        if (RoboGuice.getInjector(getApplication()).getInstance(com.qualeto.android.model.service.UserService.class).getUserSettings().isGenderSetted()) {
            NearbyUserListActivity.startFrom(this);
        } else {
            NearbyInfoSettingActivity.startFrom(this);
        }
    }

    private void reloadSessions() {
        adapter.setSessions(appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.NEARBY_KNOCK));
        updateReadAllItem();
    }

    /**
     * Posts allRead=true as a form to nearby/knock; a payload clears the local knock unread counts
     * and reloads, an error only shows a toast and leaves the cache as it was.
     */
    private class MarkAllReadTask extends ActivityTask {
        @Override
        public Object call() {
            return requestAllRead();
        }

        protected MarkAllReadTask(Activity activity) {
            super(activity);
        }

        public JsonNode requestAllRead() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("allRead", true);
            return httpHelper.postForm("nearby/knock", params);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // Cleared only after the server answer, so a failed post keeps the unread counts
            // shown.
            appContainer.getSessionCache().clearKnockUnread();
            reloadSessions();
        }

        @Override
        protected void onError(Exception e) {
            ToastHelper.showResText(context, R.string.toast_operation_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Every refresh from the chat message manager rebuilds the list from the session cache.
     */
    private ChatResultObserver chatObserver = new ChatResultObserver() {
        @Override
        protected void onRefresh() {
            reloadSessions();
        }
    };

    @Override
    protected void onDestroy() {
        // Removes the observer added in onCreate so the manager no longer calls reloadSessions for
        // this screen.
        chatMessageManager.deleteObserver(chatObserver);
        super.onDestroy();
    }
}
