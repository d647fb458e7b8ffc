/*
 * Shows a sectioned list with pinned headers for one kind of group chat, given in the launching
 * intent, and opens the right screen when a chat is tapped. onCreate reads the list type, attaches
 * the adapter and registers a broadcast handler that removes or updates single chats. It then runs
 * the load task. That task fetches from the type's load path, splits the response into titled
 * sections and either shows the empty view or hands the sections to the adapter. Results from
 * child screens either reload the whole list or update one chat and pass it back to this screen's
 * caller. The broadcast registration is undone in onDestroy.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roboguice.inject.InjectView;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class GroupChatListActivity extends TrackedRoboActivity {
    /**
     * Intent extra key for the GroupChatListType. startFrom writes it and onCreate reads it back,
     * so both must use this constant.
     */
    private static final String EXTRA_GROUP_CHAT_LIST_TYPE = "groupChatListType";

    @InjectView(R.id.list_view)
    private PinnedHeaderListView listView;
    @Inject
    private DisplayMetrics displayMetrics;

    /**
     * Set once in onCreate from the intent. It picks the title, the empty hint, the load path, the
     * screen opened on click, the removal rule for broadcasts and which sections are parsed.
     */
    private GroupChatListType groupChatListType;

    private GroupChatListAdapter adapter;

    /**
     * Stays null until getEmptyView first inflates the ViewStub, then holds the inflated view.
     */
    private LinearLayout emptyView;

    /**
     * Created on first use by getLoadGroupChatsTask, and the same instance is returned on later
     * calls.
     */
    private LoadGroupChatsTask loadGroupChatsTask;

    private BroadcastManager broadcastManager;

    /**
     * Started for result with GROUP_CHAT_LIST_ACTIVITY, so the caller can receive the chat that
     * onActivityResult puts into this screen's result.
     */
    public static void startFrom(Activity activity, GroupChatListType groupChatListType) {
        activity.startActivityForResult(new Intent(activity, GroupChatListActivity.class).putExtra(
                EXTRA_GROUP_CHAT_LIST_TYPE, groupChatListType), Constants.RequestCode.GROUP_CHAT_LIST_ACTIVITY);
    }

    /**
     * The quota is synced first, and CreateGroupChatActivity is opened only from the success
     * callback, so a failed sync opens nothing here.
     */
    public void clickOnAddGroupChat(View view) {
        new SyncQuotaTask(this).execute(false, new SyncQuotaTask.Callback() {
            @Override
            public void onSuccess(int quota) {
                CreateGroupChatActivity.startFrom(GroupChatListActivity.this, quota);
            }
        });
    }

    public void clickOnGroup(View view) {
        // Relies on the clicked row carrying its MobileGroupChat under group_chat_tag. With no tag
        // set, group is null and is passed on as null.
        MobileGroupChat group = (MobileGroupChat) view
                .getTag(R.id.group_chat_tag);
        // FRIEND lists open the guest info screen for the group; any other list type opens the
        // group chat itself.
        if (groupChatListType == GroupChatListType.FRIEND)
            GroupChatInfoGuestActivity.startFrom(this, group);
        else
            GroupChatActivity.startFrom(this, group);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws. This one
        // enables the title-bar spinner that the load task toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_group_chat_list);

        // Requires the extra written by startFrom. An intent with no extras fails here with a
        // NullPointerException.
        groupChatListType = (GroupChatListType) getIntent().getExtras().get(EXTRA_GROUP_CHAT_LIST_TYPE);
        setTitle(groupChatListType.activityTitleResId());

        adapter = new GroupChatListAdapter(this, displayMetrics);
        listView.setAdapter(adapter);

        broadcastManager = new BroadcastManager(this);
        // Handles UPDATE_GROUP_CHAT_ACTION broadcasts, which must carry the changed chat under the
        // "chat" extra.
        broadcastManager.add(new BroadcastManager.BroadcastAction() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MobileGroupChat groupChat = (MobileGroupChat) intent.getExtras().get("chat");
                boolean needRemove = false;
                // In OWNER lists, a chat whose status is DISMISSED or QUITED leaves the list. In
                // FRIEND lists, a chat that turns JOINED leaves it. For example, a FRIEND-list
                // chat now JOINED is removed, while one with any other status is updated in place.
                if (groupChatListType == GroupChatListType.OWNER) {
                    needRemove = (MobileGroupMemberStatus.DISMISSED.equals(groupChat
                            .getStatus()) || MobileGroupMemberStatus.QUITED
                                    .equals(groupChat.getStatus()));
                } else {
                    needRemove = MobileGroupMemberStatus.JOINED.equals(groupChat
                            .getStatus());
                }
                if (needRemove) {
                    adapter.remove(groupChat);
                } else {
                    adapter.update(groupChat);
                }
            }
        }, Constants.Actions.UPDATE_GROUP_CHAT_ACTION);

        // Runs the first load. The rows appear only when onDataReceived hands the sections to the
        // adapter.
        getLoadGroupChatsTask().execute();
    }

    @Override
    protected void onHomePressed() {
        // Runs the back logic first, so pressing home also reopens the chat tab when this is the
        // last live activity.
        onBackPressed();
        super.onHomePressed();
    }

    @Override
    public void onBackPressed() {
        // When no other activity is alive, the navigation screen is opened on the CHAT tab before
        // this one finishes.
        if (activityService.isLastAlive()) {
            NavigationActivity.startFrom(this, NavigationTab.NavigationTabType.CHAT.name());
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A successful result for request code 20 reloads the whole list through the shared
            // load task.
            if (requestCode == 20) {
                getLoadGroupChatsTask().execute();
            } else if (requestCode == Constants.RequestCode.GROUP_CHAT_ACTIVITY) {
                MobileGroupChat group = (MobileGroupChat) data.getExtras().get("chat");
                adapter.update(group);
                setResult(RESULT_OK, new Intent().putExtra("chat", group));
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The null check covers the case where onCreate failed before the manager was assigned.
        if (broadcastManager != null)
            broadcastManager.unregister();
        super.onDestroy();
    }

    private View getEmptyView() {
        if (emptyView == null) {
            // A ViewStub can inflate only once, and afterwards findViewById(R.id.empty_stub)
            // returns null. Caching the result in emptyView is what lets later loads reach the
            // view again.
            emptyView = (LinearLayout) ((ViewStub) findViewById(R.id.empty_stub)).inflate()
                    .findViewById(R.id.empty);
            ((TextView) emptyView.findViewById(R.id.empty_hint))
                    .setText(groupChatListType.emptyHintResId());
        }
        return emptyView;
    }

    private LoadGroupChatsTask getLoadGroupChatsTask() {
        if (loadGroupChatsTask == null) {
            loadGroupChatsTask = new LoadGroupChatsTask(this);
        }
        return loadGroupChatsTask;
    }

    private class LoadGroupChatsTask extends HttpAsyncTask {

        /**
         * The anonymous subclass keeps the generic type List<MobileGroupChat> at runtime, so
         * Jackson can turn each section's array into MobileGroupChat objects.
         */
        private TypeReference<List<MobileGroupChat>> typeRefGroupChat = new TypeReference<List<MobileGroupChat>>() {
        };

        private LoadGroupChatsTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExecute() throws Exception {
            // Shows the title-bar spinner that onCreate enabled. onFinally hides it again.
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        public JsonNode call() throws Exception {
            // Sends a GET to the path tied to the list type, with no parameters.
            return httpHelper.get(groupChatListType.loadPath(), Collections
                    .<String, Object> emptyMap());
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            // Stays false unless the parsed lists of the current type are all empty.
            boolean empty = false;
            SectionMap<String, MobileGroupChat> sectionMap = new SectionMap<String, MobileGroupChat>();

            List<MobileGroupChat> groups;
            switch (groupChatListType) {
                case OWNER:
                    // OWNER responses are read for "owned" and then "joined". An empty list gets
                    // no header. For example, owned=[] and joined=[a,b] gives one "joined" section
                    // with two rows and empty=false.
                    List<MobileGroupChat> owned = httpHelper.parse(data, typeRefGroupChat,
                            "owned");
                    List<MobileGroupChat> joined = httpHelper.parse(data, typeRefGroupChat,
                            "joined");
                    empty = owned.isEmpty() && joined.isEmpty();
                    if (!owned.isEmpty())
                        sectionMap.add(getString(R.string.group_chat_list_owner), owned);
                    if (!joined.isEmpty())
                        sectionMap.add(getString(R.string.group_chat_list_joined), joined);
                    break;
                // FRIEND responses always have "joinable" parsed. "created" is parsed only when
                // the key exists, and an empty list is used otherwise. The created section is
                // added before the joinable one.
                case FRIEND:
                    groups = httpHelper.parse(data, typeRefGroupChat,
                            "joinable");
                    List<MobileGroupChat> created = new ArrayList<MobileGroupChat>();
                    if (data.has("created")) {
                        created = httpHelper.parse(data,
                                typeRefGroupChat, "created");
                    }
                    empty = groups.isEmpty() && created.isEmpty();
                    if (!created.isEmpty())
                        sectionMap.add(getString(R.string.group_chat_list_created), created);
                    if (!groups.isEmpty())
                        sectionMap.add(getString(R.string.group_chat_list_joinable), groups);
                    break;
            }
            // The empty view is set again on every load, so it hides once a later load brings
            // rows.
            Utils.setVisibility(getEmptyView(), empty ? View.VISIBLE : View.GONE);
            // When the result is empty the adapter is not touched and keeps the rows it held
            // before.
            if (!empty) {
                adapter.set(sectionMap);
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            // Any failure handled here shows one fixed toast, whatever the cause.
            contextToast.show(R.string.toast_load_group_chat_list_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Hides the spinner that onPreExecute showed.
            setProgressBarIndeterminateVisibility(false);
        }
    }
}
