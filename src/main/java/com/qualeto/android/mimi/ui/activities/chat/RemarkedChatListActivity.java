/*
 * Lists the chat sessions that carry the REMARK page flag in the session cache, and shows an empty
 * view when there are none. onCreate builds the adapter from a cache snapshot, registers an
 * observer on the chat message manager and then asks the manager to load remark previews. Each
 * observer refresh reads the cache again through refreshEmptyState. When a session's countdown
 * finishes, its remaining time is set to zero and its row is hidden. clickOnChat opens the chat
 * and clickOnChatInfo opens the info screen for that kind of chat. onDestroy removes the observer.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.ui.ChatInfoLauncher;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatSessionAdapter;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * 标注会话列表
 */
public class RemarkedChatListActivity extends BaseMimiActivity {
    
    private ListView chatListView;
    private TextView emptyView;
    private ChatSessionAdapter adapter;
    /**
     * Taken from the HandlerRegistry singleton in onCreate. It loads the previews and is also the
     * observable that drives refreshEmptyState.
     */
    private ChatMessageManager chatMessageManager;
    
    /**
     * Passes no extras, because the list is read entirely from the session cache.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, RemarkedChatListActivity.class);
        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remarked_chat_list);
        findViews();
        
        chatMessageManager = HandlerRegistry.getInstance().getChatMessageManager();
        // The adapter starts with the snapshot taken here. refreshEmptyState replaces that
        // snapshot rather than editing it. onTick is empty, so only the end of a countdown has any
        // effect.
        adapter = new ChatSessionAdapter(this, new CountDownProgressBar.CountdownCallback() {
            @Override
            public void onTick(long remainingTime) {
            }
            
            @Override
            public void onFinish(View view) {
                // The row view holds its ChatSession under chat_preview_tag. The manager's
                // remaining time is zeroed before the cache is read again, which keeps the list
                // and the empty view in step.
                ChatSession session = (ChatSession) view.getTag(R.id.chat_preview_tag);
                chatMessageManager.setRemainTime(session.getSessionId(), 0);
                AppUtils.setVisibilityIfChanged(view, View.GONE);
                refreshEmptyState();
            }
        }, appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.REMARK));
        
        chatListView.setAdapter(adapter);
        // The observer is registered before loadRemarkPreviews, so any refresh that the load
        // reports reaches this screen.
        registerObserver();
        
        chatMessageManager.loadRemarkPreviews();
    }
    
    private void findViews() {
        chatListView = (ListView) findViewById(R.id.chat_list);
        emptyView = (TextView) findViewById(R.id.empty);
    }
    
    @Override
    protected void onDestroy() {
        unregisterObserver();
        super.onDestroy();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Redraws the rows each time the window regains focus, but only when the adapter has
            // at least one row.
            if (adapter.getCount() != 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void registerObserver() {
        chatMessageManager.addObserver(sessionObserver);
    }
    
    private void unregisterObserver() {
        chatMessageManager.deleteObserver(sessionObserver);
    }
    
    /**
     * Each notification from the manager only reads the remark sessions again and toggles the
     * empty view. It ignores what actually changed.
     */
    private ChatResultObserver sessionObserver = new ChatResultObserver() {
        @Override
        protected void onRefresh() {
            refreshEmptyState();
        }
    };
    
    /**
     * Only sessions of type CHAT open anything. The cached ChatBase for the session id is cast to
     * SingleChatBase, and a nonzero unread count is passed as the flag. This screen then finishes,
     * so Back does not return to it.
     */
    public void clickOnChat(View v) {
        ChatSession session = (ChatSession) v.getTag(R.id.chat_preview_tag);
        if (session.getType() == ChatSession.ChatSessionType.CHAT) {
            SingleChatActivity.start(this, (SingleChatBase) appContainer.getChatBaseCache().getBase(session.getSessionId()),
                    session.getUnreadCount() != 0);
            finish();
        }
    }
    
    /**
     * Picks a screen by the class of the cached chat. SecretSingleChat opens SecretActivity, using
     * the view's plain tag as the id. GroupSingleChat goes through ChatInfoLauncher. GroupChat
     * opens the owner screen or the member screen. Any other kind does nothing.
     */
    public void clickOnChatInfo(View v) {
        ChatSession session = (ChatSession) v.getTag(R.id.chat_preview_tag);
        ChatBase chat = appContainer.getChatBaseCache().getBase(session.getSessionId());
        if (chat instanceof SecretSingleChat) {
            SecretActivity.start(this, (String) v.getTag(), FeedType.ALL, false);
        } else if (chat instanceof GroupSingleChat) {
            ChatInfoLauncher.openChatInfo(this, chat.getChatId());
        } else if (chat instanceof GroupChat) {
            GroupChat gc = (GroupChat) chat;
            if (gc.isOwner()) {
                GroupChatInfoOwnerActivity.start(this, gc.getChatId());
            } else {
                GroupChatInfoMemberActivity.launch(this, gc.getChatId());
            }
        }
    }
    
    /**
     * Swaps in a fresh REMARK snapshot. emptyView is then shown only when
     * AppUtils.isCollectionEmpty reports that collection as empty.
     */
    private void refreshEmptyState() {
        adapter.setSessions(appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.REMARK));
        AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(adapter
                .getSessions()) ? View.VISIBLE : View.GONE);
    }
}
