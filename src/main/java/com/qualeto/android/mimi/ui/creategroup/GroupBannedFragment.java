/*
 * Lists the banned members of a group chat and handles loading, error and empty states. The group
 * chat comes from the host activity. The ban handler fetches the bans and reports back through the
 * shared banCallback. That callback fills the adapter from the banned-member cache, not from its
 * own arguments. Tapping the error view starts the load again. Tapping a row opens
 * GroupBannedActivity for that ban. onResume reads the cache again so that changes made there show
 * when the user comes back.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatBanHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.entities.chat.ChatBannedMember;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.ui.activities.chat.GroupBannedActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatMemberManagerActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.BannedMemberAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupBannedFragment extends BaseFragment {
    private static final Logger logger = LoggerFactory.getLogger(GroupBannedFragment.class);

    private GroupChat chat;
    private BannedMemberAdapter adapter;

    private ListView memberListView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private TextView errorView;

    private ChatBanHandler chatBanHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_chat_member_manager_banned, container, false);
        memberListView = (ListView) rootView.findViewById(R.id.list);
        emptyView = (TextView) rootView.findViewById(R.id.empty);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading);
        errorView = (TextView) rootView.findViewById(R.id.error);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast means this fragment works only inside a GroupChatMemberManagerActivity; any
        // other host throws ClassCastException here.
        this.chat = ((GroupChatMemberManagerActivity) getActivity()).getGroupChat();
        chatBanHandler = HandlerRegistry.getInstance().getChatBanHandler();

        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the spinner and hides the error before the request goes out, so the retry
                // is visible while the shared banCallback is still pending.
                AppUtils.setVisibilityIfChanged(progressBar, View.VISIBLE);
                AppUtils.setVisibilityIfChanged(errorView, View.GONE);
                chatBanHandler.loadBans(chat.getChatId(), banCallback);
            }
        });

        // list
        adapter = new BannedMemberAdapter(getActivity(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each row view's tag must hold its ChatBannedMember; the ban id and the banned
                // user's id are passed on to the detail screen.
                ChatBannedMember member = (ChatBannedMember) v.getTag();
                GroupBannedActivity.start(getActivity(), chat.getChatId(), member.getBanId(), member.getBannedUser()
                    .getId());
            }
        });
        memberListView.setAdapter(adapter);
        chatBanHandler.loadBans(chat.getChatId(), banCallback);
    }

    /**
     * A field initializer, so the callback already exists by the time onActivityCreated and the
     * retry listener pass it to loadBans.
     */
    private ChatBanHandler.BanCallback banCallback = new ChatBanHandler.BanCallback() {

        @Override
        protected void onBans(boolean ok, int code, String error) {
            AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
            // The error view appears only when the load failed and the list is empty. For example,
            // a failed reload with 3 members already listed keeps the error hidden and keeps the
            // old rows.
            AppUtils.setVisibilityIfChanged(errorView, ok || adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
            if (ok) {
                adapter.setMembers(mimiModel.getBannedMemberCache().getMembers(chat.getChatId()));
                // The empty view is attached only after a successful load, so the empty text
                // cannot appear during loading or after a failure.
                memberListView.setEmptyView(emptyView);
                // Once the bans have been shown, the new-ban flag is cleared and the chat base is
                // saved, so the flag stays cleared in the cache.
                if (chat.isHasNewChatMemberBan()) {
                    chat.setHasNewChatMemberBan(false);
                    mimiModel.getChatBaseCache().saveBase(chat);
                }
            } else if (StringUtils.isNotBlank(error)) {
                ToastHelper.showText(MainApplication.getInstance(), error, Toast.LENGTH_LONG);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onActivityCreated, so chat and adapter are already set. On first
        // show this fills the list from the cache before the network result arrives.
        adapter.setMembers(mimiModel.getBannedMemberCache().getMembers(chat.getChatId()));
    }

}
