package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.GroupChatHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupMember;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatDetailData;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.profile.NamedUser;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.ConnectivityMonitor;
import com.qualeto.android.mimi.network.EventObserver;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.setting.SetUserInfoActivity;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.ChatMoreUnreadMessageBar;
import com.qualeto.android.mimi.ui.widgets.chat.ChatTipController;
import com.qualeto.android.view.GroupChatTitleView;
import com.qualeto.android.mimi.ui.widgets.chat.MorphPanel;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupChatActivity extends BaseChatActivity implements MorphPanel.MorphListener {
    private static final Logger logger = LoggerFactory.getLogger(GroupChatActivity.class);

    private GroupChat groupChat;
    private MemberRole senderRole;
    private GroupChatHandler groupChatHandler;
    private KickMemberTask kickTask;
    private View loadingHeader;

    private View tipsHeader;

    private GroupChatTitleView titleView;

    private ChatTipController tipPopup;
    private ChatTipController.Tip likeTip;
    private ChatTipController.Tip callTip;
    private int memberCount;
    private boolean hasMoreHistory = true;
    private ChatMoreUnreadMessageBar unreadMessageBar;

    private ChatResultObserver chatObserver = new ChatResultObserver() {
        @Override
        protected void onMessageReceived(String chatId) {
            // 如果不是当前聊天信息更改
            if (!chatId.equals(GroupChatActivity.this.getChat().getChatId())) {
                return;
            }
            GroupChatActivity.this.refreshChat();
        }

        @Override
        protected void onMessageLiked(String chatId, String messageId, long likeCount) {
            // 如果不是当前聊天
            if (!chatId.equals(GroupChatActivity.this.getChat().getChatId())) {
                return;
            }
            GroupChatActivity.this.getMessageAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onNewLikeCount(String chatId, long newCounts) {
            // 如果不是当前聊天
            if (!chatId.equals(GroupChatActivity.this.getChat().getChatId())) {
                return;
            }

            showLikeTip(newCounts);
        }

        private void showLikeTip(long serverCounts) {
            if (serverCounts > 0) {
                likeTip.setText(" +" + serverCounts);
                tipPopup.show(likeTip);
            }
        }

        @Override
        protected void onSendSummonsResult(final ApiResponse response) {
            if (response.getStatusCode() == 0) {
                if (response.getData() != null && response.getData() instanceof ChatMessage
                        && ((ChatMessage) response.getData()).isSummons()) {
                    GroupChatActivity.this.scrollToBottom();
                }
            } else if (response.getStatusCode() != -1) {
                toastHelper.showText(response.getErrMsg(), Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onReceivedSummons(String chatId, int memberCount) {
            if (StringUtils.equals(chatId, groupChat.getChatId())) {
                GroupChatActivity.this.showCallMemberTip(memberCount);
            }
        }

        @Override
        protected void onMessageStatusUpdated(String chatId) {
            if (StringUtils.equals(chatId, groupChat.getChatId())) {
                GroupChatActivity.this.getMessageAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onGroupChatDetail(GroupChatDetailData chatDetailData) {
            if (chatDetailData != null
                    && StringUtils.equals(chatDetailData.getChatId(), groupChat.getChatId())) {
                currentUser = chatDetailData.getLoginUser();
                defaultUser = chatDetailData.getAnonymousUser();
                groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(groupChat.getChatId());
                groupChat.setTransfigurationQuota(chatDetailData.getTransfigurationQuota());
                // 更新到Model
                appContainer.getChatBaseCache().saveBase(groupChat);
                messageManager.clearUnread(chatDetailData.getChatId());
                long unreadCount = messageManager.getUnreadCount(groupChat.getChatId());
                GroupChatActivity.this.showUnreadBar(unreadCount);
                GroupChatActivity.this.scrollToBottom();
                showLikeTip(chatDetailData.getNewLikeCount());
                hasMoreHistory = !AppUtils.isCollectionEmpty(appContainer.getMessageCache().getMessages(groupChat.getChatId()));

                updateTipsHeader();
            }
        }

        @Override
        protected void onDetailFailed(String chatId, int errCode, String errMsg) {
            if (StringUtils.equals(chatId, GroupChatActivity.this.groupChat.getChatId())) {
                if (StringUtils.isNotBlank(errMsg)) {
                    toastHelper.showText(errMsg, Toast.LENGTH_SHORT);
                }
                if (errCode == MobileErrorCode.GROUP_CHAT_DELETED.getCode()) {
                    appContainer.getSessionCache().removeSession(groupChat.getChatId());
                    finish();
                }
            }
        }

        @Override
        protected void onMoreMessagesLoaded(boolean success, String chatId, int loadedCount, boolean allLoaded) {
            if (success && StringUtils.equals(chatId, GroupChatActivity.this.groupChat.getChatId())) {
                int topItemOffset = getTopItemOffset();
                AppUtils.setVisibilityIfChanged(loadingHeader, View.GONE);

                GroupChatActivity.this.getMessageAdapter().notifyDataSetChanged();

                // 保持加载前顶部条目的位置
                messageList.setSelectionFromTop(messageList.getHeaderViewsCount() + loadedCount, topItemOffset);
                hasMoreHistory = !allLoaded;
                updateTipsHeader();
            }
        }

        @Override
        protected void onNewMessagesLoaded(String chatId, int newMessageCount) {
            if (StringUtils.equals(chatId, groupChat.getChatId())) {
                if (newMessageCount > 0) {
                    if (GroupChatActivity.this.isAtBottom()) {
                        GroupChatActivity.this.showUnreadBar(newMessageCount + unreadMessageBar.getUnreadCount());
                    }
                    GroupChatActivity.this.showUnreadBar(
                            messageManager.getUnreadCount(groupChat.getChatId()));
                }
                GroupChatActivity.this.getMessageAdapter().markLastMessageId((int)
                        messageManager.getUnreadCount(groupChat.getChatId()));
            }
        }
    };

    private EventObserver networkObserver = new EventObserver() {
        @Override
        protected void onNetworkEvent() {
            refreshChat();
        }
    };
    private ObservableCache.Observer2 groupChatObserver = new ObservableCache.Observer2() {

        @Override
        public void onChanged(ObservableCache.ChangeEvent event) {
            if (userService.isLoggedIn()
                    && StringUtils.equals(groupChat.getChatId(), event.getKey())) {
                groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(groupChat.getChatId());
                if (GroupMemberStatus.QUITED != groupChat.getStatus()
                        && GroupMemberStatus.DISMISSED != groupChat.getStatus()) {
                    // 更新标题名称和群成员数
                    updateTitle();
                    // 更新匿名群主和匿名用户头像
                    loadLoginUserProfile();
                    GroupChatActivity.this.invalidateOptionsMenu();
                    titleView.startAnimation(memberCount, groupChat.getMemberCount());
                } else {
                    GroupChatActivity.this.finish();
                }
            }
        }
    };

    private class KickMemberTask extends ApiRequestTask {
        private ScopedUser target;

        public KickMemberTask(Context context) {
            super(context);
        }

        public void kickMember(ScopedUser target) {
            this.target = target;
            execute();
        }

        @Override
        public Object call() {
            return requestKick();
        }

        public JsonNode requestKick() {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("suid", target.getId());
            return api.postForm("chat/group/kick", params);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode meta) {
            groupChat.setMemberCount(groupChat.getMemberCount() - 1);
            ChatMsgGroupMember m = new ChatMsgGroupMember();
            m.setMemberAvatar(target.getAvatar());
            m.setMemberId(target.getId());
            m.setStatus(GroupMemberStatus.parseGroupMemberStatus("KICKED"));
            ChatMessage groupChatMsg = new ChatMessage();
            groupChatMsg.setChatId(groupChat.getChatId());
            groupChatMsg.setTime(System.currentTimeMillis());
            groupChatMsg.setChatMsgItem(m);
            GroupChatActivity.this.getMessageAdapter().addMessage(groupChatMsg);
        }

        @Override
        protected void onServerMessage(int status, int errorCode, String errorMessage) {
            super.onServerMessage(status, errorCode, errorMessage);
            if (errorCode == MobileErrorCode.GROUP_CHAT_USER_KICKED.getCode()) {
                toast.showResText(R.string.toast_group_member_already_kicked_out, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onError(Exception error) {
            toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
        }
    }

    public static Intent createIntent(Context context, String chatId) {
        Intent intent = new Intent(context, GroupChatActivity.class);
        intent.putExtra("chatId", chatId);
        return intent;
    }

    public static void start(Activity context, String chatId) {
        context.startActivityForResult(createIntent(context, chatId), 24);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        String chatId = getIntent().getStringExtra("chatId");
        if (AppModels.getInstance().getChatBaseCache().getBase(chatId) != null) {
            groupChat = (GroupChat) AppModels.getInstance().getChatBaseCache().getBase(chatId);
        } else {
            groupChat = new GroupChat(chatId);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initChat(Bundle savedInstanceState) {
        bindUnreadBar();

        memberCount = groupChat.getMemberCount();

        setupTitle();

        groupChatHandler = HandlerRegistry.getInstance().getGroupChatHandler();
        MemberRole role = groupChatHandler.getSenderRole(groupChat.getChatId());
        // 已选实名身份但实名信息不存在时，重新选择默认身份
        if (role == MemberRole.NAMED_USER && UserProfileLoader.getInstance().getProfile().getNamedUser() == null) {
            role = null;
        }
        if (role == null) {
            if (groupChat.isOwner()) {
                role = MemberRole.GROUP_OWNER;
            } else {
                role = MemberRole.ANONYMOUS_USER;
            }
        }
        senderRole = role;
        bottomPan.getMorphPan().setListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);

        View loadHeaderLayout = inflater.inflate(R.layout.chat_list_loading_header, messageList, false);
        loadingHeader = loadHeaderLayout.findViewById(R.id.loading);
        AppUtils.setVisibilityIfChanged(loadingHeader, View.GONE);
        messageList.addHeaderView(loadHeaderLayout);

        View tipsHeaderLayout = inflater.inflate(R.layout.group_chat_tips_header, messageList, false);
        tipsHeader = tipsHeaderLayout.findViewById(R.id.tips);
        AppUtils.setVisibilityIfChanged(tipsHeader, View.GONE);
        messageList.addHeaderView(tipsHeaderLayout);

        // 第一次进如群聊
        if (appContainer.getUserSettingsCache().isFirstEnterGroupChatActivity()) {
            showErrorDialog(R.string.dialog_title_group_chat_faq, R.string.dialog_message_guidance_for_group_chat);
            appContainer.getUserSettingsCache().dismissFirstEnterGroupChatActivity();
        }

        registerObservers();

        loadChatHistory();

        tipPopup = new ChatTipController(this, chatLayerView);
        likeTip = new ChatTipController.Tip(R.drawable.ic_chat_like);
        callTip = new ChatTipController.Tip();

        loadLoginUserProfile();

    }

    private void bindUnreadBar() {
        unreadMessageBar = (ChatMoreUnreadMessageBar) findViewById(R.id.unread_messages_bar);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMessageAdapter().notifyDataSetChanged();
    }

    private void registerObservers() {
        messageManager.addObserver(chatObserver);
        ConnectivityMonitor.getInstance().addObserver(networkObserver);
        appContainer.getChatBaseCache().addObserver(groupChatObserver);
    }

    private void unregisterObservers() {
        messageManager.deleteObserver(chatObserver);
        ConnectivityMonitor.getInstance().deleteObserver(networkObserver);
        appContainer.getChatBaseCache().removeObserver(groupChatObserver);
    }

    @Override
    protected void onDestroy() {
        unregisterObservers();
        super.onDestroy();
    }

    private void loadChatHistory() {
        if (appContainer.getChatBaseCache().getBase(groupChat.getChatId()) != null) {
            groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(groupChat.getChatId());
            updateTitle();
            List<ChatMessage> messages = appContainer.getMessageCache().getMessages(groupChat.getChatId());
            getMessageAdapter().setMessages(messages);

            scrollToBottom();

            // 记录最后一条状态为0的消息
            for (int index = messages.size() - 1; index >= 0; index--) {
                if (messages.get(index).getStatus() == ChatMessage.STATUS_NORMAL) {
                    appContainer.getChatBaseCache().setMaxAsReadId(groupChat.getChatId(), messages.get(index).getMsgId());
                    break;
                }
            }
        }
        refreshChat();

        final long unreadCount = messageManager.getUnreadCount(groupChat.getChatId());
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                showUnreadBar(unreadCount);

            }
        }, 100);

    }

    @Override
    protected ChatBase getChat() {
        return groupChat;
    }

    @Override
    protected boolean showInfoMenu() {
        return true;
    }

    private void setupTitle() {
        titleView = new GroupChatTitleView(this, groupChat.getName(), groupChat.getMemberCount(), new GroupChatTitleView.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                // 更新状态
                GroupChatActivity.this.updateTitle();
            }
        });

        titleView.getHomeView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupChatActivity.this.exitActivity();
            }
        });
        getActionBar().setCustomView(titleView);
    }

    private void updateTitle() {
        titleView.updateTitle(groupChat.getName(), groupChat.getMemberCount());
    }

    @Override
    protected int getInfoIcon() {
        return groupChat.isOwner() && groupChat.isHasNewChatMemberBan() ?
                R.drawable.ic_action_info_group_chat_dot : R.drawable.ic_action_info_group_chat;
    }

    @Deprecated
    @Override
    public void setTitle(int titleId) {
    }

    @Deprecated
    @Override
    public void setTitle(CharSequence s) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_info:
                bottomPan.clearPan();
                if (groupChat.isOwner()) {
                    GroupChatInfoOwnerActivity.start(this, groupChat.getChatId());
                } else {
                    GroupChatInfoMemberActivity.launch(this, groupChat.getChatId());
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected boolean supportsLike() {
        return true;
    }

    @Override
    protected Map<String, Object> getSendParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("chatId", groupChat.getChatId());
        params.put("senderRole", senderRole.name());
        return params;
    }

    @Override
    protected boolean isGroupOwner() {
        return groupChat.isOwner();
    }

    @Override
    protected void refreshChatInfo() {
        refreshChat();
    }

    @Override
    public boolean canSelectOwner(String ownerAvatar) {
        changeSenderRole(MemberRole.GROUP_OWNER);
        // 修改输入框头像
        showAvatar(ownerAvatar);
        return true;
    }

    @Override
    public boolean canSelectAnonymous(String anonymousAvatar) {
        changeSenderRole(MemberRole.ANONYMOUS_USER);
        // 修改输入框头像
        showAvatar(anonymousAvatar);
        return true;
    }

    @Override
    public boolean canSelectNamedUser(NamedUser namedUser) {
        boolean result = false;
        if (namedUser == null) {
            startActivity(new Intent(this, SetUserInfoActivity.class));
        } else {
            changeSenderRole(MemberRole.NAMED_USER);
            // 修改输入框头像
            result = true;
            showAvatar(namedUser.getAvatar());
        }
        return result;
    }

    private void changeSenderRole(MemberRole senderRole) {
        this.senderRole = senderRole;

        bottomPan.getMorphPan().setRole(this.senderRole);
        groupChatHandler.setSenderRole(groupChat.getChatId(), this.senderRole);
        updateInputHint();
    }

    private void updateInputHint() {
        NamedUser namedUser = UserProfileLoader.getInstance().getProfile().getNamedUser();
        if (senderRole == MemberRole.NAMED_USER && namedUser != null) {
            editBox.setHint(namedUser.getName() + "发言");
        } else if (senderRole == MemberRole.ANONYMOUS_USER) {
            editBox.setHint("匿名发言");
        } else if (senderRole == MemberRole.GROUP_OWNER) {
            editBox.setHint("群主发言");
        }
    }

    @Override
    protected void navigateToFeed() {
        NavigationActivity.startWithTab(this, MainTabItem.MainNaviTab.CHAT.name());
    }

    private void updateTipsHeader() {
        if (!hasMoreHistory && currentUser != null) {
            Date creationTime = groupChat.getCreationTime();
            int visibility = View.GONE;
            // 群创建超过一天才显示提示
            if (creationTime != null && System.currentTimeMillis() - creationTime.getTime() > 24 * 3600 * 1000) {
                visibility = View.VISIBLE;
            }
            AppUtils.setVisibilityIfChanged(tipsHeader, visibility);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if (messageList.getFirstVisiblePosition() == 0) {
                if (hasMoreHistory) {
                    if (!loadingHeader.isShown()) {
                        ThreadUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageManager.loadMoreMessages(groupChat.getChatId());
                            }
                        }, 100);
                    }
                    AppUtils.setVisibilityIfChanged(loadingHeader, View.VISIBLE);
                }
            }

        }
    }

    private int getTopItemOffset() {
        int firstVisiblePosition = messageList.getFirstVisiblePosition();
        return firstVisiblePosition == 0 && messageList.getChildCount() > messageList.getHeaderViewsCount() ?
                messageList.getChildAt(messageList.getHeaderViewsCount()).getTop() : messageList.getChildAt(0).getTop();
    }

    private void refreshChat() {
        if (currentUser == null) {
            messageManager.loadChatDetail(groupChat.getChatId());
        } else {
            messageManager.loadNewMessages(groupChat.getChatId(), false, null);
        }
    }

    private void loadLoginUserProfile() {
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                String anonymousAvatar;
                if (defaultUser == null) {
                    anonymousAvatar = groupChat.getLoginUserAvatar();
                } else {
                    anonymousAvatar = defaultUser.getAvatar();
                }
                if (senderRole == MemberRole.GROUP_OWNER) {
                    showAvatar(groupChat.getGroupOwnerAvatar());
                } else if (senderRole == MemberRole.ANONYMOUS_USER) {
                    showAvatar(anonymousAvatar);
                } else if (senderRole == MemberRole.NAMED_USER) {
                    showAvatar(userProfile.getNamedUser().getAvatar());
                }
                updateInputHint();
                bottomPan.getMorphPan().updateInfo(groupChat.getGroupOwnerAvatar(), R.string.anonymous_group_owner,
                        anonymousAvatar, R.string.anonymous_group_member, userProfile.getNamedUser(), senderRole);
            }
        }, false);

    }

    public void clickOnMorphPan(View view) {
        if (currentUser != null) {
            bottomPan.clickOnMorphPan(view);
        }
    }

    public void clickOnMoreUnreadMessageBar(View view) {
        long unreadMessageCount = unreadMessageBar.getUnreadCount();
        int chatMessageCount = messageList.getCount();
        if (unreadMessageCount < chatMessageCount) {
            getMessageAdapter().markLastMessageId((int) unreadMessageCount);
            messageList.setSelection((int) (chatMessageCount - unreadMessageCount));
        } else {
            messageList.setSelection(0);
        }
        unreadMessageBar.setVisibility(View.GONE);
    }

    public void clickOnCallMember(View view) {
        ThemedAlertDialogBuilder alertDialog =
                new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.call_member_dialog, null);
        alertDialog.setView(dialogView);
        final EditText topicInput = (EditText) dialogView.findViewById(R.id.topic);
        alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                messageManager.sendSummonsRequest(groupChat.getChatId(), topicInput.getText().toString(), String.valueOf(System.currentTimeMillis()));
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
    }

    private void showUnreadBar(long unreadCount) {
        int lastVisiblePosition = messageList.getLastVisiblePosition();
        int firstVisibleItem = messageList.getFirstVisiblePosition() - messageList.getHeaderViewsCount();
        if (firstVisibleItem > 0 && unreadCount > lastVisiblePosition - firstVisibleItem) {
            unreadMessageBar.showUnreadCount(unreadCount);
        }
    }

    private void showCallMemberTip(int memberCount) {
        callTip.setText(getString(R.string.call_member_chat_tips, memberCount));
        tipPopup.show(callTip);
    }

    private boolean isKickable(String chatMemberId) {
        // 群主且对方未被踢出、移除或退出时
        boolean result = false;
        if (groupChat.isOwner()) {
            GroupMemberStatus status = appContainer.getMessageCache()
                    .getGroupMemberStatus(groupChat.getChatId(), chatMemberId);
            if (status != GroupMemberStatus.KICKED && status != GroupMemberStatus.REMOVED && status != GroupMemberStatus.QUITED) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public void clickOnAvatar(View view) {
        final ChatMessage message = (ChatMessage) view.getTag();
        if (!message.isFromLoginUser()) {
            if (!isKickable(message.getUser().getId())) {
                GroupSingleChat singleChat = new GroupSingleChat();
                singleChat.setGroupChatId(groupChat.getChatId());
                singleChat.setConverserId(message.getUser().getId());
                singleChat.setConverserAvatar(message.getUser().getAvatar());
                SingleChatActivity.start(this, singleChat,
                        message.getUser().getId(), isGroupOwner());
            } else {
                final SimpleArrayMap<Integer, Integer> menuRes = new SimpleArrayMap<Integer, Integer>();
                menuRes.put(1, R.string.group_chat_action_chat);
                menuRes.put(2, R.string.group_chat_action_kick);
                ItemsDialogBuilder actionDialog = new ItemsDialogBuilder(this, displayMetrics, eventBus);
                actionDialog.setTitle(R.string.dialog_title_group_chat_action);
                actionDialog.showItems(menuRes, new ItemsDialogBuilder.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int clickedItemId) {
                        switch (clickedItemId) {
                            case 1:
                                GroupSingleChat singleChat = new GroupSingleChat();
                                singleChat.setGroupChatId(groupChat.getChatId());
                                singleChat.setConverserId(message.getUser().getId());
                                singleChat.setConverserAvatar(message.getUser().getAvatar());
                                SingleChatActivity.start(GroupChatActivity.this, singleChat,
                                        message.getUser().getId(), GroupChatActivity.this.isGroupOwner());
                                break;
                            case 2:
                                if (kickTask == null) {
                                    kickTask = new KickMemberTask(GroupChatActivity.this);
                                }
                                kickTask.kickMember(message.getUser());
                                break;
                            default:
                                break;
                        }
                    }
                });
                if (!isFinishing()) {
                    actionDialog.show();
                }
            }
        }
    }

}
