/*
 * Loads the user's group chats in one request and shows them in two sections, owned and joined, in
 * a PinnedHeaderListView whose headers do not pin. onCreate fixes the list type to OWNER, which
 * sets the title, empty hint and request path. It then registers a broadcast handler for chat
 * updates and starts LoadGroupChatsTask. The adapter, with its footer, and the empty view are
 * created only on first use. Changes to a chat coming back from GroupChatActivity update its row
 * and are passed on to this screen's caller.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.NavigationTab;
import com.qualeto.android.controller.adapter.GroupChatListAdapter;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.controller.task.SyncQuotaTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatListType;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.util.BroadcastManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;

import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class OwnerGroupChatListActivity extends TrackedRoboActivity {
    @InjectView(R.id.list_view)
    private PinnedHeaderListView listView;
    @Inject
    private DisplayMetrics displayMetrics;

    private GroupChatListAdapter adapter;

    private LoadGroupChatsTask loadGroupChatsTask;

    private LinearLayout emptyView;

    /**
     * Set to OWNER in onCreate. It supplies the title, the empty hint and the path the task loads
     * from.
     */
    private GroupChatListType groupChatListType;

    private BroadcastManager broadcastManager;

    /**
     * Started for a result, so the caller can receive the chat set at the end of onActivityResult.
     */
    public static void startFrom(Activity fromActivity) {
        fromActivity.startActivityForResult(new Intent(fromActivity, OwnerGroupChatListActivity.class), Constants.RequestCode.GROUP_CHAT_LIST_ACTIVITY);
    }

    public void clickOnAddGroupChat(View view) {
        // The group quota is synced first; the create screen opens only after that succeeds, and
        // it receives the quota.
        new SyncQuotaTask(this).execute(false, new SyncQuotaTask.Callback() {
            @Override
            public void onSuccess(int quota) {
                CreateGroupChatActivity.startFrom(OwnerGroupChatListActivity.this, quota);
            }
        });
    }

    public void clickOnGroup(View view) {
        MobileGroupChat groupChat = (MobileGroupChat) view.getTag(R.id.group_chat_tag);
        GroupChatActivity.startFrom(this, groupChat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before setContentView. It enables the spinner that
        // LoadGroupChatsTask turns on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_group_chat_list);

        groupChatListType = GroupChatListType.OWNER;

        setTitle(groupChatListType.activityTitleResId());

        listView.setPinHeaders(false);
        broadcastManager = new BroadcastManager(this);
        // A broadcast for a DISMISSED or QUITED chat removes its row; any other status updates the
        // row in place.
        broadcastManager.add(new BroadcastManager.BroadcastAction() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MobileGroupChat groupChat = (MobileGroupChat) intent.getExtras().get("chat");
                boolean needRemove = MobileGroupMemberStatus.DISMISSED.equals(groupChat.getStatus()) ||
                        MobileGroupMemberStatus.QUITED.equals(groupChat.getStatus());
                if (needRemove) {
                    getAdapter().remove(groupChat);
                } else {
                    getAdapter().update(groupChat);
                }
            }
        }, Constants.Actions.UPDATE_GROUP_CHAT_ACTION);

        getLoadGroupChatsTask().execute();
    }

    private GroupChatListAdapter getAdapter() {
        if (adapter == null) {
            // On the first call the footer is added and then the adapter is set; later calls
            // return the same adapter.
            listView.addFooterView(getLayoutInflater().inflate(R.layout.discover_list_header, null));
            adapter = new GroupChatListAdapter(this, displayMetrics);
            listView.setAdapter(adapter);
        }
        return adapter;
    }

    @Override
    protected void onHomePressed() {
        // Runs the back logic first, which may open navigation, and then the superclass handling.
        onBackPressed();
        super.onHomePressed();
    }

    @Override
    public void onBackPressed() {
        // When this is the last live activity, the navigation screen is opened on its CHAT tab
        // before this one finishes.
        if (activityService.isLastAlive()) {
            NavigationActivity.startFrom(this, NavigationTab.NavigationTabType.CHAT.name());
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 20 reloads the whole list with the same task instance.
            if (requestCode == 20) {
                getLoadGroupChatsTask().execute();
            } else if (requestCode == Constants.RequestCode.GROUP_CHAT_ACTIVITY) {
                MobileGroupChat groupChat = (MobileGroupChat) data.getExtras().get("chat");
                getAdapter().update(groupChat);
                // Forwards the updated chat as this activity's own result.
                setResult(Activity.RESULT_OK, new Intent().putExtra("chat", groupChat));
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (broadcastManager != null) {
            broadcastManager.unregister();
        }
        super.onDestroy();
    }

    private View getEmptyView() {
        if (emptyView == null) {
            // The stub is inflated on the first call only, and its hint comes from the list type.
            ViewStub viewStub = (ViewStub) findViewById(R.id.empty_stub);
            emptyView = (LinearLayout) viewStub.inflate().findViewById(R.id.empty);
            TextView hint = (TextView) emptyView.findViewById(R.id.empty_hint);
            hint.setText(groupChatListType.emptyHintResId());
        }
        return emptyView;
    }

    private LoadGroupChatsTask getLoadGroupChatsTask() {
        if (loadGroupChatsTask == null) {
            // One task instance is kept and executed again for every reload.
            loadGroupChatsTask = new LoadGroupChatsTask(this);
        }
        return loadGroupChatsTask;
    }

    private class LoadGroupChatsTask extends HttpAsyncTask {
        private TypeReference<List<MobileGroupChat>> typeRefGroupChat = new TypeReference<List<MobileGroupChat>>() {};

        private LoadGroupChatsTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            OwnerGroupChatListActivity.this.setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public JsonNode call() throws Exception {
            // A GET request to the type's path with no parameters.
            return httpHelper.get(groupChatListType.loadPath(), Collections.<String, Object>emptyMap());
        }

        @Override
        protected void onDataReceived(JsonNode root, JsonNode extras) throws Exception {
            SectionMap<String, MobileGroupChat> sections = new SectionMap<String, MobileGroupChat>();
            List<MobileGroupChat> owned = httpHelper.parse(root, typeRefGroupChat, "owned");
            List<MobileGroupChat> joined = httpHelper.parse(root, typeRefGroupChat, "joined");
            // The list counts as empty only when both parts are empty. Sections are added owned
            // first, then joined, so owned chats appear above joined ones.
            boolean isEmpty = owned.isEmpty() && joined.isEmpty();
            if (!owned.isEmpty()) {
                sections.add(getString(R.string.group_chat_list_owner), owned);
            }
            if (!joined.isEmpty()) {
                sections.add(getString(R.string.group_chat_list_joined), joined);
            }
            // When both parts are empty, the empty view is shown and the adapter is left as it
            // was. On a first empty load no adapter or footer is created at all.
            Utils.setVisibility(getEmptyView(), isEmpty ? View.VISIBLE : View.GONE);
            if (!isEmpty) {
                getAdapter().set(sections);
            }
        }

        @Override
        protected void onOwnException(Exception ex) throws RuntimeException {
            // A failed load shows a toast; onFinally still hides the spinner.
            contextToast.show(R.string.toast_load_group_chat_list_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            OwnerGroupChatListActivity.this.setProgressBarIndeterminateVisibility(false);
        }
    }
}
