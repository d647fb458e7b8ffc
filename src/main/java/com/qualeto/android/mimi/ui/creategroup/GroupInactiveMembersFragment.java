/*
 * Lists the members of a group chat that the server reports as inactive. It shows a
 * "(listed/total)" count, lets the user message or remove single members, and offers a remove-all
 * action. onActivityCreated takes the chat from the host GroupChatMemberManagerActivity, wires the
 * listeners and runs LoadInactiveMembersTask. That task requests "chat/group/inactive-members" for
 * the chat id and fills the adapter. RemoveInactiveMembersTask posts the chosen ids to
 * "chat/group/remove"; on success it updates the adapter, the chat's member count and the
 * remove-all state. Both inner tasks read and change the fragment's chat, adapter and views
 * directly.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.network.domain.InactiveMembersResp;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatMemberManagerActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.InactiveMemberAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupInactiveMembersFragment extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger(GroupInactiveMembersFragment.class);

    private GroupChat chat;
    private InactiveMemberAdapter adapter;

    private TextView countView;
    private TextView removeAllView;
    private ListView memberListView;
    private TextView emptyView;
    private ProgressBar loadingView;
    private TextView errorView;

    /**
     * One load task instance, created on first use by getLoadTask, serves both the first load and
     * each retry from the error view.
     */
    private LoadInactiveMembersTask loadTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_chat_member_manager_inactive, container, false);
        countView = (TextView) rootView.findViewById(R.id.count);
        removeAllView = (TextView) rootView.findViewById(R.id.remove_all);
        memberListView = (ListView) rootView.findViewById(R.id.list);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        loadingView = (ProgressBar) rootView.findViewById(R.id.loading);
        errorView = (TextView) rootView.findViewById(R.id.error);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.chat = ((GroupChatMemberManagerActivity) getActivity()).getGroupChat();

        removeAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes every user id the adapter currently holds, using a new task instance for
                // each click.
                List<String> uids = adapter.getUserIds();
                new RemoveInactiveMembersTask(getActivity()).removeMembers(uids);
            }
        });

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLoadTask().execute();
            }
        });

        // list
        adapter = new InactiveMemberAdapter(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each clickable row view must carry its ScopedUser as the tag; a missing tag is
                // logged and the click is ignored.
                ScopedUser user = (ScopedUser) v.getTag();
                if (user == null) {
                    logger.error("User can not be null!!!");
                    return;
                }

                // A tap on the avatar opens a private chat. A tap on any other view using this
                // listener removes just that member.
                if (v.getId() == R.id.avatar) { // talk
                    // Wraps the group chat in a GroupSingleChat with the tapped user as the
                    // converser, so the private chat opens in the group's context.
                    GroupSingleChat groupSingleChat = new GroupSingleChat(chat);
                    groupSingleChat.setConverserAvatar(user.getAvatar());
                    groupSingleChat.setConverserId(user.getId());
                    SingleChatActivity.start((Activity) getActivity(), (SingleChatBase) groupSingleChat, user.getId(),
                        (ScopedUser) null);
                } else { // remove
                    new RemoveInactiveMembersTask(getActivity()).removeMembers(Arrays.asList(user.getId()));
                }

            }
        });
        memberListView.setAdapter(adapter);

        // Before the load finishes the adapter is empty, so the count first shows, for example,
        // "(0/25)".
        updateCount();
        getLoadTask().execute();
    }

    private void updateCount() {
        int total = chat.getMemberCount();
        int count = adapter.getCount();
        // For example, 3 inactive members in a group of 25 shows "(3/25)".
        countView.setText("(" + count + "/" + total + ")");
    }

    private LoadInactiveMembersTask getLoadTask() {
        if (loadTask == null) {
            loadTask = new LoadInactiveMembersTask(getActivity());
        }
        return loadTask;
    }

    private class LoadInactiveMembersTask extends ApiRequestTask {

        @Override
        public Object call() {
            return buildLoadRequest();
        }

        protected LoadInactiveMembersTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute() throws Exception {
            super.onPreExecute();
            // Showing the spinner and hiding the error here makes a retry reset the screen before
            // the request runs.
            AppUtils.setVisibilityIfChanged(loadingView, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(errorView, View.GONE);
        }

        public JsonNode buildLoadRequest() {
            Map<String, Object> params = new HashMap<String, Object>();
            // The request is keyed only by the chat id, under "cid".
            params.put("cid", GroupInactiveMembersFragment.this.chat.getChatId());
            return api.getJson("chat/group/inactive-members", params);
        }

        @Override
        protected void onPayload(JsonNode data, JsonNode extras) {
            // A null payload changes nothing here; the list, count and remove-all state stay as
            // they were.
            if (data != null) {
                // The JsonNode is turned back into a string and parsed into InactiveMembersResp,
                // whose members are then converted to InactiveMember entries for the adapter.
                InactiveMembersResp resp = AppModels.getInstance().getJsonMapper()
                    .parse(data.toString(), InactiveMembersResp.class);
                List<AppConfigModule.InactiveMember> members = AppConfigModule.InactiveMember
                    .parseInactiveMembers(resp.getMembers());
                adapter.setMembers(members);
                updateCount();
                memberListView.setEmptyView(emptyView);
                // Remove-all is enabled only when at least one inactive member was returned.
                removeAllView.setEnabled(!AppUtils.isCollectionEmpty(members));
                AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
                AppUtils.setVisibilityIfChanged(errorView, View.GONE);
            }
        }

        @Override
        protected void onServerMessage(int statusCode, int errorCode, String message) {
            super.onServerMessage(statusCode, errorCode, message);
            AppUtils.setVisibilityIfChanged(errorView, View.VISIBLE);
        }

        @Override
        protected void onFailure(Exception e) {
            super.onFailure(e);
            AppUtils.setVisibilityIfChanged(errorView, View.VISIBLE);
        }

        @Override
        protected void onFailed(Exception e) {
            super.onFailed(e);
            AppUtils.setVisibilityIfChanged(errorView, View.VISIBLE);
        }

        @Override
        protected void onPostExecute() {
            super.onPostExecute();
            // Hides the spinner again when the task finishes, whatever the outcome.
            AppUtils.setVisibilityIfChanged(loadingView, View.GONE);
        }
    }

    private class RemoveInactiveMembersTask extends ActivityTask {
        /**
         * Starts empty and is replaced by removeMembers before the task executes.
         */
        private List<String> selectedUids = new ArrayList<String>();

        @Override
        public Object call() {
            return buildRemoveRequest();
        }

        protected RemoveInactiveMembersTask(Activity activity) {
            super(activity);
        }

        public JsonNode buildRemoveRequest() {
            Map<String, Object> params = new HashMap<String, Object>();
            // All ids go in one comma-joined "suids[]" value; for example, ["a","b"] becomes
            // "a,b".
            params.put("suids[]", StringUtils.join(selectedUids, ","));
            params.put("cid", chat.getChatId());
            return api.postForm("chat/group/remove", params);
        }

        @Override
        protected void onPayload(JsonNode data, JsonNode extras) {
            // More than one id is treated as the remove-all case and clears the whole adapter; a
            // single id removes only that row.
            if (selectedUids.size() > 1) {
                adapter.clear();
            } else {
                adapter.removeMember(selectedUids.get(0));
            }
            // The local member count drops by the number of ids removed; for example, removing 3
            // from 25 leaves 22, so the count shows "(0/22)" after a remove-all.
            chat.setMemberCount(chat.getMemberCount() - selectedUids.size());
            updateCount();
            removeAllView.setEnabled(adapter.getCount() > 0);
        }

        @Override
        protected void onServerMessage(int statusCode, int errorCode, String message) {
            super.onServerMessage(statusCode, errorCode, message);
            // Server errors and request failures show the same short removal-error toast.
            toast.showResText(R.string.toast_chat_member_manager_inactive_remove_error, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onFailure(Exception e) {
            super.onFailure(e);
            toast.showResText(R.string.toast_chat_member_manager_inactive_remove_error, Toast.LENGTH_SHORT);
        }

        /**
         * Callers start removal through this method so the ids are set before execute runs; each
         * instance handles one batch.
         */
        public void removeMembers(List<String> selectedUids) {
            this.selectedUids = selectedUids;
            super.execute();
        }

    }

}
