/*
 * Runs a one-to-one chat screen. It reads the chat and the sender identity from intent extras,
 * shows cached messages when they have not expired, and then asks the message manager for the
 * first messages, the chat detail or new messages, depending on whether a chat id and a login user
 * are known. Results come back through observers that initChat registers and onDestroy removes;
 * they replace the chat, users and avatar id, then refresh the input controls, the self-destruct
 * countdown and the title. A Handler drives a typing-indicator footer and a throttled poll for new
 * messages while the user types. The morph panel lets the user pick the group owner, anonymous or
 * named sender role, and getSendParams sends that role with requests.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.NearbyUser;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSys;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.entities.chat.SingleChatDetailData;
import com.qualeto.android.mimi.models.entities.chat.SingleChatMessageResult;
import com.qualeto.android.mimi.models.entities.profile.NamedUser;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.observers.ChatResultObserver;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.network.ConnectivityMonitor;
import com.qualeto.android.mimi.network.EventObserver;
import com.qualeto.android.mimi.ui.ChatInfoLauncher;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.setting.SetUserInfoActivity;
import com.qualeto.android.mimi.ui.apdaters.chat.ChatMessageAdapter;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.mimi.ui.widgets.chat.InputtingMessageItem;
import com.qualeto.android.mimi.ui.widgets.chat.MorphPanel;
import com.qualeto.android.mimi.ui.widgets.chat.SingleChatItemView;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleChatActivity extends BaseChatActivity implements MorphPanel.MorphListener {
    private static final Logger logger = LoggerFactory.getLogger(SingleChatActivity.class);
    /**
     * Request code used by every start overload, so the caller receives the RESULT_OK that
     * handleResponse sets when a login user first appears.
     */
    private static final int REQUEST_CHAT_INFO = 9;
    /**
     * Id of the only item in the avatar action dialog.
     */
    private static final int ITEM_ID_REPORT = 1;
    // 消息处理器的消息类型
    private static final int MESSAGE_ADD_INPUT = 1;
    private static final int MESSAGE_REMOVE_INPUT = 2;
    private static final int MESSAGE_POLL_RECEIVED = 3;
    private static final int MESSAGE_POLL_WRITING = 4;
    /**
     * Milliseconds the typing footer stays after the last inputting event; each new event restarts
     * this timer.
     */
    private static final long TEXT_WRITING_TIMEOUT = 15000L;
    /**
     * Minimum gap in milliseconds between two new-message loads started by MESSAGE_POLL_RECEIVED.
     */
    private static final long DATA_POLL_INTERVAL = 7000L;
    /**
     * Period of the MESSAGE_POLL_WRITING loop that runs while the local user is typing.
     */
    private static final long TEXT_WRITING_INTERVAL = 7000L;
    /**
     * Cleared by the first successful message result that has a chat id, so the max-read id is
     * reset once per activity instance.
     */
    private boolean firstEntry = true;
    /**
     * Set when a converser message arrives while this chat is not in the foreground; onResume then
     * reloads the detail, and detail or new-message results clear it.
     */
    private boolean pendingUnreadRefresh = false;
    /**
     * Current chat. It is replaced by the cached base in initChat, by detail results and by
     * message results that carry a chat.
     */
    private SingleChatBase chat;
    /**
     * Target ids that getSendParams uses only while the chat has no id, checked in the order
     * scopedUserId, nearbyUserId, sharedContactPno.
     */
    private String scopedUserId, nearbyUserId, sharedContactPno;
    /**
     * Avatar id from the latest detail or message result, sent back in getSendParams when set.
     */
    private String avatarId;
    /**
     * Header built in attachAdapter; it stays null when no header was added, and detail results
     * rebuild it.
     */
    private SingleChatItemView chatHeaderView;

    /**
     * footerShown tracks whether the typing footer is attached to the list, so it is never added
     * twice.
     */
    private boolean showKeyboard, footerShown;
    /**
     * Inflated from a ViewStub on the first running countdown. Until then it is null, and
     * updateTitle treats null as not shown.
     */
    private CountDownProgressBar countDownProgressBar;
    /**
     * Created once in updateCountDown and reattached each time the bar restarts.
     */
    private CountDownProgressBar.CountdownCallback countDownCallback;
    private MessageHandler messageHandler;
    /**
     * Typing footer built once on first use, then added to and removed from the list as needed.
     */
    private View inputtingFooterView;
    /**
     * Inflated from its stub on the first call to showRemarkGuidance.
     */
    private View remarkGuidanceView;
    /**
     * Inflated from its stub the first time a result reports the chat as unsupported.
     */
    private View unsupportedChatView;
    /**
     * Last title passed to updateTitle; chatUpdateListener applies it again when the cached chat
     * changes.
     */
    private String currentTitle;
    /**
     * Played once, when the unsupported view is first inflated.
     */
    private Animation slideInAnimation;
    /**
     * Identity passed in the intent. getSenderUser falls back to it, and updateInputState uses it
     * when no login or anonymous user is known.
     */
    private ScopedUser scopedUser;
    /**
     * Read from the intent; it decides the default avatar and the role an anonymous identity falls
     * back to.
     */
    private boolean isGroupOwner = false;
    /**
     * Starts as anonymous, takes the user service default in initChat, is adjusted by
     * refreshAvatar and is set by the morph panel callbacks. It is sent as "senderRole" in every
     * request built by getSendParams.
     */
    private MemberRole senderRole = MemberRole.ANONYMOUS_USER;


    /**
     * These extra keys must match the ones read in initChat.
     */
    public static Intent createIntent(Context packageContext, SingleChatBase chat, boolean showKeyboard, boolean startFromNotification) {
        Intent intent = new Intent(packageContext, SingleChatActivity.class);
        intent.putExtra("chat", chat);
        intent.putExtra("showKeyboard", showKeyboard);
        intent.putExtra("startFromPushNotification", startFromNotification);
        return intent;
    }

    /**
     * A null chat is logged as a non-fatal exception and no activity starts, so the caller never
     * gets a result for this request.
     */
    public static void start(Activity activity, SingleChatBase chat, boolean showKeyboard) {
        if (chat == null) {
            RuntimeException ex = new NullPointerException("single chat is null");
            com.crashlytics.android.Crashlytics.logException(ex);
        } else {
            startActivityWithIntent(activity, createIntent(activity, chat, showKeyboard, false));
        }
    }


    /**
     * This overload always asks for the keyboard. Optional extras are added only when non-null, so
     * initChat's containsKey check on "scoped_user" decides whether a scoped user is read.
     */
    public static void start(Activity activity, SingleChatBase chat, String scopedUserId,
                             ScopedUser scopedUser) {
        Intent intent = createIntent(activity, chat, true, false);
        if (scopedUserId != null) {
            intent.putExtra("scopedUserId", scopedUserId);
        }
        if (scopedUser != null) {
            intent.putExtra("scoped_user", scopedUser);
        }
        startActivityWithIntent(activity, intent);
    }

    /**
     * A null isGroupOwner is still put, and the getBoolean call in initChat then reads it as
     * false.
     */
    public static void start(Activity activity, SingleChatBase chat, String scopedUserId,
                             Boolean isGroupOwner) {
        Intent intent = createIntent(activity, chat, true, false);
        if (scopedUserId != null) {
            intent.putExtra("scopedUserId", scopedUserId);
        }
        intent.putExtra("isGroupOwner", isGroupOwner);
        startActivityWithIntent(activity, intent);
    }


    public static void start(Activity activity, SingleChatBase chat, ScopedUser scopedUser) {
        Intent intent = createIntent(activity, chat, true, false);
        if (scopedUser != null) {
            intent.putExtra("scoped_user", scopedUser);
        }
        startActivityWithIntent(activity, intent);
    }

    /**
     * All starts go through startActivityForResult with REQUEST_CHAT_INFO, so the caller can react
     * to RESULT_OK.
     */
    private static void startActivityWithIntent(Activity activity, Intent intent) {
        activity.startActivityForResult(intent, REQUEST_CHAT_INFO);
    }

    @Override
    public void clickOnAvatar(View avatar) {
        final ChatMessage message = (ChatMessage) avatar.getTag();
        if (!message.isFromLoginUser()) {
            SimpleArrayMap<Integer, Integer> actionLabelsMap = new SimpleArrayMap<Integer,
                    Integer>();
            actionLabelsMap.put(ITEM_ID_REPORT, com.qualeto.android.mimi.R.string.group_chat_action_report);
            ItemsDialogBuilder itemsDialogBuilder = new ItemsDialogBuilder(this, displayMetrics,
                    eventBus);
            itemsDialogBuilder.setTitle(com.qualeto.android.mimi.R.string.dialog_title_group_chat_action);
            itemsDialogBuilder.showItems(actionLabelsMap, new ItemsDialogBuilder.OnItemSelectListener() {
                @Override
                public void onItemSelected(int id) {
                    switch (id) {
                        case ITEM_ID_REPORT:
                            ReportDialog reportDialog = new ReportDialog(SingleChatActivity.this,
                                    displayMetrics, eventBus);
                            reportDialog.showReportDialog("chat/report", "mid",
                                    message.getMsgId(),
                                    Violation.getReportTypeAboutChat(message.getUser().isAnonymous()));
                            break;
                    }
                }
            });
            // The dialog is shown only while the activity is not finishing, so no window is
            // attached to an activity that is going away.
            if (!isFinishing()) {
                itemsDialogBuilder.show();
            }
        }
    }

    /**
     * Receives message-manager callbacks. Every handler except onSingleChatMessagesResult first
     * compares the chat id with this screen's chat and ignores events for other chats.
     */
    private ChatResultObserver chatDataListener = new ChatResultObserver() {
        @Override
        protected void onMessageReceived(String chatId) {
            if (chatId.equals(getChat().getChatId())) {
                // loadChat picks the right request for the current state: first messages, detail
                // or new messages.
                loadChat();
            }
        }

        @Override
        protected void onReadStateReceived(String chatId) {
            if (chatId.equals(getChat().getChatId())) {
                // 如果获得了新的消息，则直接重置TTL倒计时
                chat.setRemainTimeInMs(chat.getTotalTimeInMs());
                updateCountDown();
            }
        }

        @Override
        protected void onInputting(String chatId) {
            if (StringUtils.equals(chatId, chat.getChatId())) {
                // Posting to the handler shows the footer and restarts the 15000 ms removal timer
                // in one place.
                messageHandler.sendEmptyMessage(MESSAGE_ADD_INPUT);
            }
        }

        @Override
        protected void onSingleChatMessagesResult(ApiResponse response) {
            // The response is applied first because it may replace chat. The adapter is then
            // refilled from the cache only once a chat id exists, and the list scrolls to the
            // bottom in every case.
            handleResponse(response);
            if (StringUtils.isNotEmpty(chat.getChatId())) {
                List<ChatMessage> messages = appContainer.getMessageCache().getMessages(chat.getChatId());
                getMessageAdapter().setMessages(messages);
            }
            scrollToBottom();
        }

        @Override
        protected void onSingleChatDetail(SingleChatDetailData detailData) {
            // Details for another chat are ignored, so a slow reply for an earlier chat cannot
            // overwrite this screen.
            if (!StringUtils.equals(chat.getChatId(), detailData.getChat().getChatId())) {
                return;
            }
            // A fresh detail already holds the unread state, so a pending refresh from
            // onNewMessagesLoaded is no longer needed.
            pendingUnreadRefresh = false;
            chat = (SingleChatBase) detailData.getChat();
            currentUser = detailData.getLoginUser();
            defaultUser = detailData.getAnonymousUser();
            avatarId = detailData.getAvatarId();

            // Unread count is cleared because the user is now viewing this chat.
            messageManager.clearUnread(chat.getChatId());
            updateInputState();
            updateCountDown();
            invalidateOptionsMenu();
            hideInputtingIfReplied();
            // The header exists only if attachAdapter found converser data when it ran.
            if (chatHeaderView != null) {
                chatHeaderView.buildView(chat);
            }
            List<ChatMessage> messages = appContainer.getMessageCache().getMessages(chat.getChatId());
            getMessageAdapter().setMessages(messages);
            scrollToBottom();
        }

        @Override
        protected void onDetailFailed(String chatId, int status, String msg) {
            if (!StringUtils.equals(chat.getChatId(), chatId)) {
                return;
            }
            // A block by the converser disables send, text, add and emoticon controls and shows
            // the blocked hint; organisation validation and low credit open their dialogs; any
            // other non-blank message is toasted for a long time. The title goes back to the start
            // label in every case.
            if (status == MobileErrorCode.CHAT_MESSAGE_BLOCKED_BY_CONVERSER.getCode()) {
                sendButton.setEnabled(false);
                editBox.setEnabled(false);
                addButton.setEnabled(false);
                emoticonButton.setEnabled(false);
                editBox.setHint(com.qualeto.android.mimi.R.string.chat_blocked_by_converser);
            } else if (status == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {
                CircleHelper.showOrgValidationDialog(SingleChatActivity.this, msg);
            } else if (status == MobileErrorCode.INADEQUATE_CREDIT_LEVEL.getCode()) {
                UserProfile userProfile = UserProfileLoader.getInstance().getProfile();
                showPrivilegeDialog(UserProfileLoader.getInstance().getPrivilege(), "发起私聊");
            } else if (StringUtils.isNotBlank(msg)) {
                toastHelper.showText(msg, Toast.LENGTH_LONG);
            }
            updateTitle(getString(com.qualeto.android.mimi.R.string.chat_detail_start));
            invalidateOptionsMenu();
        }

        @Override
        protected void onNewMessagesLoaded(String chatId, int newMessageCount) {
            // Events for other chats are ignored. Every event for this chat still ends by
            // reloading the adapter from the message store, even when newMessageCount is 0.
            if (!StringUtils.equals(chatId, chat.getChatId())) {
                return;
            }
            // Only a non-zero count refreshes the adapter, hides the typing footer and checks the
            // countdown.
            if (newMessageCount > 0) {
                pendingUnreadRefresh = false;
                List<ChatMessage> newMessages = appContainer.getMessageCache().getMessages(chat.getChatId());
                onMessagesLoaded(newMessages);
                hideInputtingIfReplied();
                ChatMessage msg = appContainer.getMessageCache().getLastMessage(chat.getChatId());
                // A new user message from the converser restarts the self-destruct timer, but only
                // while this chat is in the foreground.
                if (msg != null && msg.isUserMessage() && !msg.isFromLoginUser()) {
                    if (messageManager.isChatInForeground(chat.getChatId())) {
                        // Example: a total of 600000 ms sets the remaining time back to 600000 and
                        // stamps the calculation time now. The base is saved so that a later
                        // restore measures elapsed time from this moment.
                        chat.setRemainTimeInMs(chat.getTotalTimeInMs());
                        chat.setLastCalRemainTimeInMs(System.currentTimeMillis());
                        appContainer.getChatBaseCache().saveBase(chat);
                        updateCountDown();
                    } else {
                        // When the chat is in the background, the reset waits until onResume
                        // reloads the detail.
                        pendingUnreadRefresh = true;
                    }
                }
            }
            List<ChatMessage> messages = appContainer.getMessageCache().getMessages(chat.getChatId());
            getMessageAdapter().setMessages(messages);
        }

        private void handleResponse(ApiResponse response) {
            // Status 0 is success; every other code takes the failure branch.
            if (response.getStatusCode() == 0) {
                SingleChatMessageResult result = (SingleChatMessageResult) response.getData();
                // An unsupported chat slides in a notice; a supported one hides any notice shown
                // before.
                updateSupportView(result.isSupportChat());
                if (result.getChat() != null) {
                    // 会存在取的时候为空的情况，不能覆盖
                    chat = (SingleChatBase) result.getChat();
                }
                // Built only when the adapter is still empty, so a reload never adds these
                // messages twice. The cast assumes that a knock notice only comes with a nearby
                // chat. The knock message comes first, then a system notice with an empty chat id.
                if (StringUtils.isNotEmpty(result.getKnockNotice())
                        && getMessageAdapter().getMessages().size() == 0) {
                    NearbySingleChat nearbyChat = (NearbySingleChat) chat;
                    NearbyUser nearbyUser = nearbyChat.getNearbyConverser();
                    NearbyUser loginNearbyUser = settingsStore.getUserValue(NearbyUser.class,
                            "nearby_login_user", null);
                    ChatMessage knock = buildKnockMessage(nearbyChat, nearbyUser,
                            loginNearbyUser);
                    getMessageAdapter().addMessage(knock);
                    ChatMessage sysmsg = buildSystemMessage("", result.getKnockNotice());
                    getMessageAdapter().addMessage(sysmsg);
                } else if (StringUtils.isNotEmpty(result.getSystemAlert())
                        && getMessageAdapter().getMessages().size() == 0) {
                    String systemAlert = result.getSystemAlert();
                    ChatMessage sysmsg = buildSystemMessage(chat.getChatId(), systemAlert);
                    getMessageAdapter().addMessage(sysmsg);
                }
                // Any returned message may be a converser reply, so the typing footer may be
                // removed.
                if (!AppUtils.isCollectionEmpty(result.getMessages())) {
                    hideInputtingIfReplied();
                }
                // needUpdate must be captured before currentUser is overwritten. RESULT_OK is set
                // only when this response turns a missing login user into a present one, which
                // tells the activity that started this screen with REQUEST_CHAT_INFO.
                boolean needUpdate = currentUser == null;
                currentUser = result.getLoginUser();
                defaultUser = result.getAnonymousUser();
                avatarId = result.getAvatarId();

                if (needUpdate && currentUser != null) {
                    setResult(RESULT_OK);
                }

                updateInputState();
                updateCountDown();
                // A pending knock replaces whatever title updateCountDown has just set.
                if (isKnockPending()) {
                    updateTitle(getString(com.qualeto.android.mimi.R.string.label_chat_knock));
                }
                invalidateOptionsMenu();
                // Runs once per activity, on the first success that has a chat id. It resets the
                // max-read id to null.
                if ((chat.getChatId() != null) && firstEntry) {
                    firstEntry = false;
                    appContainer.getChatBaseCache().setMaxAsReadId(chat.getChatId(), null);
                }
            } else {
                // The same outcomes as onDetailFailed, but the fallback toast is short and the
                // credit check comes before the organisation check.
                if (response.getStatusCode() == MobileErrorCode.CHAT_MESSAGE_BLOCKED_BY_CONVERSER.getCode()) {
                    sendButton.setEnabled(false);
                    editBox.setEnabled(false);
                    addButton.setEnabled(false);
                    emoticonButton.setEnabled(false);
                    editBox.setHint(com.qualeto.android.mimi.R.string.chat_blocked_by_converser);
                } else if (response.getStatusCode() == MobileErrorCode.INADEQUATE_CREDIT_LEVEL.getCode()) {
                    UserProfile userProfile = UserProfileLoader.getInstance().getProfile();
                    showPrivilegeDialog(UserProfileLoader.getInstance().getPrivilege(), "发起私聊");
                } else if (response.getStatusCode() == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {
                    CircleHelper.showOrgValidationDialog(SingleChatActivity.this, response.getErrMsg());
                } else if (StringUtils.isNotBlank(response.getErrMsg())) {
                    toastHelper.showText(response.getErrMsg(), Toast.LENGTH_SHORT);
                }
                updateTitle(getString(com.qualeto.android.mimi.R.string.chat_detail_start));
                invalidateOptionsMenu();
            }
        }

    };

    /**
     * Any connectivity event reloads the chat, so data missed while offline is fetched.
     */
    private EventObserver networkObserver = new EventObserver() {
        @Override
        protected void onNetworkEvent() {
            loadChat();
        }
    };

    /**
     * Reacts only to cache changes keyed by this chat's id while a user is logged in. It applies
     * the last title again and refreshes the input state and countdown.
     */
    private ObservableCache.Observer2 chatUpdateListener =
            new ObservableCache.Observer2() {
                @Override
                public void onChanged(ObservableCache.ChangeEvent event) {
                    if (userService.isLoggedIn()) {
                        if (StringUtils.equals(chat.getChatId(), event.getKey())) {
                            updateTitle(currentTitle);
                            updateInputState();
                            updateCountDown();
                        }
                    }
                }
            };

    @Override
    protected ScopedUser getSenderUser() {
        ScopedUser ret = super.getSenderUser();
        return ret == null ? scopedUser : ret;
    }


    @Override
    protected void initChat(Bundle savedInstanceState) {
        slideInAnimation = AnimationUtils.loadAnimation(this, com.qualeto.android.mimi.R.anim.slide_from_top);

        Bundle extras = getIntent().getExtras();
        // Extras are read without a null check, so every start path must supply them.
        showKeyboard = extras.getBoolean("showKeyboard");
        scopedUserId = extras.getString("scopedUserId");
        sharedContactPno = extras.getString("sharedContactPno");
        chat = (SingleChatBase) extras.get("chat");
        isGroupOwner = extras.getBoolean("isGroupOwner");
        // The scoped user is read only when the key is present; start omits it when it is null.
        if (getIntent().getExtras().containsKey("scoped_user")) {
            scopedUser = (ScopedUser) getIntent().getExtras().getSerializable("scoped_user");
        }

        // The default role saved by setSenderRole on an earlier visit takes over from the
        // anonymous starting value.
        if (userService.getDefaultSenderRole() != null) {
            senderRole = userService.getDefaultSenderRole();
        }

        updateTitle(getString(isKnockPending() ? com.qualeto.android.mimi.R.string.label_chat_knock : com
                .qualeto.android.mimi.R.string.chat_detail_start));
        if (chat != null) {
            if (chat.getChatId() != null) {
                // A cached base replaces the intent's chat, so TTL fields and flags come from the
                // cache.
                ChatBase oldBase = appContainer.getChatBaseCache().getBase(chat.getChatId());
                if (oldBase != null) {
                    chat = (SingleChatBase) oldBase;
                    Long ttl = chat.getRemainTimeInMs();
                    List<ChatMessage> messages = appContainer.getMessageCache().getMessages
                            (chat.getChatId());
                    // Cached messages are shown only when there is no TTL or it has not run out.
                    // Example: a ttl of 300000 with the last calculation 100000 ms ago shows them;
                    // 400000 ms ago does not.
                    if ((ttl == null || System.currentTimeMillis() -
                            chat.getLastCalRemainTimeInMs() < ttl)
                            && !AppUtils.isCollectionEmpty(messages)) {
                        getMessageAdapter().setMessages(messages);
                        updateCountDown();
                        // Selects the last adapter position, so the list opens at the newest
                        // message.
                        messageList.setSelection(getMessageAdapter().getCount() - 1);
                        // Walks backward to the newest message with STATUS_NORMAL and records its
                        // id as the max-read id, stopping at the first match.
                        for (int i = messages.size() - 1; i >= 0; i--) {
                            if (messages.get(i).getStatus() == ChatMessage.STATUS_NORMAL) {
                                appContainer.getChatBaseCache().setMaxAsReadId(chat.getChatId(), messages.get(i).getMsgId());
                                break;
                            }
                        }

                    }
                }
            }
        }

        boolean startFromPushNotification = extras.getBoolean("startFromPushNotification");
        // When started from a push notification, adapter creation and the nearby target id are
        // skipped here.
        if (!startFromPushNotification) {
            // Called only for its effect; the returned adapter is not used.
            getMessageAdapter();
            if (chat instanceof NearbySingleChat) {
                NearbySingleChat nearbyChat = (NearbySingleChat) chat;
                NearbyUser nearbyUser = nearbyChat.getNearbyConverser();
                // Used by getSendParams when the chat has no id and no scopedUserId was passed.
                nearbyUserId = nearbyUser.getId();
            }
        }

        // Set when the remark guidance is shown, so it is never offered again.
        String keyRemark = "has_show_remark_chat_guidance";

        // 是否已经显示过针对会话列表和聊天的自定义标签的引导
        if (chat.getChatId() != null &&
                StringUtils.isEmpty(chat.getRemark()) &&
                !settingsStore.getUserValue(boolean.class, keyRemark, false)) {

            // 重新进入相同聊天详情界面的次数
            String keyTimesEnter = "times_enter_single_chat_activity";

            // Anonymous subclass that keeps the generic map type for deserialising the stored
            // counts.
            TypeReference<Map<String, Integer>> typeRef = new TypeReference<Map<String, Integer>>() {
            };
            Map<String, Integer> timesEnterMap = null;
            try {
                timesEnterMap = settingsStore.getUserValue(typeRef, keyTimesEnter, null);
                if (timesEnterMap == null) {
                    timesEnterMap = new HashMap<String, Integer>();
                }

                // Counts entries per chat id. The first entry stores 1. The second entry stores 2
                // and shows the guidance if guidance 8 is not yet marked shown. Later entries only
                // count up.
                if (!timesEnterMap.containsKey(chat.getChatId())) {
                    timesEnterMap.put(chat.getChatId(), 1);
                } else {
                    int times = timesEnterMap.get(chat.getChatId());
                    times++;
                    timesEnterMap.put(chat.getChatId(), times);

                    if (times == 2 && !appContainer.getUserSettingsCache().isGuidanceShown(8)) {
                        showRemarkGuidance();

                        // 标记已参看过自定义标签的引导
                        settingsStore.saveUserValue(true, keyRemark);
                    }
                }
                // The updated counts are saved on every pass through this block.
                settingsStore.saveUserValue(timesEnterMap, keyTimesEnter);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
        }

        //针对进入详情界面时首次引导
        if (appContainer.getUserSettingsCache().isFirstEnterSingleChatActivity()) {
            showErrorDialog(com.qualeto.android.mimi.R.string.dialog_title_single_chat_faq, com
                    .qualeto.android.mimi.R.string.dialog_message_guidance_for_single_chat);
            appContainer.getUserSettingsCache().dismissFirstEnterSingleChatActivity();
        } else if (showKeyboard) {
            focusInput();
        }

        messageHandler = new MessageHandler();

        registerObservers();

        loadChat();
    }


    /**
     * Subscribes to message results, chat-base cache changes and connectivity events;
     * unregisterObservers removes the same three.
     */
    private void registerObservers() {
        messageManager.addObserver(chatDataListener);
        appContainer.getChatBaseCache().addObserver(chatUpdateListener);
        ConnectivityMonitor.getInstance().addObserver(networkObserver);
    }

    private void unregisterObservers() {
        messageManager.deleteObserver(chatDataListener);
        ConnectivityMonitor.getInstance().deleteObserver(networkObserver);
        appContainer.getChatBaseCache().removeObserver(chatUpdateListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the detail that was put off while a converser message arrived with the chat in
        // the background.
        if (pendingUnreadRefresh && chat.getChatId() != null) {
            messageManager.loadChatDetail(chat.getChatId());
        }
    }

    @Override
    protected void onDestroy() {
        // Observers are removed and every queued handler message is dropped, so delayed polls or
        // footer removals never run after destroy.
        unregisterObservers();
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onInputChanged(Editable editable) {
        // Text changes can arrive before initChat creates the handler, hence the null check.
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(MESSAGE_POLL_WRITING);
        }
    }

    @Override
    protected ChatBase getChat() {
        return chat;
    }

    @Override
    protected void attachAdapter(ChatMessageAdapter adapter) {
        if (messageList.getHeaderViewsCount() == 0 &&
                (chat.getConverserAvatar() != null
                        || ((chat instanceof NearbySingleChat) && ((NearbySingleChat) chat)
                        .getNearbyConverser() !=
                        null)
                        || (chat instanceof SecretSingleChat && ((SecretSingleChat) chat)
                        .getSecretId() != null))) {
            this.chatHeaderView = new SingleChatItemView(this);
            messageList.addHeaderView(this.chatHeaderView.buildView(chat));
        }
        messageList.setAdapter(adapter);
    }

    /**
     * The local elapsedTime holds the milliseconds elapsed since the remaining
     * time was last computed, and it stays 0 if that timestamp was never set. The bar then starts
     * from the stored remaining time minus that elapsed time. For example, with a total of 600000,
     * a stored remainder of 300000 and a last calculation 10000 ms ago, it calls start(600000,
     * 290000).
     */
    private void updateCountDown() {
        long elapsedTime = 0;
        // The countdown runs when the chat has a non-zero total and is not a nearby chat whose
        // knock is still unaccepted. Otherwise only the total is set to the default timeout.
        if (chat.getTotalTimeInMs() != 0 && (!(chat instanceof NearbySingleChat) || ((NearbySingleChat) chat).isKnockAccepted())) {
            if (chat.getLastCalRemainTimeInMs() > 0) {
                elapsedTime = System.currentTimeMillis() - chat.getLastCalRemainTimeInMs();
            }
            Long remainTimeInMs = chat.getRemainTimeInMs();
            // No remaining time, or less than has already passed, ends the countdown. The bar is
            // hidden and stopped, and the title says waiting for a reply when the last message is
            // from the user, or the start label otherwise.
            if (remainTimeInMs == null || remainTimeInMs < elapsedTime) {
                if (countDownProgressBar != null) {
                    AppUtils.setVisibilityIfChanged(countDownProgressBar, View.GONE);
                    countDownProgressBar.stop();
                    countDownProgressBar.setCountdownCallback(null);
                }

                if (getMessageAdapter().getCount() != 0 && getMessageAdapter().isLastMessageFromUser()) {
                    updateTitle(getString(com.qualeto.android.mimi.R.string.chat_waiting_for_reply));
                } else {
                    updateTitle(getString(com.qualeto.android.mimi.R.string.chat_detail_start));
                }
                return;
            }
            // The stub can inflate only once, so the bar is kept after the first inflation.
            if (countDownProgressBar == null) {
                countDownProgressBar = (CountDownProgressBar)
                        ((ViewStub) findViewById(com.qualeto.android.mimi.R.id.count_down_progress_stub)).inflate()
                                .findViewById
                                        (com.qualeto.android.mimi.R.id.progress);
            }
            if (countDownCallback == null) {
                countDownCallback = new CountDownProgressBar.CountdownCallback() {
                    @Override
                    public void onFinish(View progressView) {
                        AppUtils.setVisibilityIfChanged(countDownProgressBar, View.GONE);
                        updateTitle(getString(com.qualeto.android.mimi.R.string.chat_detail_destoy));
                        // Records zero remaining time for this chat and redraws the messages so
                        // they reflect the finished timer.
                        messageManager.setRemainTime(chat.getChatId(), 0L
                        );
                        getMessageAdapter().notifyDataSetChanged();

                    }

                    @Override
                    public void onTick(long leftTimeInMillis) {
                        // Ticks under one second are ignored. Otherwise whole minutes and leftover
                        // seconds are shown with unit labels, and a zero part is left out.
                        // Example: 125000 ms gives 2 minutes and 5 seconds; 60000 ms gives only
                        // the minute part.
                        if (leftTimeInMillis < 1000) {
                            return;
                        }
                        long minutes, seconds;
                        long left = leftTimeInMillis;

                        minutes = left / (60 * 1000);
                        left = left % (60 * 1000);
                        seconds = left / 1000;

                        // 截短式format
                        StringBuilder sb = new StringBuilder();
                        if (minutes > 0) {
                            sb.append(minutes);
                            sb.append("分");
                        }
                        if (seconds > 0) {
                            sb.append(seconds);
                            sb.append("秒");
                        }

                        sb.append("后销毁");
                        // With a remark, the remark stays the title and the countdown moves to the
                        // subtitle.
                        if (StringUtils.isNotBlank(chat.getRemark())) {
                            setTitle(chat.getRemark());
                            setSubtitle(sb.toString());
                        } else {
                            setTitle(sb.toString());
                        }
                    }
                };
            }
            AppUtils.setVisibilityIfChanged(countDownProgressBar, View.VISIBLE);
            countDownProgressBar.setCountdownCallback(countDownCallback);
            countDownProgressBar.start(chat.getTotalTimeInMs(), remainTimeInMs
                    - elapsedTime);
        } else {
            // The default total applies only to the chat object held here; nothing is saved to the
            // cache.
            chat.setTotalTimeInMs(AppConstants.Timeouts.timeoutMillis);
        }
    }


    /**
     * The title is always stored, but it is applied only while the countdown bar is absent or
     * hidden, because ticks own the title while the bar shows.
     */
    private void updateTitle(String title) {
        currentTitle = title;
        if (countDownProgressBar == null || !countDownProgressBar.isShown()) {
            if (chat != null && StringUtils.isNotBlank(chat.getRemark())) {
                setTitle(chat.getRemark());
                setSubtitle(title);
            } else {
                setTitle(title);
                setSubtitle(null);
            }
        }
    }

    @Override
    protected boolean showInfoMenu() {
        if (chat instanceof SecretSingleChat) {
            SecretSingleChat ssc = (SecretSingleChat) chat;
            return (ssc.getSecretId() != null && ssc.getSecretContent() != null &&
                    ssc.getSecretImageUrl() != null);
        } else if (chat instanceof GroupSingleChat) {
            return ((GroupSingleChat)chat).getGroupChatId() != null;
        }
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case com.qualeto.android.mimi.R.id.action_info:
                // The bottom panel is cleared before chat info opens.
                bottomPan.clearPan();
                ChatInfoLauncher.openChatInfo(this, chat.getChatId());
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void refreshAvatar(final ScopedUser user) {
        // The default avatar is offered only when this screen was opened as a group owner.
        final String defaultAvatar = isGroupOwner() ? AppConstants
                .getDefaultAvatarUrl() :
                null;

        final String userAvatar = user.getAvatar();
        boolean isFirst = false;
        // A chat with no id and no scoped user id is brand new. The morph panel is shown so the
        // user can pick an identity.
        if (chat.getChatId() == null && (scopedUser == null || scopedUser.getId() == null)) {
            isFirst = true;
        }
        AppUtils.setVisibilityIfChanged(morphView, isFirst ? View.VISIBLE : View.GONE);
        if (!isFirst) {
            // For an existing chat the role must match the identity. An anonymous identity cannot
            // speak as a named user and falls back to owner or anonymous; a named identity moves
            // from anonymous or owner to named.
            if (user.isAnonymous()) {
                if (senderRole == MemberRole.NAMED_USER) {
                    senderRole = isGroupOwner ? MemberRole
                            .GROUP_OWNER : MemberRole.ANONYMOUS_USER;
                }
            } else {
                if (senderRole == MemberRole.ANONYMOUS_USER || senderRole == MemberRole
                        .GROUP_OWNER) {
                    senderRole = MemberRole.NAMED_USER;
                }
            }
        }

        // Once the profile is ready, the morph panel gets the default avatar, the identity's
        // avatar, the named profile and the role. The avatar matching the role is then shown, and
        // the input hint is refreshed.
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                MorphPanel morphPanel = bottomPan.getMorphPan();
                morphPanel.updateInfo(defaultAvatar, com.qualeto.android.mimi.R.string.morph_anonymous_user, userAvatar,
                        com.qualeto.android.mimi.R.string.morph_anonymous_user, userProfile
                                .getNamedUser(), senderRole);
                morphPanel.setListener(SingleChatActivity.this);
                if (senderRole == MemberRole.GROUP_OWNER) {
                    showAvatar(defaultAvatar);
                } else if (senderRole == MemberRole.ANONYMOUS_USER) {
                    showAvatar(userAvatar);
                } else if (senderRole == MemberRole.NAMED_USER) {
                    showAvatar(userProfile.getNamedUser().getAvatar());
                }
                updateInputHint();
            }
        }, false);
    }

    private void updateInputState() {
        // Secret and group single chats can block everyone at once; every chat can also be blocked
        // by the converser or by the login user.
        boolean isChatBlocked = false;
        if (chat instanceof SecretSingleChat) {
            isChatBlocked = ((SecretSingleChat) chat).isAllBlocked();
        } else if (chat instanceof GroupSingleChat) {
            isChatBlocked = ((GroupSingleChat) chat).isAllBlocked();
        }
        // The identity is taken in this order: currentUser, then defaultUser, then scopedUser. If
        // all three are null, the avatar is left unchanged.
        if (currentUser != null) {
            refreshAvatar(currentUser);
        } else if (defaultUser != null) {
            refreshAvatar(defaultUser);
        } else if (scopedUser != null) {
            refreshAvatar(scopedUser);
        }
        boolean isConverserBlocked = chat.isBlockedByConverser();
        boolean isLoginUserBlocked = chat.isBlockedByLoginUser();
        boolean enabled = !isChatBlocked && !isConverserBlocked && !isLoginUserBlocked;
        // Send also needs non-blank text, so restoring input never enables sending an empty
        // message.
        sendButton.setEnabled(enabled && StringUtils.isNotBlank(editBox.getText().toString()));
        editBox.setEnabled(enabled);
        if (!enabled) {
            // The hint blames the login user when the login user or the whole chat is blocked, and
            // blames the converser otherwise.
            editBox.setHint(getString(isLoginUserBlocked || isChatBlocked ? com.qualeto.android.mimi.R.string
                    .chat_blocked_by_login_user : com.qualeto.android.mimi.R.string.chat_blocked_by_converser));
        }
        if (!enabled) {
            // A blocked chat closes any open bottom panel.
            bottomPan.clearPan();
        }
    }

    @Override
    protected void refreshChatInfo() {
        // A nearby chat with an unaccepted knock that the login user did not start gets its
        // session removed and regenerated from the chat. Any other chat with an id loses its
        // remaining time, and the countdown bar stops.
        if ((chat instanceof NearbySingleChat) && !((NearbySingleChat) chat).isKnockAccepted() &&
        org.apache.commons.lang.BooleanUtils.isFalse(((NearbySingleChat) chat).getStartedByLoginUser())) {
            appContainer.getSessionCache().removeSession(chat.getChatId());
            appContainer.getSessionCache().saveSession(ChatSession.genChatSessionByChat(chat));
        }  else if (chat.getChatId() != null) {
            chat.setRemainTimeInMs(null);
             if (countDownProgressBar != null) {
                AppUtils.setVisibilityIfChanged(countDownProgressBar, View.GONE);
                countDownProgressBar.stop();
                countDownProgressBar.setCountdownCallback(null);
            }
        }

        // Resetting the throttle lets the next poll load at once instead of waiting out
        // DATA_POLL_INTERVAL.
        messageHandler.resetPoll();
        loadChat();
    }

    private void loadChat() {
        // No chat id means the chat is started from the send parameters. An id without a login
        // user needs the detail. Otherwise only new messages are fetched.
        if (chat.getChatId() == null) {
            messageManager.loadSingleChatMessages(getSendParams());
        } else if (currentUser == null) {
            messageManager.loadChatDetail(chat.getChatId());
        } else {
            messageManager.loadNewMessages(chat.getChatId(), false, null);
        }
    }


    @Override
    protected Map<String, Object> getSendParams() {
        Map<String, Object> params = new HashMap<String, Object>();
        String id = chat.getChatId();

        params.put("senderRole", senderRole.name());
        if (avatarId != null) {
            params.put("avatarId", avatarId);
        }
        if (id != null) {
            params.put("chatId", id);
        } else if (scopedUserId != null) {
            params.put("scopedUserId", scopedUserId);
        } else if (nearbyUserId != null) {
            params.put("nid", nearbyUserId);
        } else if (sharedContactPno != null) {
            params.put("pno", sharedContactPno);
        } else if (chat instanceof SecretSingleChat) {
            SecretSingleChat secretChat = (SecretSingleChat) chat;
            params.put("secretId", secretChat.getSecretId());
        }
        return params;
    }

    @Override
    protected void navigateToFeed() {
        // Opens the navigation screen on the chat tab.
        NavigationActivity.startWithTab(SingleChatActivity.this,
                MainTabItem.MainNaviTab.CHAT.name());
    }

    @Override
    protected int getInfoIcon() {
        return com.qualeto.android.mimi.R.drawable.ic_action_info_single_chat;
    }

    @Override
    protected boolean isGroupOwner() {
        return isGroupOwner;
    }

    private void showRemarkGuidance() {
        // The guidance is inflated and set up once: the text is set, the arrow points up and
        // aligns right with 20 dp right and 4 dp top margins, and a tap hides it. Every call plays
        // a fresh fade-in.
        if (remarkGuidanceView == null) {
            remarkGuidanceView = ((ViewStub) findViewById(com.qualeto.android.mimi.R.id.remark_guidance_stub)).inflate();
            ((TextView) remarkGuidanceView.findViewById(com.qualeto.android.mimi.R.id.content))
                    .setText(com.qualeto.android.mimi.R.string.guidance_remark);
            ImageView indicator = (ImageView) remarkGuidanceView.findViewById(com.qualeto.android.mimi.R.id
                    .indicator);
            indicator.setImageResource(com.qualeto.android.mimi.R.drawable.ic_guidance_indicator_up);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicator.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            params.rightMargin = AppUtils.dpToPx(displayMetrics, 20.0F);
            params.topMargin = AppUtils.dpToPx(displayMetrics, 4.0F);
            remarkGuidanceView.findViewById(com.qualeto.android.mimi.R.id.container).setOnClickListener(new View
                    .OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideRemarkGuidance(view);
                }
            });
        }
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), com
                .qualeto.android.mimi.R.anim.fade_in);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // The view becomes visible only as the fade starts, so it does not flash at full
                // opacity first.
                remarkGuidanceView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
            }
        });

        remarkGuidanceView.startAnimation(animation);
    }

    /**
     * Does nothing if the footer was never built; otherwise footerShown is cleared so the footer
     * can be added again.
     */
    private void hideInputtingFooter() {
        if (inputtingFooterView != null) {
            messageList.removeFooterView(inputtingFooterView);
            footerShown = false;
        }
    }

    /**
     * Builds once a placeholder message with the id "inputting", the converser's id and avatar and
     * empty text, rendered as a typing row.
     */
    private void showInputtingFooter() {
        if (inputtingFooterView == null) {
            ChatMessage msg = new ChatMessage();
            msg.setMsgId("inputting");
            msg.setTime(System.currentTimeMillis());
            msg.setChatId(chat.getChatId());

            ScopedUser converser = new ScopedUser(chat.getConverserId(), chat
                    .getConverserAvatar(), null, false);
            msg.setUser(converser);
            msg.setFromLoginUser(false);
            ChatMsgText chatMsgItem = new ChatMsgText();
            chatMsgItem.setContent("");
            msg.setChatMsgItem(chatMsgItem);
            inputtingFooterView = new InputtingMessageItem(this, displayMetrics).render
                    (msg, null, messageList);
        }
        // The footer is added only when it is not attached. The list scrolls only if the user was
        // already at the bottom, so reading older messages is not disturbed.
        if (!footerShown) {
            messageList.addFooterView(inputtingFooterView);
            footerShown = true;
            if (isAtBottom()) {
                scrollToBottom();
            }
        }
    }

    // 对方回复后移除“正在输入”提示
    private void hideInputtingIfReplied() {
        // Only a user message from the converser counts as a reply. Any queued footer display is
        // cancelled too, so the footer cannot come back right after.
        ChatMessage msg = appContainer.getMessageCache().getLastMessage(chat.getChatId());
        if (msg != null && msg.isUserMessage() && !msg.isFromLoginUser()) {
            hideInputtingFooter();
            messageHandler.removeMessages(MESSAGE_ADD_INPUT);
        }
    }

    private void updateSupportView(boolean isSupport) {
        // The slide-in plays only on first inflation; later calls just switch visibility.
        if (isSupport) {
            if (unsupportedChatView != null) {
                AppUtils.setVisibilityIfChanged(unsupportedChatView, View.GONE);
            }
        } else {
            if (unsupportedChatView == null) {
                ViewStub viewStub = (ViewStub) findViewById(com.qualeto.android.mimi.R.id.chat_unsupported_stub);
                unsupportedChatView = viewStub.inflate();
                unsupportedChatView.startAnimation(slideInAnimation);
            }
            AppUtils.setVisibilityIfChanged(unsupportedChatView, View.VISIBLE);
        }
    }

    private ChatMessage buildSystemMessage(String chatId, String systemAlert) {
        // System messages carry no user; the time is the moment they are built.
        ChatMessage sysmsg = new ChatMessage();
        sysmsg.setChatId(chatId);
        sysmsg.setTime(System.currentTimeMillis());
        ChatMsgSys chatMsgItem = new ChatMsgSys();
        chatMsgItem.setContent(systemAlert);
        sysmsg.setChatMsgItem(chatMsgItem);
        return sysmsg;
    }

    private ChatMessage buildKnockMessage(NearbySingleChat nearbychat, NearbyUser
            nearbyUser, NearbyUser loginNearbyUser) {
        // When the login user started the chat, the message is marked as not from the login user
        // and holds the converser's knock question. Otherwise it is marked as from the login user
        // and holds the login user's own question. The local id is taken from the current time.
        boolean startByLogin = org.apache.commons.lang.BooleanUtils.isTrue(nearbychat.getStartedByLoginUser());
        ChatMessage knock = new ChatMessage();
        if (nearbychat.getNearbyConverser() != null) {
            knock.setUser(new ScopedUser(nearbychat.getNearbyConverser().getId
                    (), nearbychat.getConverserAvatar(), null, true));
        }
        knock.setChatId(nearbychat.getChatId());
        knock.setTime(System.currentTimeMillis());
        knock.setFromLoginUser(!startByLogin);
        knock.setLocalId("" + System.currentTimeMillis());
        ChatMsgText chatMsgItem = new ChatMsgText();
        chatMsgItem.setContent(startByLogin ? nearbyUser.getKnockQuestion() : loginNearbyUser
                .getKnockQuestion());
        knock.setChatMsgItem(chatMsgItem);
        return knock;
    }

    private boolean isKnockPending() {
        // Only a nearby chat whose converser requires a knock that is not yet accepted counts as
        // pending; every other chat type returns false.
        if (chat instanceof NearbySingleChat) {
            NearbySingleChat nearbyChat = (NearbySingleChat) chat;
            NearbyUser nearbyUser = nearbyChat.getNearbyConverser();
            return (nearbyUser != null && org.apache.commons.lang.BooleanUtils.isTrue(nearbyUser.getKnockNeeded()) &&
                    !nearbyChat.isKnockAccepted());
        } else {
            return false;
        }
    }


    /**
     * The no-argument Handler constructor binds to the looper of the constructing thread, here the
     * one running initChat. All queued messages run there.
     */
    private class MessageHandler extends Handler {

        /**
         * Zero makes the first poll load at once.
         */
        private long lastPollTime = 0;

        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_ADD_INPUT:
                    // Each typing event shows the footer and restarts its removal timer. Example:
                    // events at 0 and 10000 ms remove the footer at 25000 ms.
                    showInputtingFooter();
                    messageHandler.removeMessages(MESSAGE_REMOVE_INPUT);
                    messageHandler.sendEmptyMessageDelayed(MESSAGE_REMOVE_INPUT, TEXT_WRITING_TIMEOUT);
                    break;

                case MESSAGE_REMOVE_INPUT:
                    hideInputtingFooter();
                    break;

                case MESSAGE_POLL_RECEIVED:
                    // Throttles loads to one per DATA_POLL_INTERVAL. Example: a poll 3000 ms after
                    // the last load is rescheduled 4000 ms later; one after 8000 ms loads now and
                    // restarts the clock.
                    long sinceLastPoll = System.currentTimeMillis() - lastPollTime;
                    if (sinceLastPoll > DATA_POLL_INTERVAL) {
                        lastPollTime = System.currentTimeMillis();
                        if (chat != null && chat.getChatId() != null) {
                            messageManager.loadNewMessages(chat.getChatId(), false, null);
                        }
                    } else {
                        // Removing queued copies before posting keeps at most one delayed poll
                        // pending.
                        messageHandler.removeMessages(MESSAGE_POLL_RECEIVED);
                        messageHandler.sendEmptyMessageDelayed(MESSAGE_POLL_RECEIVED, DATA_POLL_INTERVAL - sinceLastPoll);
                    }
                    break;

                // This loop keeps re-posting itself every TEXT_WRITING_INTERVAL only while all
                // four checks allow it. When any check fails, the queued copies are dropped and
                // the loop ends until the next text change starts it again.
                case MESSAGE_POLL_WRITING:
                    if (!keyboardShown || editBox.getEditableText().toString().length() <= 0
                            || !MainApplication.isInForeground() || !AppUtils.isScreenOn()) {
                        messageHandler.removeMessages(MESSAGE_POLL_WRITING);
                        break;
                    }
                    // Polling needs a chat id; the writing loop continues even without one.
                    if (chat != null && chat.getChatId() != null) {
                        messageHandler.sendEmptyMessage(MESSAGE_POLL_RECEIVED);
                    }
                    // Removing first keeps only one copy of the loop queued, however often text
                    // changes post it.
                    messageHandler.removeMessages(MESSAGE_POLL_WRITING);
                    messageHandler.sendEmptyMessageDelayed(MESSAGE_POLL_WRITING, TEXT_WRITING_INTERVAL);
                    break;
            }
        }

        /**
         * Also drops any delayed poll, so the next request is not held back by an earlier
         * schedule.
         */
        public void resetPoll() {
            lastPollTime = 0;
            removeMessages(MESSAGE_POLL_RECEIVED);
        }
    }

    private void hideRemarkGuidance(View view) {
        // Fades the guidance out, then sets it to GONE.
        Animation animation =
                AnimationUtils.loadAnimation(getApplicationContext(), com.qualeto.android
                        .mimi.R.anim.fade_out);
        AppUtils.startAnimationThenSetVisibility(remarkGuidanceView, animation, View.GONE);
        // This records the same guidance id that initChat checks, so the remark guidance is not
        // offered again.
        appContainer.getUserSettingsCache().setGuidanceShown(8);
    }

    /**
     * With the morph view visible, the tap goes to the bottom panel. Otherwise a dialog explains
     * that the avatar cannot be changed in this chat, naming the login user or else the scoped
     * user, with an anonymous label when that identity is anonymous.
     */
    public void clickOnMorphPan(View view) {
        if (morphView.getVisibility() == View.VISIBLE) {
            bottomPan.clickOnMorphPan(view);
        } else if (currentUser != null && currentUser.getId() != null) {
            ThemedAlertDialogBuilder hasContentNeutralDialogBuilder =
                    new ThemedAlertDialogBuilder(this, displayMetrics, new EventBus());
            hasContentNeutralDialogBuilder.setMessage(getString(com.qualeto.android.mimi.R.string
                    .dialog_message_warning_can_not_change_avatar_in_single_chat, currentUser
                    .isAnonymous() ? "匿名" : currentUser.getName()))
                    .setNeutralButton(com.qualeto.android.mimi.R.string.default_negative_button_text_only, null);
            hasContentNeutralDialogBuilder.show();
        } else if (scopedUser != null && scopedUser.getId() != null) {
            ThemedAlertDialogBuilder hasContentNeutralDialogBuilder =
                    new ThemedAlertDialogBuilder(this, displayMetrics, new EventBus());
            hasContentNeutralDialogBuilder.setMessage(getString(com.qualeto.android.mimi.R.string
                    .dialog_message_warning_can_not_change_avatar_in_single_chat, scopedUser
                    .isAnonymous() ? "匿名" : scopedUser.getName()))
                    .setNeutralButton(com.qualeto.android.mimi.R.string.default_negative_button_text_only, null);
            hasContentNeutralDialogBuilder.show();
        }
    }


    @Override
    public boolean canSelectOwner(String avatarUrl) {
        setSenderRole(MemberRole.GROUP_OWNER);
        showAvatar(avatarUrl);
        return true;
    }

    @Override
    public boolean canSelectAnonymous(String avatarUrl) {
        setSenderRole(MemberRole.ANONYMOUS_USER);
        showAvatar(avatarUrl);
        return true;
    }

    @Override
    public boolean canSelectNamedUser(NamedUser namedUser) {
        // Without a named profile the selection is refused and the profile setup screen opens
        // instead.
        if (namedUser == null) {
            startActivity(new Intent(this, SetUserInfoActivity.class));
            return false;
        } else {
            setSenderRole(MemberRole.NAMED_USER);
            showAvatar(namedUser.getAvatar());
            return true;
        }
    }

    /**
     * Keeps the morph panel, the saved default role that initChat reads next time, and the input
     * hint in step with the new role.
     */
    private void setSenderRole(MemberRole senderRole) {
        this.senderRole = senderRole;
        bottomPan.getMorphPan().setRole(this.senderRole);
        userService.setDefaultSenderRole(this.senderRole);
        updateInputHint();
    }

    private void updateInputHint() {
        // The hint is built from the stored profile's named user. A named role without a named
        // user leaves the current hint unchanged.
        NamedUser namedUser = AppModels.getInstance().
                getUserService().getUserSettings().getProfile().getNamedUser();
        if (senderRole == MemberRole.NAMED_USER && namedUser != null) {
            editBox.setHint(namedUser.getName() + "发言");
        } else if (senderRole == MemberRole.ANONYMOUS_USER) {
            editBox.setHint("匿名发言");
        } else if (senderRole == MemberRole.GROUP_OWNER) {
            editBox.setHint("群主发言");
        }
    }
}
