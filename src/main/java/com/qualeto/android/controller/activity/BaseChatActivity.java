/*
 * Runs a chat screen for the chat passed in the launching intent's "chat" extra. It wires a text
 * box, an add/emoticon/voice bottom pan and a lazily built message list, and sends text, image,
 * voice and shared items through the shared chat manager. Subclasses supply the chat, the HTTP
 * params, the menu icon and several hooks, and onCreate calls onActivityCreate before anything
 * else here reads getChat. Voice playback goes through the singleton voice message manager with a
 * per-tap status callback that updates list rows, marks voices read and prefetches later unread
 * voices. The proximity sensor and a screen-off wake lock switch playback between speaker and
 * earpiece.
 */
package com.qualeto.android.controller.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.util.SimpleArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.ArrayAlertDialogBuilder;
import com.qualeto.android.controller.BaseImageHandlerActivity;
import com.qualeto.android.controller.HeadsetPlugReceiver;
import com.qualeto.android.controller.OnKeyboardVisibilityListener;
import com.qualeto.android.controller.OnVoiceRecListener;
import com.qualeto.android.controller.ReportDialogBuilder;
import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.controller.adapter.ChatAdapter;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.DraftManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupChat;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSecret;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgTransientImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SendMessageResult;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.domain.VoiceAudition;
import com.qualeto.android.model.helper.AudioManagerHelper;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.BottomPanFacade;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.util.VoiceMessageManager;
import com.qualeto.android.view.ChatMoreNewMessageBar;
import com.qualeto.android.mimi.ui.widgets.chat.VoiceAuditionOptionsGallery;
import com.qualeto.android.view.VoiceBottomPan;
import com.qualeto.android.view.VoiceModeHintView;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

/**
 * Implements the scroll listener only to hide the new-message bar, and the sensor listener only
 * for proximity-driven voice routing.
 */
public abstract class BaseChatActivity extends
        BaseImageHandlerActivity implements AbsListView.OnScrollListener,
        SensorEventListener {

    protected enum LoadMode {
        REFRESH, RELOAD, LOADMORE, LOADHISTORY
    }

    @Inject
    protected InputMethodManager inputMethodManager;

    /**
     * Never assigned in this class, so it stays null unless a subclass sets it; voice and shared
     * messages then carry a null user id and avatar.
     */
    protected MobileScopedUser loginUser;

    protected ChatManager chatManager;

    /**
     * Kept current by the keyboard visibility listener handed to the bottom pan facade; nothing in
     * this class reads it.
     */
    protected boolean isKeyBoardShown;

    @Inject
    protected FileHelper fileHelper;

    @Inject
    protected DisplayMetrics displayMetrics;

    @Inject
    protected JacksonMapper jacksonMapper;

    @InjectView(R.id.chat_layer)
    protected TextView chatLayerView;

    @InjectView(R.id.new_messages_bar)
    protected ChatMoreNewMessageBar chatMoreNewMessageBar;

    /**
     * Built on first use by getAdapter, which also attaches it to the list, so other code should
     * go through getAdapter rather than this field.
     */
    protected ChatAdapter adapter;

    @InjectView(R.id.list_view)
    protected ListView listView;

    @InjectView(R.id.add)
    protected ImageView addButton;

    @InjectView(R.id.edit_box)
    protected EditText editBox;

    @InjectView(R.id.add_emoticon)
    protected ImageButton addEmoticonButton;

    @InjectView(R.id.add_voice)
    protected ImageView addVoiceButton;

    @InjectView(R.id.play_voice_mode)
    private TextView playVoiceModeView;

    @InjectView(R.id.send)
    protected ImageButton sendButton;

    @InjectView(R.id.container)
    private LinearLayout containerView;

    protected BottomPanFacade bottomPanFacade;

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private SensorManager sensorManager;

    private HeadsetPlugReceiver headsetPlugReceiver;
    private IntentFilter intentFilter;

    private VoiceModeHintView voiceModeHintView;

    /**
     * Holds the picked image path between handleImage and the selection screen's result, where it
     * is sent with the chosen autoRemove flag.
     */
    private String imagePath;
    /**
     * Set in onPlayStart and cleared when playback stops or finishes; play compares it with the
     * tapped voice id so a second tap on the playing voice stops it.
     */
    private String lastPlayVoiceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView; the indeterminate spinner
        // is hidden again in the observer's onReloadDone.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.older_activity_base_chat);

        Bundle bundle = getIntent().getExtras();
        // Without extras, or without a "chat" extra, the screen shows an expired toast and
        // finishes; the return keeps the rest of onCreate from wiring views and managers for a
        // chat that does not exist.
        if (bundle == null) {
            ContextToast.show(this, R.string.toast_operation_expired,
                    Toast.LENGTH_SHORT);
            finish();
            return;
        }

        if (bundle.get("chat") == null) {
            ContextToast.show(this, R.string.toast_operation_expired,
                    Toast.LENGTH_SHORT);
            finish();
            return;
        }
        // Send starts disabled and is only enabled by the text watcher below once the box holds
        // non-blank text.
        sendButton.setEnabled(false);
        addEmoticonButton.setEnabled(true);
        editBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // isNotBlank treats whitespace-only input such as "   " as empty, so it keeps send
                // disabled.
                boolean isSendEnabled = StringUtils.isNotBlank(s.toString());
                sendButton.setEnabled(isSendEnabled);
                onAfterTextChanged(s);
                // When voice messages are enabled in the config, send and voice share one slot:
                // non-blank text shows send and hides voice, empty text does the reverse. When
                // they are disabled, send is always shown.
                if (AppConfigManager.getInstance(BaseChatActivity.this)
                        .getConfigModule().isVoiceChatMessageEnabled()) {
                    if (isSendEnabled) {
                        Utils.setVisibility(sendButton, View.VISIBLE);
                        Utils.setVisibility(addVoiceButton, View.INVISIBLE);
                    } else {
                        Utils.setVisibility(sendButton, View.INVISIBLE);
                        Utils.setVisibility(addVoiceButton, View.VISIBLE);
                    }
                } else {
                    Utils.setVisibility(sendButton, View.VISIBLE);
                    Utils.setVisibility(addVoiceButton, View.INVISIBLE);
                }
            }
        });

        listView.setOnScrollListener(this);

        chatManager = ManagerCenter.getInstance().getChatManager();
        // The facade gets the list and edit box, a listener that records keyboard visibility into
        // isKeyBoardShown, a runnable that scrolls to the end, and the voice record client.
        bottomPanFacade = new BottomPanFacade(this, prefHelper, listView,
                editBox, new OnKeyboardVisibilityListener() {
                    @Override
                    public void onVisibilityChanged(boolean visible, int height) {
                        isKeyBoardShown = visible;
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        jumpToBottom();
                    }
                }, VoiceMessageManager.getInstance().getRecordClient());
        // Recording hides the audition gallery and stops any voice playback first. A finished
        // recording is turned into a voice message for this chat and sent, while a cancelled one
        // only brings the gallery back.
        bottomPanFacade.setOnVoiceRecListener(new OnVoiceRecListener() {
            @Override
            public void onStart() {
                VoiceAuditionOptionsGallery gallery = getVoiceAuditionOptionsGallery();
                Utils.setVisibility(gallery, View.INVISIBLE);
                if (VoiceMessageManager.getInstance().isPlaying())
                    VoiceMessageManager.getInstance().getRecordClient()
                            .stopPlay();
            }

            @Override
            public void onFinish(VoiceAudition voiceAudition, String filePath,
                    long duration) {
                VoiceAuditionOptionsGallery gallery = getVoiceAuditionOptionsGallery();
                Utils.setVisibility(gallery, View.VISIBLE);

                // A null loginUser yields a null sender id rather than a crash.
                String userId = loginUser == null ? null : loginUser.getId();
                ChatMessage chatMessage = chatManager.genVoiceMessage(
                        getChat().getChatId(), userId, duration, filePath,
                        voiceAudition);
                sendMessage(chatMessage);
            }

            @Override
            public void onCancel() {
                VoiceAuditionOptionsGallery gallery = getVoiceAuditionOptionsGallery();
                Utils.setVisibility(gallery, View.VISIBLE);
            }
        });

        // Both services are needed later: the sensor manager in onResume, onPause and onDestroy,
        // and the power manager for the wake lock used in onSensorChanged.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A proximity wake lock turns the screen off while something is near. It is acquired and
        // released from onSensorChanged.
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "Power");

        // This hint view also holds the speakerphone and headset flags that play, onSensorChanged
        // and the long-click toggle read.
        voiceModeHintView = new VoiceModeHintView(this, prefHelper,
                playVoiceModeView);

        // The bottom pan view is built by the facade and only attached here, under the container.
        containerView.addView(bottomPanFacade.getBottomPan());

        registerHeadsetPlugReceiver();

        // This is the first point where getChat is called after the subclass hook, so getChat must
        // return the chat once onActivityCreate returns.
        onActivityCreate(savedInstanceState);
        ManagerCenter.getInstance().getDraftManager()
                .loadChatDraft(getChat().getChatId(), new DraftManager.LoadDraftCallback() {
                    @Override
                    public void onLoadDraftSuccess(String id, String content) {
                        // A null draft leaves the box untouched. Setting non-null text fires the
                        // text watcher, so a non-blank draft enables send right away.
                        if (content != null) {
                            editBox.setText(content);
                        }
                    }
                });
        // The observer is added last and removed in onDestroy; the removal there is skipped when
        // onCreate returned early and chatManager is still null.
        addObservers();
    }

    /**
     * On unplug, the hint view and audio helper are told the headset is off, the hint is hidden if
     * a voice was playing, and playback is cancelled. On plug-in, the headset hint is shown while
     * a voice plays.
     */
    private void registerHeadsetPlugReceiver() {
        headsetPlugReceiver = new HeadsetPlugReceiver(
                new HeadsetPlugReceiver.HeadsetPlugCallback() {
                    @Override
                    public void onDisconnected() {
                        voiceModeHintView.setHeadsetOn(false);
                        if (VoiceMessageManager.getInstance().isPlaying()) {
                            voiceModeHintView.hide();
                        }
                        VoiceMessageManager.getInstance().cancel();
                        AudioManagerHelper.getInstance().setHeadsetOn(false);
                    }

                    @Override
                    public void onConnected() {
                        voiceModeHintView.setHeadsetOn(true);
                        if (VoiceMessageManager.getInstance().isPlaying()) {
                            voiceModeHintView
                                    .show(R.drawable.ic_voice_play_mode_headset,
                                            R.string.hint_play_voice_headset);
                        }
                        AudioManagerHelper.getInstance().setHeadsetOn(true);
                    }
                });
        // The filter carries only ACTION_HEADSET_PLUG, so the receiver sees nothing else.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Marks this chat as active in the shared manager; onPause sets it back to null.
        chatManager.setActiveChatId(getChat().getChatId());

        // Proximity readings arrive at the fastest rate, and onSensorChanged ignores them unless a
        // voice is playing without a headset.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                SensorManager.SENSOR_DELAY_FASTEST);
        // Any playback left over is cancelled, and the speaker or earpiece choice kept in the hint
        // view is applied again to the audio helper.
        VoiceMessageManager.getInstance().cancel();
        AudioManagerHelper.getInstance().setSpeakerphoneOn(
                voiceModeHintView.isSpeakerphoneOn());

        // The headset receiver is registered here and unregistered in onPause, in addition to the
        // registration made in onCreate.
        registerReceiver(headsetPlugReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The current text is saved as the draft on every pause, even when it is an empty string;
        // onCreate loads it back for the same chat id.
        ManagerCenter
                .getInstance()
                .getDraftManager()
                .saveChatDraft(getChat().getChatId(),
                        editBox.getText().toString());
        chatManager.setActiveChatId(null);
        VoiceMessageManager.getInstance().cancel();
        // Audio routing is reset after playback is cancelled, so leaving the screen drops the
        // speaker or earpiece mode set here.
        AudioManagerHelper.getInstance().reset();

        sensorManager.unregisterListener(this);
        unregisterReceiver(headsetPlugReceiver);
    }

    /**
     * Drawable shown on the info menu action for valid chats.
     */
    protected abstract int getInfoIconResId();

    /**
     * Subclass setup, run inside onCreate after the views, bottom pan and receivers exist but
     * before the draft is loaded.
     */
    protected abstract void onActivityCreate(Bundle savedInstanceState);

    /**
     * Called throughout, including from observer and voice callbacks, so it must not return null
     * after onActivityCreate.
     */
    protected abstract MobileChat getChat();

    /**
     * Gates the info action in the options menu.
     */
    protected abstract boolean isValidChat();

    public abstract void clickOnAvatar(View view);

    /**
     * Passed to the add bottom pan each time it is opened.
     */
    protected abstract boolean isGroupOwner();

    /**
     * Defaults to false, which keeps the like item out of the long-click dialog; subclasses
     * override it to allow likes.
     */
    protected boolean allowLikeMessage() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The info action is only inflated for a valid chat, and its icon comes from the subclass.
        if (isValidChat()) {
            getMenuInflater().inflate(R.menu.info_actions, menu);
            MenuItem item = menu.findItem(R.id.action_info);
            item.setIcon(getInfoIconResId());
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The keyboard is hidden and voice playback cancelled before the default home handling runs.
     */
    @Override
    protected void onHomePressed() {
        hideSoftKeyboard();
        VoiceMessageManager.getInstance().cancel();
        super.onHomePressed();
    }

    /**
     * Events carrying a chat id are ignored unless they match this chat, while preview updates
     * refresh the list for any chat.
     */
    private ChatObserver chatObserver = new ChatObserver() {
        // Per-activity flag so the shared item in the intent is sent at most once, after the first
        // load callback.
        boolean reloadDone = false;

        @Override
        protected void onSendMessageError(String chatId, int errCode,
                String errMsg) {
            // A send error for this chat shows its message only when it is non-blank, and always
            // redraws the list.
            if (StringUtils.equals(chatId, getChat().getChatId())) {
                if (StringUtils.isNotBlank(errMsg)) {
                    contextToast.show(errMsg, Toast.LENGTH_LONG);
                }
                getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onSendMessageSuc(SendMessageResult result) {
            if (StringUtils.equals(result.getChatId(), getChat().getChatId())) {
                // Dropping the "chatShareItem" extra after a successful send means doShare finds
                // nothing if it is reached again.
                getIntent().removeExtra("chatShareItem");
                jumpToBottom();
                onSendMessageFinish();
                getAdapter().notifyDataSetChanged();
            }
        }

        // Refreshes the list for any chat's preview change, with no chat id check.
        @Override
        protected void onUpdateChatPreviews() {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onReloadGroupChatMessage(Result result) {
            onReloadDone();
        }

        @Override
        protected void onLoadMoreGroupChatMessage(Result result) {
            onReloadDone();
        }

        @Override
        protected void onReloadSingleChatMessage(Result result) {
            onReloadDone();
        }

        // Each of the three load callbacks hides the spinner whatever the result, but only the
        // first one triggers doShare.
        private void onReloadDone() {
            setProgressBarIndeterminateVisibility(false);
            if (!reloadDone) {
                reloadDone = true;
                doShare();
            }
        }

        // Reads the Serializable "chatShareItem" extra. A SECRET share becomes a secret-card
        // message, a GROUP_CHAT share becomes a group-card message with optional text sent first,
        // and other share types send nothing.
        private void doShare() {
            if (getIntent().getSerializableExtra("chatShareItem") != null) {
                String userId = (loginUser == null) ? null : loginUser
                        .getId();
                String avatar = (loginUser == null) ? null : loginUser
                        .getAvatar();
                ShareInsideController.ShareInsideItemBase shareItem = (ShareInsideController.ShareInsideItemBase) getIntent()
                        .getSerializableExtra("chatShareItem");
                if (shareItem.getShareType() == ShareType.SECRET) {
                    ShareInsideController.ShareInsideSecrectItem secretItem = (ShareInsideController.ShareInsideSecrectItem) shareItem;
                    ChatMessage chatMessage = ChatMessage.genDefaultInstance(
                            getChat().getChatId(), userId, avatar, true);
                    ChatMsgSecret secret = new ChatMsgSecret();
                    secret.setSecretContent(secretItem.getSecrectContent());
                    secret.setSecretId(secretItem.getSecrectId());
                    secret.setSecretImageUrl(secretItem.getSecrectImage());
                    chatMessage.setChatMsgItem(secret);
                    sendMessage(chatMessage);
                } else if (shareItem.getShareType() == ShareType.GROUP_CHAT) {
                    ShareInsideController.ShareInsideGroupChatItem groupChatItem = (ShareInsideController.ShareInsideGroupChatItem) shareItem;
                    ChatMessage chatMessage = ChatMessage.genDefaultInstance(
                            getChat().getChatId(), userId, avatar, true);
                    ChatMsgGroupChat groupChat = new ChatMsgGroupChat();
                    groupChat.setChatId(groupChatItem.getGroupChatId());
                    groupChat.setChatName(groupChatItem.getGroupChatName());
                    groupChat.setDescription(groupChatItem.getGroupChatDesc());
                    groupChat.setImageUrl(groupChatItem.getGroupChatIcon());

                    chatMessage.setChatMsgItem(groupChat);
                    // The accompanying text is sent before the card, so it is added to the list
                    // first. Null or empty text is skipped, and sendTextMessage also clears the
                    // edit box.
                    String content = groupChatItem.getTextToSend();
                    if (!StringUtils.isEmpty(content)) {
                        sendTextMessage(content);
                    }
                    sendMessage(chatMessage);
                }
            }
        }
    };

    /**
     * Subclass hook called after a successful send to this chat, after the list has been scrolled
     * to the end.
     */
    protected abstract void onSendMessageFinish();

    /**
     * Called afresh for every send, so each request gets the params current at that moment.
     */
    protected abstract Map<String, Object> initHttpParams();

    /**
     * Called after each text change, once the send and voice buttons have been updated; empty by
     * default.
     */
    protected void onAfterTextChanged(Editable s) {
    }

    private void addObservers() {
        chatManager.addObserver(chatObserver);
    }

    private void removeObservers() {
        chatManager.deleteObserver(chatObserver);
    }

    /**
     * Opens or toggles the add pan; whether the user owns the group is passed through so the
     * facade can decide its options.
     */
    public void clickOnMainBottomPan(View view) {
        bottomPanFacade.clickOnAddBottomPan(view, isGroupOwner());
    }

    public void clickOnEmoticonBottomPan(View view) {
        bottomPanFacade.clickOnEmoticonBottomPan(view);
    }

    public void clickOnEmoticonItem(View view) {
        EmoticonHelper.clickOnEmoticonItem(editBox, view);
    }

    public void clickOnDeleteEmoticonItem(View view) {
        EmoticonHelper.clickOnDeleteEmoticonItem(editBox, view);
    }

    public void clickOnVoicePan(View view) {
        bottomPanFacade.clickOnVoiceBottomPan(view);
    }

    /**
     * Keeps the path for the later send, resets the capture helper, and opens the selection
     * screen, whose result comes back as CHAT_SELECT_IMAGE_ACTIVITY.
     */
    @Override
    protected void handleImage(String path) {
        imagePath = path;
        captureImageHelper.resetCaptureImage();
        ChatSelectImageActivity.startFrom(this, path);
    }

    /**
     * Sends the raw box text; the watcher keeps this button disabled while the text is blank.
     */
    public void clickOnSend(View view) {
        sendTextMessage(editBox.getText().toString());
    }

    /**
     * A voice message with normal status is simply played. Any other message, for example a failed
     * text, gets a resend-or-delete dialog, and resend passes the same ChatMessage object back
     * through sendMessage.
     */
    public void clickOnRetrySend(View view) {
        final ChatMessage chatMessage = (ChatMessage) view
                .getTag(R.id.chat_message_tag);
        if (chatMessage != null) {
            if (chatMessage.isVoice()
                    && chatMessage.getStatus() == ChatMessage.STATUS_NORMAL) {
                clickOnVoiceMessage(view);
            } else {
                SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
                items.put(ACTION_RESEND, R.string.message_action_resend);
                items.put(ACTION_DELETE, R.string.message_action_delete);

                ArrayAlertDialogBuilder builder = new ArrayAlertDialogBuilder(
                        this, displayMetrics, eventManager);
                builder.setTitle(R.string.dialog_title_message);
                builder.setItems(items,
                                new ArrayAlertDialogBuilder.OnCustomClickListener() {
                                    @Override
                                    public void onClick(int key) {
                                        switch (key) {
                                        case ACTION_RESEND:
                                            sendMessage(chatMessage);
                                            break;
                                        case ACTION_DELETE:
                                            getAdapter().removeSendFailedMessage(
                                                    chatMessage);
                                            break;
                                        }
                                    }
                                });
                // The dialog is not shown while the activity is finishing.
                if (!isFinishing()) {
                    builder.show();
                }
            }
        }
    }

    /**
     * Builds the message with userToSendMessage as sender, sends it, then clears the box. Clearing
     * fires the watcher, which disables send again.
     */
    private void sendTextMessage(String content) {
        ChatMessage chatMessage = chatManager.genTextMessage(getChat()
                .getChatId(), userToSendMessage(), content);
        sendMessage(chatMessage);
        editBox.setText("");
    }

    private void sendImageMessage(String path, boolean autoRemove) {
        ChatMessage chatMessage = chatManager.genImageMessage(getChat()
                .getChatId(), userToSendMessage(), path, autoRemove);
        sendMessage(chatMessage);
    }

    /**
     * The message goes to the chat manager with fresh HTTP params and is added to the list at
     * once; success or failure arrives later through chatObserver.
     */
    private void sendMessage(ChatMessage chatMessage) {
        chatManager.sendMessage(initHttpParams(), chatMessage);
        getAdapter().addChatMessage(chatMessage);
        jumpToBottom();
    }

    /**
     * The message is read from the view's plain tag, unlike voice taps, which use the keyed tag.
     * An image with an empty url opens nothing.
     */
    public void clickOnImageMessage(View view) {
        hideBottomPan();

        ChatMessage message = (ChatMessage) view.getTag();
        ChatMsgImg imgItem = (ChatMsgImg) message.getChatMsgItem();
        if (!StringUtils.isEmpty(imgItem.getUrl())) {
            ChatImageActivity.startFrom(this, imgItem.getUrl(),
                    imgItem.getThumbUrl());
        }
    }

    /**
     * The pan and keyboard are hidden first; a view without a message tag makes play just hide the
     * hint.
     */
    public void clickOnVoiceMessage(View view) {
        hideBottomPan();
        ChatMessage msg = (ChatMessage) view
                .getTag(R.id.chat_message_tag);
        play(msg);
    }

    /**
     * 隐藏键盘，bottompan
     */
    private void hideBottomPan() {
        Utils.hideSoftKeyboard(inputMethodManager, bottomPanFacade.getEditText()
                .getWindowToken());
        bottomPanFacade.hideBottomPan();
    }

    /**
     * 播放该语音消息及之后的所有语音消息(如果符合条件)
     */
    private void play(final ChatMessage chatMessage) {
        if (chatMessage == null) {
            voiceModeHintView.hide();
            return;
        }

        // The read state is captured before onPlayStart marks the voice read. Tapping an unread
        // voice therefore prefetches the later unread voices with play set to true, while tapping
        // a read one prefetches them without autoplay.
        final boolean read = chatManager.isVoiceRead(chatMessage);
        final ChatMsgVoice msgVoice = (ChatMsgVoice) chatMessage
                .getChatMsgItem();
        String voiceId = msgVoice.getVoiceId();
        // 点击当前播放的语音，需要停止播放
        if (VoiceMessageManager.getInstance().isPlaying()
                && StringUtils.equals(lastPlayVoiceId, voiceId)) {
            VoiceMessageManager.getInstance().cancel();
            return;
        }

        // Any current playback is cancelled before a new status callback is installed for this
        // tap.
        VoiceMessageManager.getInstance().cancel();
        VoiceMessageManager.getInstance().setVoiceMessageStatusCallback(
                new VoiceMessageManager.VoiceMessageStatusCallback() {
                    @Override
                    public void onDownloading(ChatMessage voiceMessage) {
                        ((ChatMsgVoice) voiceMessage.getChatMsgItem())
                                .setStatus(ChatMsgVoice.VoiceStatus.DOWNLOADING);
                        updateVoiceMessageState(voiceMessage);
                    }

                    @Override
                    public void onDownloadSuccess(ChatMessage voiceMessage) {
                        ((ChatMsgVoice) voiceMessage.getChatMsgItem())
                                .setStatus(ChatMsgVoice.VoiceStatus.EXIST);
                        updateVoiceMessageState(voiceMessage);
                        // After a download succeeds, the stored copy in the message center is
                        // updated. Prefetching only starts when the downloaded message is the
                        // tapped one, matched by server id or by local id.
                        ChatMessageCenter.getInstance().updateChatMessage(
                                chatMessage);
                        if (StringUtils.equals(voiceMessage.getMsgId(),
                                chatMessage.getMsgId())
                                || StringUtils.equals(
                                        voiceMessage.getLocalId(),
                                        chatMessage.getLocalId()))
                            batchDownloadVoiceByAfterMessage(voiceMessage,
                                    !read);
                    }

                    @Override
                    public void onDownloadFailed(ChatMessage voiceMessage) {
                        ((ChatMsgVoice) voiceMessage.getChatMsgItem())
                                .setStatus(ChatMsgVoice.VoiceStatus.FAILED);
                        updateVoiceMessageState(voiceMessage);
                    }

                    @Override
                    public void onDownloadCancel(ChatMessage voiceMessage) {
                        ((ChatMsgVoice) voiceMessage.getChatMsgItem())
                                .setStatus(ChatMsgVoice.VoiceStatus.INIT);
                        updateVoiceMessageState(voiceMessage);
                    }

                    @Override
                    public void onPlayStart(ChatMessage voiceMessage) {
                        ChatMsgVoice voiceItem = (ChatMsgVoice) voiceMessage
                                .getChatMsgItem();
                        // Recording the id here lets play recognise a second tap on the same
                        // voice.
                        lastPlayVoiceId = voiceItem.getVoiceId();
                        voiceItem.setStatus(ChatMsgVoice.VoiceStatus.PLAYING);
                        updateVoiceMessageState(voiceMessage);
                        // Only messages from other users are marked read, using their id and time,
                        // and both the list and the stored copy are updated.
                        if (!voiceMessage.isFromLoginUser()) {
                            chatManager.setVoiceRead(voiceMessage.getMsgId(),
                                    voiceMessage.getTime());
                            getAdapter().notifyDataSetChanged();
                            ChatMessageCenter.getInstance().updateChatMessage(
                                    chatMessage);
                        }
                        // The hint is only touched when playing through the earpiece or a headset;
                        // it is hidden if the manager already reports playing, and shown
                        // otherwise.
                        if (!voiceModeHintView.isSpeakerphoneOn()
                                || voiceModeHintView.isHeadsetOn()) {
                            if (VoiceMessageManager.getInstance().isPlaying())
                                voiceModeHintView.hide();
                            else
                                voiceModeHintView.show();
                        }
                    }

                    @Override
                    public void onPlayStop(ChatMessage voiceMessage) {
                        onPlayComplete(voiceMessage);
                    }

                    @Override
                    public void onPlayFinish(ChatMessage voiceMessage) {
                        onPlayComplete(voiceMessage);
                    }

                    // Shared end path for stop and finish. Clearing lastPlayVoiceId means the next
                    // tap on the same voice starts it again instead of stopping it, and the item
                    // returns to INIT status.
                    private void onPlayComplete(ChatMessage voiceMessage) {
                        lastPlayVoiceId = null;
                        ((ChatMsgVoice) voiceMessage.getChatMsgItem())
                                .setStatus(ChatMsgVoice.VoiceStatus.INIT);
                        updateVoiceMessageState(voiceMessage);
                        if (!voiceModeHintView.isSpeakerphoneOn()
                                || voiceModeHintView.isHeadsetOn())
                            voiceModeHintView.hide();
                    }
                });
        // The tapped voice is queued with play set to true; the manager then reports progress
        // through the callback installed above.
        VoiceMessageManager.getInstance().submitDownloadTask(chatMessage, true);
    }

    /**
     * 当前语音下载成功后，批量预下载之后的所有未读语音
     * 
     * @param play
     *            是否直接播放第一条下载成功的语音
     */
    private void batchDownloadVoiceByAfterMessage(
            ChatMessage downloadedVoiceMsg, boolean play) {
        // Walks the list in display order. Voices before the downloaded one are never queued, the
        // downloaded one switches on queuing, and each later voice not yet read is queued. For
        // example, with V1 unread, V2 tapped, V3 read and V4 unread, only V4 is submitted.
        List<ChatMessage> chatMessages = getAdapter().getChatMessages();
        boolean available = false;
        ChatMsgVoice voiceMsg = null;

        for (ChatMessage chatMessage : chatMessages) {
            if (chatMessage.isVoice()) {
                voiceMsg = (ChatMsgVoice) chatMessage.getChatMsgItem();
                // Voices are matched by voice id, not by message id.
                if (StringUtils.equals(voiceMsg.getVoiceId(),
                        ((ChatMsgVoice) downloadedVoiceMsg.getChatMsgItem())
                                .getVoiceId()))// voiceMsg==chatMessage
                    available = true;
                else {
                    if (available && !chatManager.isVoiceRead(chatMessage))
                        VoiceMessageManager.getInstance().submitDownloadTask(
                                chatMessage, play);
                }
            }
        }
    }

    /**
     * Copies the target's state into the matching list item and redraws. An item is matched by
     * server message id when the target has one, and by local id otherwise, so an unsent voice
     * with an empty message id is still found; only the first match is updated.
     */
    private void updateVoiceMessageState(ChatMessage targetMsg) {
        List<ChatMessage> messages = getAdapter().getChatMessages();
        for (ChatMessage chatMessage : messages) {
            if (chatMessage.isVoice()
                    && ((StringUtils.isNotEmpty(targetMsg.getMsgId()) && StringUtils
                            .equals(targetMsg.getMsgId(),
                                    chatMessage.getMsgId())) || (StringUtils
                            .isEmpty(targetMsg.getMsgId()) && StringUtils
                            .equals(targetMsg.getLocalId(),
                                    chatMessage.getLocalId())))) {
                chatMessage.update(targetMsg);
                getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * The gallery position is used as an index into VoiceAudition.values(), so the gallery order
     * has to follow the enum order. The result comes back as VOICE_AUDITION_ACTIVITY and is
     * applied by ordinal.
     */
    public void clickOnVoiceAudition(View view) {
        VoiceAuditionOptionsGallery gallery = getVoiceAuditionOptionsGallery();

        if (gallery != null) {
            int selectedItemPos = gallery.getSelectedItemPosition();
            VoiceAudition[] auditions = VoiceAudition.values();
            VoiceAuditionActivity.startFrom(this, auditions[selectedItemPos]);
        }
    }

    /**
     * Only a transient image with normal status opens the viewer, which is given its read flag and
     * whether the current user sent it.
     */
    public void clickOnTransientImageMessage(View view) {
        ChatMessage chatMessage = (ChatMessage) view.getTag();
        if (chatMessage.isTransientImage()) {
            ChatMsgTransientImg transientImageMessage = (ChatMsgTransientImg) chatMessage
                    .getChatMsgItem();
            if (chatMessage.getStatus() == ChatMessage.STATUS_NORMAL) {
                ChatImageActivity.startFrom(this, getChat().getChatId(),
                        transientImageMessage.getUrl(), chatMessage.getMsgId(),
                        transientImageMessage.isRead(),
                        chatMessage.isFromLoginUser());
            }
        }
    }

    /**
     * For these views the tag is the shared group chat id as a String.
     */
    public void clickOnShareGroupChatMessage(View view) {
        String groupChatId = (String) view.getTag();
        GroupChatInfoGuestActivity.startFrom(this, groupChatId);
    }

    public void clickOnMoreNewMessageBar(View view) {
        jumpToBottom();
    }

    /**
     * Selects the last row, which is -1 on an empty list, and switches to always-scroll so the
     * refresh keeps the list pinned to the end. The normal transcript mode is restored after 100
     * ms.
     */
    protected void jumpToBottom() {
        listView.setSelection(getAdapter().getCount() - 1);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        getAdapter().notifyDataSetChanged();
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            }
        }, 100);
    }

    /**
     * The neutral button has no listener of its own, and dismissing the dialog in any way reopens
     * the keyboard.
     */
    protected void showHelperDialog(int titleResId, int messageResId) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this,
                displayMetrics, eventManager);
        builder.setTitle(titleResId);
        builder.setMessage(messageResId);
        builder.setNeutralButton(R.string.default_negative_button_text_only,
                null);
        AlertDialog dialog = builder.show();

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showKeyBoard();
            }
        });
    }

    /**
     * The 200 ms delay lets the dialog close first. The keyboard is forced open only if the edit
     * box is still enabled.
     */
    protected void showKeyBoard() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (editBox.isEnabled()) {
                    editBox.requestFocus();
                    inputMethodManager.toggleSoftInput(0,
                            InputMethodManager.SHOW_FORCED);
                }
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, final Intent data) {
        if (requestCode == Constants.RequestCode.GALLERY_PICKER_ACTIVITY) {
            final String path = data.getStringExtra("imagePath");
            handleImage(path);
        } else if (requestCode == Constants.RequestCode.CHAT_SELECT_IMAGE_ACTIVITY) {
            Bundle bundle = data.getExtras();
            final boolean autoRemove = bundle.getBoolean("autoRemove");
            sendImageMessage(imagePath, autoRemove);
        } else if (requestCode == Constants.RequestCode.CHAT_IMAGE_ACTIVITY) {
            getAdapter().notifyDataSetChanged();
        } else if (requestCode == Constants.RequestCode.VOICE_AUDITION_ACTIVITY
                && getVoiceAuditionOptionsGallery() != null) {
            VoiceAudition audition = (VoiceAudition) data.getExtras().get(
                    "selectedAudition");
            getVoiceAuditionOptionsGallery().setSelection(audition.ordinal());
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes an open bottom pan; the next one cancels playback and
        // finishes.
        if (bottomPanFacade.isBottomPanShown()) {
            bottomPanFacade.hideBottomPan();
        } else {
            VoiceMessageManager.getInstance().cancel();
            finish();
        }
    }

    /**
     * Returns null while no voice pan exists, which every caller in this class checks.
     */
    private VoiceAuditionOptionsGallery getVoiceAuditionOptionsGallery() {
        VoiceBottomPan pan = bottomPanFacade.getVoiceBottomPan();
        return pan == null ? null : pan.getViewHolder().getAuditionOptions();
    }

    @Override
    protected void onDestroy() {
        if (chatManager != null)
            removeObservers();
        // The wake lock is released only while held and then dropped, and the sensor listener is
        // removed again before the base teardown.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Proximity events are only acted on while a voice is playing and no headset is plugged
        // in.
        float[] values = event.values;
        if (values == null
                || event.sensor.getType() != Sensor.TYPE_PROXIMITY
                || AudioManagerHelper.getInstance().isHeadsetOn()
                || !VoiceMessageManager.getInstance().isPlaying())
            return;

        // A reading equal to the sensor's maximum range counts as far from the ear. The audio mode
        // is updated, the screen-off lock released, and the hint shown, hiding after 1000 ms when
        // the speakerphone is the chosen mode.
        if (values[0] == event.sensor.getMaximumRange()) {
            AudioManagerHelper.getInstance().updateAudioMode();
            if (wakeLock != null && wakeLock.isHeld()) {
                // With reference counting off, one release drops the lock however often it was
                // acquired.
                wakeLock.setReferenceCounted(false);
                wakeLock.release();
            }

            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    voiceModeHintView.show();
                    if (voiceModeHintView.isSpeakerphoneOn())
                        voiceModeHintView.hide(1000);
                }
            });
        } else {
            // Whether the speakerphone was on is read before switching to earpiece mode. Only in
            // that case is playback paused and continued, with pausePlay posted to the main thread
            // and continuePlay called directly here.
            boolean needContinuePlay = AudioManagerHelper.getInstance()
                    .isSpeakerphoneOn();
            AudioManagerHelper.getInstance().updateAudioMode(false);
            if (needContinuePlay) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        VoiceMessageManager.getInstance().pausePlay();
                    }
                });
                VoiceMessageManager.getInstance().continuePlay();
            }
            // The proximity wake lock turns the screen off while the phone is held to the ear. It
            // is acquired only once, because the release above is not reference-counted either.
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Created on first call, set on the list, and given a long-click listener that returns true so
     * the long press is consumed after onMessageLongClick.
     */
    protected ChatAdapter getAdapter() {
        if (adapter == null) {
            adapter = new ChatAdapter(this, displayMetrics);
            listView.setAdapter(adapter);
            adapter.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onMessageLongClick(v);
                    return true;
                }
            });
        }

        return adapter;
    }

    /**
     * Keys for the items in the retry dialog and the long-click dialog; the dialog's click
     * listener switches on them.
     */
    private static final int ACTION_LIKE = 1;
    private static final int ACTION_COPY_TEXT = 2;
    private static final int ACTION_RESEND = 3;
    private static final int ACTION_DELETE = 4;
    private static final int ACTION_PLAY_VOICE = 5;
    private static final int ACTION_REPORT = 6;

    /**
     * Builds the items from the message. Like appears only when allowed and the message is from
     * someone else, copy only for text, delete only for failed messages, and a speaker or earpiece
     * toggle for voice, with report for everything else. For example, a failed text from the
     * current user offers copy, delete and report.
     */
    protected void onMessageLongClick(View view) {
        final ChatMessage chatMessage = (ChatMessage) view
                .getTag(R.id.chat_message_tag);
        SimpleArrayMap<Integer, Integer> dialogItems = new SimpleArrayMap<Integer, Integer>();
        // The like label depends on whether the current user already likes the message, and a null
        // liked flag counts as not liked.
        if (allowLikeMessage() && !chatMessage.isFromLoginUser()) {
            dialogItems.put(
                    ACTION_LIKE,
                    BooleanUtils.isTrue(chatMessage.isLikedByCurUser()) ? R.string.message_action_cancel_like
                            : R.string.message_action_like);
        }
        if (chatMessage.getType() == ChatMessage.Type.TEXT) {
            dialogItems.put(ACTION_COPY_TEXT, R.string.message_action_copy);
        }
        if (chatMessage.getStatus() == ChatMessage.STATUS_FAILED) {
            dialogItems.put(ACTION_DELETE, R.string.message_action_delete);
        }
        if (chatMessage.isVoice()) {
            // The label names the mode the toggle will switch to, the opposite of the current one.
            boolean playVoiceViaSpeaker = voiceModeHintView.isSpeakerphoneOn();
            dialogItems
                    .put(ACTION_PLAY_VOICE,
                            playVoiceViaSpeaker ? R.string.message_action_play_voice_earpiece
                                    : R.string.message_action_play_voice_speaker);
        } else {
            dialogItems.put(ACTION_REPORT, R.string.message_action_report);
        }
        ArrayAlertDialogBuilder builder = new ArrayAlertDialogBuilder(this,
                displayMetrics, eventManager);
        builder.setTitle(R.string.dialog_title_group_chat_action);
        builder.setItems(
                dialogItems,
                new ArrayAlertDialogBuilder.OnCustomClickListener() {
                    @Override
                    public void onClick(int key) {
                        switch (key) {
                        case ACTION_LIKE:
                            chatManager.likeMessage(chatMessage);
                            getAdapter().notifyDataSetChanged();
                            break;
                        case ACTION_COPY_TEXT:
                            // Copies only when the message really holds text content.
                            if (chatMessage.isText()) {
                                Utils.copyTextToClipboard(((ChatMsgText) chatMessage
                                        .getChatMsgItem()).getContent());
                            }
                            break;
                        case ACTION_DELETE:
                            getAdapter()
                                    .removeSendFailedMessage(chatMessage);
                            break;
                        case ACTION_PLAY_VOICE: {
                            // Flips the stored speaker choice and applies it to the audio helper.
                            // Without a headset, the hint is shown and hidden after 2500 ms.
                            boolean speakerPhoneOn = !voiceModeHintView
                                    .isSpeakerphoneOn();
                            voiceModeHintView.setSpeakerphoneOn(speakerPhoneOn);
                            if (!voiceModeHintView.isHeadsetOn()) {
                                voiceModeHintView.show();
                                voiceModeHintView.hide(2500);
                            }
                            AudioManagerHelper.getInstance().setSpeakerphoneOn(
                                    speakerPhoneOn);
                            break;
                        }
                        case ACTION_REPORT:
                            // Reports the message under the chat violation type, keyed by its
                            // message id.
                            new ReportDialogBuilder(BaseChatActivity.this,
                                    displayMetrics, eventManager).show(
                                    "chat/report", "mid",
                                    chatMessage.getMsgId(),
                                    ReportDialogBuilder.Violation.CHAT);
                            break;
                        }
                    }
                });
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Created on first use and reused afterwards, so subclasses can add results to the same
     * intent.
     */
    protected Intent getResultIntent() {
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }

    /**
     * True when the last row is visible, for example last visible 14 with 15 rows.
     */
    protected boolean isStayBottom() {
        return listView.getLastVisiblePosition() == (listView.getCount() - 1);
    }

    /**
     * Default sender for text and image messages; subclasses can override it to send as another
     * scoped user.
     */
    protected MobileScopedUser userToSendMessage() {
        return loginUser;
    }

    private void hideSoftKeyboard() {
        Utils.hideSoftKeyboard(inputMethodManager, editBox.getWindowToken());
        // Clearing focus after hiding the keyboard keeps the edit box from reopening it.
        editBox.clearFocus();
    }

    private Intent resultIntent;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        // The new-message bar hides once the last row scrolls into view. For example, first 10
        // plus 5 visible equals 15 total, so it is hidden.
        if (chatMoreNewMessageBar.getVisibility() == View.VISIBLE
                && (firstVisibleItem + visibleItemCount == totalItemCount)) {
            chatMoreNewMessageBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    protected void handleMoreNewMessages(List<ChatMessage> messages) {
        // The bottom check has to run before the list is replaced, because the new messages change
        // the row count it compares against.
        boolean stayBottom = isStayBottom();
        getAdapter().setChatMessages(
                ChatMessageCenter.getInstance().getChatMessagesByChatId(
                        getChat().getChatId()));
        // Away from the bottom, the batch is scanned from newest to oldest and the bar shows the
        // first user message found; if there is none, the bar is left as it was. At the bottom,
        // the list simply jumps to the end.
        if (!stayBottom) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                ChatMessage chatMessage = messages.get(i);
                if (chatMessage.isUserMessage()) {
                    chatMoreNewMessageBar.display(chatMessage);
                    break;
                }
            }
        } else {
            jumpToBottom();
        }
    }
}
