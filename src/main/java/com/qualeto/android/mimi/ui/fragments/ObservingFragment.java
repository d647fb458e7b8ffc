/*
 * Base for group chat list pages that watch a GroupChatListHandler. The chat type comes from the
 * fragment's arguments. An observer built by the subclass's createObserver is attached in
 * onActivityCreated and detached in onDestroy. The first time the page becomes visible, it asks
 * the handler to load joinable group chats of that type. findOrCreate reuses a page already added
 * under the view pager's tag, or builds a GroupChatListFragment with the type in its arguments.
 */
package com.qualeto.android.mimi.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.qualeto.android.mimi.api.GroupChatListHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.chat.GroupChatType;
import com.qualeto.android.mimi.ui.creategroup.GroupChatListFragment;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.Observer;

public abstract class ObservingFragment extends BaseFragment {
    protected GroupChatType chatType;
    protected GroupChatListHandler groupChatListHandler;
    private Observer observer;
    private boolean hintShown;

    /**
     * viewId and position only form the lookup tag. type is used only when a new fragment is
     * built, so a reused fragment keeps its original type.
     */
    public static ObservingFragment findOrCreate(final FragmentManager fragmentManager, final int viewId, GroupChatType type, int position) {
        // Tag under which a view pager's adapter stores its page fragments
        ObservingFragment fragment = (ObservingFragment) fragmentManager.findFragmentByTag("android:switcher:" + viewId + ":" + position);
        if (fragment == null) {
            fragment = new GroupChatListFragment();
            Bundle args = new Bundle();
            args.putSerializable("groupChatType", type);
            fragment.setArguments(args);
        }
        return fragment;
    }

    public void loadGroupChats() {
        groupChatListHandler.loadJoinableGroupChats(chatType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding groupChatType, as findOrCreate sets them.
        chatType = (GroupChatType) getArguments().get("groupChatType");
        groupChatListHandler = HandlerRegistry.getInstance().getGroupChatListHandler();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Drops the observer from any earlier view creation, so the handler never holds two for
        // this fragment.
        if (observer != null) {
            groupChatListHandler.deleteObserver(observer);
        }
        observer = createObserver();
        groupChatListHandler.addObserver(observer);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // hintShown limits the load to the first time the page becomes visible.
        if (isVisibleToUser && !hintShown) {
            hintShown = true;
            // setUserVisibleHint can arrive before onCreate has set groupChatListHandler, so the load is
            // posted instead of called directly.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    loadGroupChats();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        groupChatListHandler.deleteObserver(observer);
    }

    protected abstract Observer createObserver();
}
