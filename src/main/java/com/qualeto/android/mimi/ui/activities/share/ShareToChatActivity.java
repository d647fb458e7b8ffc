/*
 * Lists chat sessions as targets for sharing either a secret or a group-chat card, passed as
 * ShareParams in the "chatShareItem" extra. Only sessions of type CHAT are offered, and when a
 * group chat is being shared, that group's own session is left out. An observer on the
 * ChatMessageManager rebuilds the list on each refresh; it is added in onCreate and removed in
 * onDestroy. Tapping a secret target sends the share at once. Tapping a group-chat target first
 * shows a confirm dialog with optional text, then sends the text and the card. Either way it then
 * opens the target chat and finishes.
 */
package com.qualeto.android.mimi.ui.activities.share;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupChat;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSecret;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.share.ShareType;
import com.qualeto.android.mimi.models.share.ChatShare;
import com.qualeto.android.mimi.models.share.ShareAlertDialog;
import com.qualeto.android.mimi.ui.ChatInfoLauncher;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatInfoMemberActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatInfoOwnerActivity;
import com.qualeto.android.mimi.ui.activities.chat.KnockChatListActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatSessionAdapter;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ShareToChatActivity extends BaseMimiActivity {


    public static void start(Context context, ChatShare.ShareParams shareItem) {
        Intent intent = new Intent(context, ShareToChatActivity.class);
        intent.putExtra("chatShareItem", shareItem);
        context.startActivity(intent);
    }

    private ChatSessionAdapter chatAdapter;

    protected ListView chatList;
    protected TextView emptyView;

    private ChatMessageManager chatSessionManager;

    private ChatShare.ShareParams shareItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_selection_list);
        settingsStore = AppModels.getInstance().getPreferenceStore();
        displayMetrics = getResources().getDisplayMetrics();
        findViews();
        // Must be set before the adapter is created below, because getShareableSessions reads the
        // share type and group id.
        shareItem = (ChatShare.ShareParams) getIntent().getSerializableExtra("chatShareItem");
        chatSessionManager = HandlerRegistry.getInstance().getChatMessageManager();
        chatAdapter = new ChatSessionAdapter(this, new CountDownProgressBar.CountdownCallback() {
            @Override
            public void onTick(long timeLeft) {

            }

            @Override
            public void onFinish(View v) {
                // When a row's countdown ends, its session's remaining time is set to zero, the
                // view is hidden and the list is rebuilt.
                chatSessionManager.setRemainTime(((ChatSession) v.getTag(R.id.chat_preview_tag)).getSessionId(), 0L);
                AppUtils.setVisibilityIfChanged(v, View.GONE);
                refreshChatList();
            }
        }, getShareableSessions());
        chatList.setAdapter(chatAdapter);

        addChatObserver();
        // Called after the observer is registered, so the reload's result reaches refreshChatList.
        chatSessionManager.loadChatPreviews();
    }

    private void findViews() {
        chatList = (ListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty);
    }

    /**
     * Each row view carries its ChatSession under the chat_preview_tag key. A SECRET share needs
     * no confirmation. A GROUP_CHAT share acts only on CHAT sessions and asks first. Any other
     * share type does nothing on a tap.
     */
    public void clickOnChat(View v) {
        if (shareItem.getType() == ShareType.SECRET) {
            openChat(v);
            finish();
        } else if (shareItem.getType() == ShareType.GROUP_CHAT) {
            final ChatShare.GroupChatShareParams param = (ChatShare.GroupChatShareParams) shareItem;
            final ChatSession session = (ChatSession) v.getTag(R.id.chat_preview_tag);
            if (session.getType() == ChatSession.ChatSessionType.CHAT) {
                ChatBase chatBase = appContainer.getChatBaseCache().getBase(session.getSessionId());
                // Choosing the shared group itself gives a toast instead of a dialog.
                if (chatBase.getChatId().equals(param.getGroupId())) {
                    toastHelper.showText(getResources().getString(R.string.toast_share_to_self), Toast.LENGTH_SHORT);
                } else {
                    final ShareAlertDialog dialog = new ShareAlertDialog(this, displayMetrics, eventBus);
                    if (chatBase instanceof GroupChat) {
                        GroupChat groupChat = (GroupChat) chatBase;
                        dialog.setTitleAndImage(R.string.dialog_share_title, groupChat.getName(), groupChat.getIcon());
                    } else if (chatBase instanceof SingleChatBase) {
                        SingleChatBase singleChat = (SingleChatBase) chatBase;
                        dialog.setTitleAndImage(R.string.dialog_share_title, null, singleChat.getConverserAvatar());
                    }
                    dialog.setNegativeButton(R.string.dialog_button_share_cancle, null);
                    dialog.setPositiveButton(R.string.dialog_button_share_send, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The dialog text is stored in the params; shareToChat sends it as its
                            // own text message before the card.
                            param.setContent(dialog.getInputText());
                            openChat(v);
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Sends the share before opening the chat, so the new message is already queued when the chat
     * screen starts. A single chat opens with a flag set when the session has unread messages.
     * Sessions that are not of type CHAT do nothing.
     */
    private void openChat(View v) {
        ChatSession session = (ChatSession) v.getTag(R.id.chat_preview_tag);

        if (session.getType() == ChatSession.ChatSessionType.CHAT) {
            ChatBase chatBase = appContainer.getChatBaseCache().getBase(session.getSessionId());
            shareToChat(chatBase, shareItem);
            if (chatBase instanceof SingleChatBase) {
                SingleChatBase singleChat = (SingleChatBase) chatBase;
                SingleChatActivity.start(this, singleChat, session.getUnreadCount() != 0);
            } else if (chatBase instanceof GroupChat) {
                GroupChatActivity.start(this, chatBase.getChatId());
            }
        }
    }

    /**
     * The sender is built from the target chat's login user id and avatar. A secret goes out as
     * one message. A group chat goes out as an optional text message followed by the card; for
     * example, content "join us" gives two sends, while empty or null content gives only the card.
     */
    private void shareToChat(ChatBase chatBase, ChatShare.ShareParams params) {
        String userId = chatBase.getLoginUserId();
        String userAvatar = chatBase.getLoginUserAvatar();
        if (params.getType() == ShareType.SECRET) {
            ChatShare.SecretShareParams secretParams = (ChatShare.SecretShareParams) params;
            ChatMessage chatMessage = ChatMessage.genDefaultInstance(chatBase.getChatId(),
                    new ScopedUser(userId, userAvatar, null, true), true);
            ChatMsgSecret chatMsg = new ChatMsgSecret();
            chatMsg.setSecretContent(secretParams.getContent());
            chatMsg.setSecretId(secretParams.getId());
            chatMsg.setSecretImageUrl(secretParams.getImageUrl());
            chatMessage.setChatMsgItem(chatMsg);
            chatSessionManager.sendMessage(chatBase.getChatId(), chatMessage);
        } else if (params.getType() == ShareType.GROUP_CHAT) {
            ChatShare.GroupChatShareParams groupParams = (ChatShare.GroupChatShareParams) params;
            ChatMessage chatMessage = ChatMessage.genDefaultInstance(chatBase.getChatId(),
                    new ScopedUser(userId, userAvatar, null, true), true);
            ChatMsgGroupChat chatMsg = new ChatMsgGroupChat();
            chatMsg.setChatId(groupParams.getGroupId());
            chatMsg.setChatName(groupParams.getGroupName());
            chatMsg.setDescription(groupParams.getDescription());
            chatMsg.setImageUrl(groupParams.getImageUrl());
            chatMessage.setChatMsgItem(chatMsg);
            String content = groupParams.getContent();
            // The text typed in the share dialog goes out before the shared group card
            if (!StringUtils.isEmpty(content)) {
                ChatMessage msg = chatSessionManager.createTextMessage(chatBase.getChatId(), null, content);
                chatSessionManager.sendMessage(chatBase.getChatId(), msg);
            }
            chatSessionManager.sendMessage(chatBase.getChatId(), chatMessage);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Redraws the rows when the window regains focus, but only if there are rows to draw.
        if (hasFocus && chatAdapter.getCount() != 0) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void navigateToFeed() {
        NavigationActivity.startWithLoadType(this, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on each resume so their state matches the current cache.
        chatAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so the manager no longer calls refreshChatList on this
        // finished screen.
        removeChatObserver();
        super.onDestroy();
    }

    /**
     * Each refresh the manager reports rebuilds the target list from the caches.
     */
    ChatResultObserver chatObserver = new ChatResultObserver() {
        @Override
        protected void onRefresh() {
            refreshChatList();
        }
    };

    private void addChatObserver() {
        chatSessionManager.addObserver(chatObserver);
    }

    private void removeChatObserver() {
        chatSessionManager.deleteObserver(chatObserver);
    }

    /**
     * Opens the info screen that matches the chat type. For a SecretSingleChat the secret id is
     * the view's default tag, cast to String. A group owner gets the owner screen and other
     * members get the member screen. A knock aggregate opens the knock list. A view with no
     * session tag is ignored.
     */
    public void clickOnChatInfo(View v) {
        ChatSession session = (ChatSession) v.getTag(R.id.chat_preview_tag);
        if (session != null) {
            switch (session.getType()) {
                case ChatSession.ChatSessionType.CHAT:
                    ChatBase chatBase = appContainer.getChatBaseCache().getBase(session.getSessionId());
                    if (chatBase instanceof SecretSingleChat) {
                        SecretActivity.start(this, (String) v.getTag(), FeedType.ALL, false);
                    } else if (chatBase instanceof GroupSingleChat) {
                        ChatInfoLauncher.openChatInfo(this, chatBase.getChatId());
                    } else if (chatBase instanceof GroupChat) {
                        GroupChat groupChat = (GroupChat) chatBase;
                        if (groupChat.isOwner()) {
                            GroupChatInfoOwnerActivity.start(this, groupChat.getChatId());
                        } else {
                            GroupChatInfoMemberActivity.launch(this, groupChat.getChatId());
                        }
                    }
                    break;

                case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
                    KnockChatListActivity.start(this);
                    break;
            }
        }
    }

    private void refreshChatList() {
        chatAdapter.setSessions(getShareableSessions());
        // The empty view follows the unfiltered CHAT-flag session list, not the filtered list
        // given to the adapter.
        AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.CHAT)) ? View.VISIBLE : View.GONE);
        // Saves the current unread message count to the settings store on each rebuild.
        AppUtils.saveUnreadChatCount(settingsStore, chatSessionManager.countUnreadMessages());
    }

    /**
     * Example: when sharing group "g1" with sessions [CHAT for group g1, CHAT for a single chat,
     * KNOCK_AGGREGATE], only the single chat is kept. The knock aggregate is dropped for not being
     * CHAT, and g1 is dropped because it is the group being shared.
     */
    private List<ChatSession> getShareableSessions() {
        List<ChatSession> chatSessions = appContainer.getSessionCache().getSessionsByFlag(ChatSession.PageFlags.CHAT);
        List<ChatSession> shareableSessions = new ArrayList<ChatSession>();
        for (ChatSession session : chatSessions) {
            if (session.getType() == ChatSession.ChatSessionType.CHAT) {
                // A group chat is not offered as a target for sharing itself
                if (shareItem.getType() == ShareType.GROUP_CHAT) {
                    ChatBase chatBase = appContainer.getChatBaseCache().getBase(session.getSessionId());
                    if (chatBase instanceof GroupChat) {
                        GroupChat groupChat = (GroupChat) chatBase;
                        String groupId = ((ChatShare.GroupChatShareParams) shareItem).getGroupId();
                        if (groupChat.getChatId().equals(groupId)) {
                            continue;
                        }
                    }
                }
                shareableSessions.add(session);
            }
        }
        return shareableSessions;
    }
}
