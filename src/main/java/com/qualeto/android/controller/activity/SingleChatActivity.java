/*
 * Runs a one-to-one chat screen. It builds the chat from the intent extras, shows any cached
 * messages still within their lifetime, then asks the chat manager for a full reload. The chat
 * observer and the network observer refresh the list as results, new messages, read states and
 * reconnects arrive. `singleChat` is the shared current chat: the local session, server results
 * and the info screen can each replace it, and `initHttpParams` derives each request from it.
 * Observers are registered in `onActivityCreate` before the reload starts and removed in
 * `onDestroy`, and the same handler drives both the peer typing footer and the throttled typing
 * reports.
 */
package com.qualeto.android.controller.activity;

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
import com.qualeto.android.controller.ArrayAlertDialogBuilder;
import com.qualeto.android.controller.NavigationTab;
import com.qualeto.android.controller.ReportDialogBuilder;
import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.controller.SingleChatHeader;
import com.qualeto.android.controller.SingleChatInfoActivityFactory;
import com.qualeto.android.controller.adapter.ChatAdapter;
import com.qualeto.android.controller.adapter.InputtingChatItemBuilder;
import com.qualeto.android.mimi.network.ConnectivityMonitor;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.controller.observer.NetworkObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgImg;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSys;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.domain.SingleChatMessageResult;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectResource;

/**
 * Fills the hooks that BaseChatActivity calls (getChat, getAdapter, initHttpParams, isValidChat,
 * onSendMessageFinish, onAfterTextChanged) for a single conversation, keeping the current chat in
 * singleChat rather than in the base.
 */
public class SingleChatActivity extends BaseChatActivity {

  private static final Logger logger = LoggerFactory.getLogger(SingleChatActivity.class);

  /**
   * Intent extra keys read back in onActivityCreate; the "chat" and "startFromPushNotification"
   * extras are written with literal keys instead.
   */
  private static final String EXTRA_SHOW_KEYBOARD = "showKeyboard";
  private static final String EXTRA_HAS_UNREAD = "hasUnread";
  private static final String EXTRA_SCOPED_USER_ID = "scopedUserId";
  private static final String EXTRA_SHARED_CONTACT_PNO = "sharedContactPno";
  /**
   * Key of the only entry in the avatar action dialog, matched again in that dialog's click
   * switch.
   */
  private static final int ACTION_REPORT = 1;

  /**
   * Message codes for InputtingHandler: show and hide the peer's typing footer, send a throttled
   * typing report, and run the periodic check of the local input box.
   */
  private static final int MESSAGE_SHOW_INPUTTING = 1;
  private static final int MESSAGE_HIDE_INPUTTING = 2;
  private static final int MESSAGE_REPORT_INPUT = 3;
  private static final int MESSAGE_CHECK_INPUT = 4;
  @InjectResource(R.anim.slide_from_top)
  private Animation slideFromTop;

  // 进入会话Activity是否需要唤出键盘
  private boolean showKeyboard;
  /**
   * Only consulted by initHttpParams, and only while the chat has no chat id yet.
   */
  private String scopedUserId;
  private String sharedContactPno;

  /**
   * Set only for nearby chats not opened from a push notification; initHttpParams sends it as
   * "nid" when no chat id or scoped user id exists.
   */
  private String nearbyUserId;
  private View remarkGuidanceView;
  private View inputtingFooter;
  private View chatUnsupportedView;
  private InputtingHandler inputtingHandler;
  /**
   * Tracks whether inputtingFooter is attached to listView, so the footer is added at most once
   * and removed only when attached.
   */
  private boolean isInputtingFooterShowing;
  private CountDownProgressBar countDownProgressBar;
  /**
   * Created on the first countdown start and reused on every later start.
   */
  private CountDownProgressBar.CountdownCallback cdCallBack;

  private MobileSingleChat singleChat;
  /**
   * Lets the server-wide max-read reset in handleLoadSingleChatMessageCommon run once per activity
   * instance, on the first successful load that has a chat id.
   */
  private boolean needUpdateMaxAsReadId = true;

  /**
   * Every public entry point builds its intent here, so all of them carry the serializable chat
   * under "chat" and the three boolean flags.
   */
  public static Intent createIntent(Context context, MobileSingleChat singleChat,
      boolean hasUnread, boolean showKeyboard, boolean startFromPushNotification) {
    Intent intent = new Intent(context, SingleChatActivity.class);
    intent.putExtra("chat", singleChat);
    intent.putExtra(EXTRA_HAS_UNREAD, hasUnread);
    intent.putExtra(EXTRA_SHOW_KEYBOARD, showKeyboard);
    intent.putExtra("startFromPushNotification", startFromPushNotification);
    return intent;
  }

  /**
   * 为true时在最后一条消息之后有未读消息提醒
   */
  public static void startFrom(Activity activity, MobileSingleChat singleChat, boolean hasUnread) {
    Intent intent = createIntent(activity, singleChat, hasUnread, false, false);
    startFrom(activity, intent);
  }

  public static void startFrom(Activity activity, MobileSingleChat singleChat, boolean hasUnread,
      final ShareInsideController.ShareInsideItemBase shareItem) {
    Intent intent = createIntent(activity, singleChat, hasUnread, false, false);
    // With CLEAR_TOP, an existing instance of this screen in the task has the activities above it
    // closed instead of a second copy being stacked on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("chatShareItem", shareItem);
    startFrom(activity, intent);
  }

  public static void startFrom(Activity activity, MobileSingleChat singleChat, String scopedUserId) {
    // These entries open with the keyboard; the scoped user id is only put when non-null, so
    // extras.getString returns null otherwise.
    Intent intent = createIntent(activity, singleChat, false, true, false);
    if (scopedUserId != null)
      intent.putExtra(EXTRA_SCOPED_USER_ID, scopedUserId);
    startFrom(activity, intent);
  }

  public static void startFromSharedSecret(Activity activity, MobileSingleChat singleChat,
      String sharedContactPno) {
    Intent intent = createIntent(activity, singleChat, false, true, false);
    intent.putExtra(EXTRA_SHARED_CONTACT_PNO, sharedContactPno);
    startFrom(activity, intent);
  }

  /**
   * All entry points share one request code, so the caller's onActivityResult can recognise a
   * return from this screen.
   */
  private static void startFrom(Activity activity, Intent intent) {
    activity.startActivityForResult(intent, Constants.RequestCode.SINGLE_CHAT_ACTIVITY);
  }

  @Override
  public void clickOnAvatar(View view) {
    // The avatar view's tag must hold the row's ChatMessage; tapping one's own avatar does
    // nothing.
    final ChatMessage message = (ChatMessage) view.getTag();
    if (!message.isFromLoginUser()) {
      final SimpleArrayMap<Integer, Integer> dialogItems = new SimpleArrayMap<Integer, Integer>();
      dialogItems.put(ACTION_REPORT, R.string.group_chat_action_report);

      ArrayAlertDialogBuilder builder =
          new ArrayAlertDialogBuilder(this, this.displayMetrics, this.eventManager);
      builder.setTitle(R.string.dialog_title_group_chat_action);
      builder.setItems(dialogItems, new ArrayAlertDialogBuilder.OnCustomClickListener() {
        @Override
        public void onClick(int key) {
          switch (key) {
            case ACTION_REPORT:
              // Opens the report dialog against the "chat/report" endpoint, identifying the
              // message by its id under the "mid" key.
              new ReportDialogBuilder(SingleChatActivity.this, displayMetrics, eventManager).show(
                  "chat/report", "mid", message.getMsgId(), ReportDialogBuilder.Violation.CHAT);
              break;
          }
        }
      });

      // Showing a dialog while the activity is finishing can fail because its window is going
      // away.
      if (!isFinishing()) {
        builder.show();
      }
    }
  }

  @Override
  public void clickOnImageMessage(View view) {
    ChatMessage message = (ChatMessage) view.getTag();
    // The cast requires the tagged message to be an image message; an image without a URL is
    // ignored.
    ChatMsgImg img = (ChatMsgImg) message.getChatMsgItem();

    if (img.getUrl() != null) {
      ChatImageActivity.startFrom(this, img.getUrl(), img.getThumbUrl());
    }
  }

  /**
   * True only for a nearby chat whose converser requires a knock that has not yet been accepted;
   * every other chat type returns false.
   */
  private boolean isKnock() {
    if (singleChat instanceof MobileNearbyChat) {
      MobileNearbyChat nearbyChat = (MobileNearbyChat) singleChat;
      MobileNearbyUser nearbyUser = nearbyChat.getNearbyConverser();
      if (nearbyUser != null && BooleanUtils.isTrue(nearbyUser.getKnockNeeded())
          && !nearbyChat.getKnockAccepted()) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected void onActivityCreate(Bundle savedInstanceState) {
    Bundle extras = getIntent().getExtras();
    // extras.getString returns null for the optional extras that were not put, which
    // initHttpParams relies on to skip them.
    this.showKeyboard = extras.getBoolean(EXTRA_SHOW_KEYBOARD);
    this.scopedUserId = extras.getString(EXTRA_SCOPED_USER_ID);
    this.sharedContactPno = extras.getString(EXTRA_SHARED_CONTACT_PNO);
    this.singleChat = (MobileSingleChat) extras.get("chat");

    // An early title from the intent's chat, shown before any session or server data is available.
    setActionBarTitleAndSubTitle(getString(isKnock() ? R.string.label_chat_knock
        : R.string.chat_detail_start));
    if (singleChat.getChatId() != null) {
      // When a local session exists, its chat replaces the intent copy, so remaining time and
      // remark come from the session.
      ChatSession chatSession = chatManager.getChatSessionByChatId(singleChat.getChatId());
      if (chatSession != null) {
        singleChat = (MobileSingleChat) chatSession.getChat();

        Long remainTimeInMs = singleChat.getRemainTimeInMs();
        List<ChatMessage> chatMessages =
            chatManager.getChatMessageByChatIdWhenEnterChatActivity(singleChat.getChatId());
        // Cached messages are shown only if the chat has no countdown or it has not run out since
        // the last calculation. Example: remaining 60000 ms, last calculated 50000 ms ago, so
        // shown; 70000 ms ago, so skipped and left to the server reload.
        if ((remainTimeInMs == null || System.currentTimeMillis()
            - chatSession.getLastCalRemainTimeInMs() < remainTimeInMs) && !Utils.isEmpty(chatMessages)) {
          getAdapter().setChatMessages(chatMessages);
          updateCountDownProgressBar();
          // Scrolls to the last row so the newest cached message is visible.
          listView.setSelection(getAdapter().getCount() - 1);

          // 更新最大的已读id
          for (int i = chatMessages.size() - 1; i >= 0; i--) {
            if (chatMessages.get(i).getStatus() == ChatMessage.STATUS_NORMAL) {
              chatManager.updateMaxAsReadIdByChatId(singleChat.getChatId(), chatMessages.get(i)
                  .getMsgId());
              break;
            }
          }
        }
      }
    }

    // A push-notification start skips this; getAdapter here attaches the header and adapter to the
    // list when enough chat data exists.
    if (!extras.getBoolean("startFromPushNotification")) {
      getAdapter();
      if (singleChat instanceof MobileNearbyChat) {
        this.nearbyUserId = ((MobileNearbyChat) singleChat).getNearbyConverser().getId();
      }
    }

    // The remark guidance is considered only for an existing chat without a remark, and only until
    // the "has shown" flag is saved.
    if (singleChat.getChatId() != null && StringUtils.isEmpty(singleChat.getRemark())
        && !prefHelper.getPrivate(boolean.class, "has_show_remark_chat_guidance", false)) {
      // The TypeReference keeps the generic Map<String, Integer> type so the stored value can be
      // deserialised into it.
      final TypeReference<Map<String, Integer>> typeRefTimesEnterSingleChat =
          new TypeReference<Map<String, Integer>>() {};
      try {
        Map<String, Integer> timesEnterSingleChat =
            prefHelper.getPrivate(typeRefTimesEnterSingleChat,
                "times_enter_single_chat_activity", null);
        if (timesEnterSingleChat == null) {
          timesEnterSingleChat = new HashMap<String, Integer>();
        }
        // A per-chat entry counter: the first visit stores 1, the second visit (counter 2) shows
        // the guidance if slot 8 is unset, and later visits only count.
        if (!timesEnterSingleChat.containsKey(singleChat.getChatId())) {
          timesEnterSingleChat.put(singleChat.getChatId(), 1);
        } else {
          int timesEnterSingleChatActivity = timesEnterSingleChat.get(singleChat.getChatId()) + 1;
          timesEnterSingleChat.put(singleChat.getChatId(), timesEnterSingleChatActivity);
          if (timesEnterSingleChatActivity == 2) {
            // Slot 8 of the nine-entry "mask_guidance" array records that the remark guidance was
            // closed; clickOnCloseGuidance sets it.
            boolean[] maskGuidanceTypeShown =
                Utils.ensureArray(prefHelper.getPrivate(boolean[].class, "mask_guidance", new boolean[9]),
                    9);
            if (!maskGuidanceTypeShown[8]) {
              showGuidance();
              prefHelper.savePrivate(true, "has_show_remark_chat_guidance");
            }
          }
        }
        // The updated counter map is written back on every qualifying entry, not just when the
        // guidance shows.
        prefHelper.savePrivate(timesEnterSingleChat, "times_enter_single_chat_activity");
      } catch (Exception e) {
        // A preference read or write failure is only logged, and screen setup continues.
        logger.error(e.toString(), e);
      }
    }

    // The very first entry into any single chat shows the FAQ dialog instead of the keyboard; the
    // keyboard extra only applies on later entries.
    if (prefHelper.getPrivate(boolean.class, "first_enter_single_chat_activity", true)) {
      showHelperDialog(R.string.dialog_title_single_chat_faq,
          R.string.dialog_message_guidance_for_single_chat);
      prefHelper.savePrivate(false, "first_enter_single_chat_activity");
    } else if (this.showKeyboard) {
      showKeyBoard();
    }
    // The handler must exist before the observers are added, because chatObserver posts to it as
    // soon as typing events arrive.
    inputtingHandler = new InputtingHandler();
    addObservers();
    // The spinner is turned off again in handleLoadSingleChatMessageCommon, on both success and
    // failure.
    setProgressBarIndeterminateVisibility(true);
    // The result comes back through chatObserver.onReloadSingleChatMessage.
    chatManager.reloadSingleChatMessage(initHttpParams());
  }



  @Override
  protected void onResume() {
    super.onResume();
  }

  private void addObservers() {
    chatManager.addObserver(chatObserver);
    ConnectivityMonitor.getInstance().addObserver(networkObserver);
  }

  private void removeObservers() {
    chatManager.deleteObserver(chatObserver);
    ConnectivityMonitor.getInstance().deleteObserver(networkObserver);
  }

  @Override
  protected void onDestroy() {
    // Unregisters from the chat manager and the connectivity monitor, so neither keeps calling
    // back into this destroyed activity.
    if (chatManager != null) {
      removeObservers();
    }
    if (inputtingHandler != null) {
      // A null token removes every pending message and callback, stopping the typing timers and
      // the check loop.
      inputtingHandler.removeCallbacksAndMessages(null);
    }
    super.onDestroy();
  }

  @Override
  protected void onAfterTextChanged(Editable s) {
    // Each text change starts or continues the periodic check loop that sends typing reports.
    if (inputtingHandler != null) {
      inputtingHandler.sendEmptyMessage(MESSAGE_CHECK_INPUT);
    }

  }

  /**
   * Each callback acts only when the event's chat id equals the current singleChat id;
   * StringUtils.equals is null-safe, so a chat without an id matches only null ids.
   */
  private ChatObserver chatObserver = new ChatObserver() {

    @Override
    protected void onInputting(String chatId) {
      if (StringUtils.equals(chatId, singleChat.getChatId())) {
        inputtingHandler.sendEmptyMessage(MESSAGE_SHOW_INPUTTING);
      }
    }

    @Override
    protected void onReceivedMsg(String chatId) {
      if (StringUtils.equals(chatId, singleChat.getChatId())) {
        // A new message triggers an incremental load rather than a full reload.
        chatManager.loadMoreSingleChatMessage(initHttpParams());
      }
    }

    @Override
    protected void onReceivedReadState(String chatId) {
      if (StringUtils.equals(chatId, singleChat.getChatId())) {
        chatManager.loadMoreSingleChatMessage(initHttpParams());
      }
    }

    @Override
    protected void onReloadSingleChatMessage(Result result) {
      // After the shared handling, the list is replaced with the message center's copy for this
      // chat, then scrolled to the bottom.
      handleLoadSingleChatMessageCommon(result);
      if (StringUtils.isNotEmpty(singleChat.getChatId())) {
        getAdapter().setChatMessages(
            ChatMessageCenter.getInstance().getChatMessagesByChatId(singleChat.getChatId()));
      }
      jumpToBottom();
    }

    @Override
    protected void onLoadMoreSingleChatMessage(Result result) {
      // Same shared handling as a reload, but the newly arrived messages are then passed to
      // handleMoreNewMessages instead of jumping to the bottom.
      handleLoadSingleChatMessageCommon(result);

      if (StringUtils.isNotEmpty(singleChat.getChatId())) {
        getAdapter().setChatMessages(
            ChatMessageCenter.getInstance().getChatMessagesByChatId(singleChat.getChatId()));
      }
      SingleChatMessageResult singleChatMessageResult =
          (SingleChatMessageResult) result.getData();
      // The data can be null, for example on a failed result, so it is checked before its messages
      // are read.
      if (singleChatMessageResult != null
          && !Utils.isEmpty(singleChatMessageResult.getMessages())) {
        handleMoreNewMessages(singleChatMessageResult.getMessages());
      }
    }

    private void handleLoadSingleChatMessageCommon(Result result) {
      setProgressBarIndeterminateVisibility(false);
      // Status 0 is success. Status 1 disables every input control with the "blocked by converser"
      // hint. Other failures only show the error text and reset the title.
      boolean isSuc = (result.getStatusCode() == 0 ? true : false);
      if (!isSuc) {
        if (result.getStatusCode() == 1) {
          sendButton.setEnabled(false);
          editBox.setEnabled(false);
          addButton.setEnabled(false);
          addEmoticonButton.setEnabled(false);
          editBox.setHint(R.string.chat_blocked_by_converser);
        }
        String errMsg = result.getErrMsg();
        if (StringUtils.isNotBlank(errMsg)) {
          contextToast.show(errMsg, Toast.LENGTH_SHORT);
        }
        setActionBarTitleAndSubTitle(getString(R.string.chat_detail_start));
        invalidateOptionsMenu();
      } else {
        SingleChatMessageResult singleChatMessageResult =
            (SingleChatMessageResult) result.getData();

        // The success path reads the data without a null check, so a successful result must carry
        // a SingleChatMessageResult.
        updateSupportChatView(singleChatMessageResult.isSupportChat());

        if (singleChatMessageResult.getSingleChat() != null) {
          // The server's chat replaces the local one and becomes the active chat id, so later
          // callbacks and requests use the id the server assigned.
          singleChat = singleChatMessageResult.getSingleChat();
          chatManager.setActiveChatId(singleChat.getChatId());
        }
        // 会话尚无消息时，显示敲一敲问题和敲一敲提示
        if (StringUtils.isNotEmpty(singleChatMessageResult.getKnockNotice())
            && getAdapter().getChatMessages().size() == 0) {
          MobileNearbyChat nearbyChat = (MobileNearbyChat) singleChat;
          MobileNearbyUser nearbyUser = nearbyChat.getNearbyConverser();
          MobileNearbyUser nearbyLoginUser =
              prefHelper.getPrivate(MobileNearbyUser.class, "nearby_login_user", null);
          getAdapter().addChatMessage(genKnockTextMessage(nearbyChat, nearbyUser, nearbyLoginUser));
          getAdapter().addChatMessage(
              genSysChatMessage("", singleChatMessageResult.getKnockNotice()));
        }
        // 会话尚无消息时，显示系统提示
        else if (StringUtils.isNotEmpty(singleChatMessageResult.getSystemAlert())
            && getAdapter().getChatMessages().size() == 0) {
          String systemAlert = singleChatMessageResult.getSystemAlert();
          getAdapter().addChatMessage(genSysChatMessage(singleChat.getChatId(), systemAlert));
        }
        // When messages arrive, the typing footer is cleared if the newest stored message came
        // from the peer.
        if (!Utils.isEmpty(singleChatMessageResult.getMessages())) {
          updateInputtingFooterWhenLoadMessageDone();
        }



        loginUser = singleChatMessageResult.getLoginUser();

        updateBottomBar();
        updateCountDownProgressBar();
        if (isKnock()) {
          setActionBarTitleAndSubTitle(getString(R.string.label_chat_knock));
        }
        invalidateOptionsMenu();
        // Only on the first successful load that has a chat id; the flag prevents repeats on later
        // loads.
        if (singleChat.getChatId() != null && needUpdateMaxAsReadId) {
          needUpdateMaxAsReadId = false;
          chatManager.updateMaxAsReadIdByChatId(singleChat.getChatId(), null);
        }

      }

    };

  };

  private NetworkObserver networkObserver = new NetworkObserver() {
    @Override
    protected void onNetworkCome() {
      // Reconnecting fetches whatever arrived while offline.
      chatManager.loadMoreSingleChatMessage(initHttpParams());
    }
  };


  @Override
  protected MobileChat getChat() {
    return this.singleChat;
  }

  @Override
  protected ChatAdapter getAdapter() {
    if (adapter == null) {
      adapter = new ChatAdapter(this, displayMetrics);
      adapter.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          onMessageLongClick(v);
          return false;
        };
      });
    }
    // Since && binds tighter than ||, this reads: converser set, or a nearby chat with a nearby
    // converser, or a secret chat with a secret id. The header and adapter are attached only once,
    // when no header exists yet.
    if (listView.getHeaderViewsCount() == 0
        && (singleChat.getConverser() != null
            || singleChat instanceof MobileNearbyChat
            && ((MobileNearbyChat) singleChat).getNearbyConverser() != null || singleChat instanceof MobileSecretChat
            && ((MobileSecretChat) singleChat).getSecretId() != null)) {
      listView.addHeaderView(new SingleChatHeader(this).renderView(singleChat));
      listView.setAdapter(adapter);
    }

    return adapter;
  }

  /**
   * 更新倒计时
   */
  private void updateCountDownProgressBar() {
    // The countdown applies only when the total time is non-zero and the chat is not an unaccepted
    // nearby chat; otherwise the client default total time is stored.
    if (!(singleChat.getTotalTimeInMs() == 0 || (singleChat instanceof MobileNearbyChat && !((MobileNearbyChat) singleChat)
        .getKnockAccepted()))) {
      long elapsedRealTime = 0;
      ChatSession chatSession = chatManager.getChatSessionByChatId(singleChat.getChatId());
      // Elapsed time since the session last computed the remaining time, or 0 when there is no
      // session or no timestamp.
      if (chatSession != null && chatSession.getLastCalRemainTimeInMs() > 0) {
        elapsedRealTime = System.currentTimeMillis() - chatSession.getLastCalRemainTimeInMs();
      }
      Long remainTimeInMs = singleChat.getRemainTimeInMs();
      // Example: remaining 60000 ms and elapsed 15000 ms starts the bar at 45000 ms of the total.
      // A null remaining time, or one below the elapsed time, hides the bar instead.
      if (remainTimeInMs != null && remainTimeInMs >= elapsedRealTime) {
        if (countDownProgressBar == null) {
          // A ViewStub can be inflated only once, so the inflated bar is cached and never looked
          // up through the stub again.
          countDownProgressBar =
              (CountDownProgressBar) ((ViewStub) findViewById(R.id.count_down_progress_stub))
                  .inflate();
        }
        if (cdCallBack == null) {
          cdCallBack = new CountDownProgressBar.CountdownCallback() {
            @Override
            public void onFinish(View countdownView) {
              // At zero the bar is hidden, the title switches to the destroyed text, a remaining
              // time of 0 is stored, and the list is redrawn.
              Utils.setVisibility(countDownProgressBar, View.GONE);
              setActionBarTitleAndSubTitle(getString(R.string.chat_detail_destoy));

              chatManager.updateSingleChatRemainTime(singleChat, 0L);
              getAdapter().notifyDataSetChanged();
            }

            @Override
            public void onTick(long millisUntilFinished) {
              // Below one second the title is left as it was.
              if (millisUntilFinished < 1000)
                return;

              // 在标题中显示剩余时间
              long minute = millisUntilFinished / 60000L;
              long second =
                  millisUntilFinished % 60000L / 1000L;
              StringBuilder title = new StringBuilder();

              if (minute > 0) {
                title.append(minute).append("分");
              }
              if (second > 0) {
                title.append(second).append("秒");
              }
              title.append("后销毁");
              if (StringUtils.isNotBlank(singleChat.getRemark())) {
                setTitle(singleChat.getRemark());
                setSubTitle(title.toString());
              } else {
                setTitle(title.toString());
              }
            }
          };
        }
        Utils.setVisibility(countDownProgressBar, View.VISIBLE);
        countDownProgressBar.setCountdownCallback(cdCallBack);
        countDownProgressBar.start(singleChat.getTotalTimeInMs(), remainTimeInMs - elapsedRealTime);
      } else {
        if (countDownProgressBar != null) {

          Utils.setVisibility(countDownProgressBar, View.GONE);
          countDownProgressBar.stop();
          countDownProgressBar.setCountdownCallback(null);
        }
        // With no countdown, the title depends on the list: empty, or last successful message not
        // sent by the login user, gives the start text; otherwise the waiting-for-reply text.
        if (getAdapter().getCount() == 0 || !getAdapter().isLastSucMessageSendFromLoginUser()) {
          setActionBarTitleAndSubTitle(getString(R.string.chat_detail_start));

        } else {
          setActionBarTitleAndSubTitle(getString(R.string.chat_waiting_for_reply));

        }
      }
    }
    // 不显示倒计时时，设置客户端默认的总时长
    else {
      singleChat.setTotalTimeInMs(Constants.Defaults.CHAT_DEFAULT_TOTAL_TIME);
    }
  }

  /**
   * Does nothing while the countdown bar is shown, because onTick owns the title then. With a
   * remark, the remark is the title and the text is the subtitle; otherwise the text is the title
   * and the subtitle is cleared.
   */
  private void setActionBarTitleAndSubTitle(String titleOrSubTitle) {
    if (countDownProgressBar == null || !countDownProgressBar.isShown()) {
      if (singleChat != null && StringUtils.isNotBlank(singleChat.getRemark())) {
        setTitle(singleChat.getRemark());
        setSubTitle(titleOrSubTitle);
      } else {
        setTitle(titleOrSubTitle);
        setSubTitle(null);
      }
    }
  }

  @Override
  protected boolean isValidChat() {
    // A secret chat needs an id, content and image URL, and a group single chat needs its group
    // chat; every other chat is valid.
    if (singleChat instanceof MobileSecretChat) {
      MobileSecretChat secretChat = (MobileSecretChat) singleChat;
      if (secretChat.getSecretId() == null || secretChat.getSecretContent() == null
          || secretChat.getSecretImageUrl() == null)
        return false;
    } else if (singleChat instanceof MobileGroupSingleChat) {
      return ((MobileGroupSingleChat) singleChat).getGroupChat() != null;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;
    switch (item.getItemId()) {
      case R.id.action_info:
        // The bottom panel is closed before the info screen opens; other menu items are left to
        // the base class.
        bottomPanFacade.hideBottomPan();
        SingleChatInfoActivityFactory.startFrom(SingleChatActivity.this, singleChat);
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  protected void onActivityResult(int requestCode, Intent data) {
    super.onActivityResult(requestCode, data);
    if (requestCode == Constants.RequestCode.SINGLE_CHAT_INFO_ACTIVITY) {
      // For this request code the returned intent must carry the possibly edited chat, which
      // replaces singleChat before the bar and countdown are redrawn.
      singleChat = (MobileSingleChat) data.getSerializableExtra("chat");
      updateBottomBar();
      updateCountDownProgressBar();
    }
  }

  /**
   * 更新输入框和按钮状态
   */
  private void updateBottomBar() {
    boolean isAllBlocked = false;
    if (singleChat instanceof MobileSecretChat) {
      isAllBlocked = ((MobileSecretChat) singleChat).isAllBlocked();
    } else if (singleChat instanceof MobileGroupSingleChat) {
      isAllBlocked = ((MobileGroupSingleChat) singleChat).isAllBlocked();
    }

    boolean blocked;
    if (singleChat.isBlockedByConverser() || singleChat.isBlockedByLoginUser()) {
      blocked = true;
    } else {
      blocked = false;
    }

    // Input is enabled only when nothing blocks it, and send additionally needs non-blank text.
    // The hint blames the login user when the login user blocked or everything is blocked, and
    // otherwise the converser.
    boolean enabled = !isAllBlocked && !blocked;
    sendButton.setEnabled(enabled && StringUtils.isNotBlank(editBox.getText().toString()));
    editBox.setEnabled(enabled);
    editBox.setHint(enabled ? getString(R.string.hint_send_chat_message)
        : getString(singleChat.isBlockedByLoginUser() || isAllBlocked ? R.string.chat_blocked_by_login_user
            : R.string.chat_blocked_by_converser));

    if (!enabled) {
      // A disabled chat also closes any open emoticon or attachment panel.
      bottomPanFacade.hideBottomPan();
    }
  }

  @Override
  protected boolean isGroupOwner() {
    // A one-to-one chat has no owner, so this is always false.
    return false;
  }

  public void clickOnSecret(View view) {
    // The tag holds either a Secret or a bare secret id String; the id-only form opens without a
    // source.
    if (view.getTag() instanceof Secret) {
      Secret secret = (Secret) view.getTag();
      SecretActivity.startActivityForResult(this, secret.getId(), secret.getSource(), false);
    } else {
      SecretActivity.startActivityForResult(this, (String) view.getTag(), null, false);
    }
  }

  /**
   * Handles both typing features. Created on the main thread, so its messages run on that thread's
   * looper; it overrides dispatchMessage, so handling happens there directly.
   */
  private class InputtingHandler extends Handler {
    /**
     * The peer's typing footer disappears 15 s after the last typing signal.
     */
    private static final long ANIM_TIME = 15 * 1000L;
    private static final long REPORT_INPUT_INTERVAL_TIME = 7 * 1000l;

    /**
     * Starting at 0 lets the first report go out immediately.
     */
    private long lastReportInputTimeInMs = 0;

    @Override
    public void dispatchMessage(Message msg) {
      long interval;

      switch (msg.what) {
        case MESSAGE_SHOW_INPUTTING:
          // Each typing signal restarts the 15 s hide timer. Example: signals at 0 s and 10 s hide
          // the footer at 25 s.
          showInputtingFooter();
          inputtingHandler.removeMessages(MESSAGE_HIDE_INPUTTING);
          inputtingHandler.sendEmptyMessageDelayed(MESSAGE_HIDE_INPUTTING, ANIM_TIME);
          break;
        case MESSAGE_HIDE_INPUTTING:
          hideInputtingFooter();
          break;
        case MESSAGE_REPORT_INPUT:
          // Reports typing at most once per REPORT_INPUT_INTERVAL_TIME, and only when strictly
          // more than 7000 ms have passed. A request inside that window is pushed back to the end
          // of the window instead of being dropped. For example, with the last report at t=0 and a
          // request at t=3000, the request is re-posted with a 4000 ms delay. Removing the message
          // first keeps only one report pending.
          interval = System.currentTimeMillis() - lastReportInputTimeInMs;
          if (interval > REPORT_INPUT_INTERVAL_TIME) {
            lastReportInputTimeInMs = System.currentTimeMillis();
            if (singleChat != null && singleChat.getChatId() != null) {
              chatManager.reportInputting(singleChat.getChatId());
            }
          } else {
            inputtingHandler.removeMessages(MESSAGE_REPORT_INPUT);
            inputtingHandler.sendEmptyMessageDelayed(MESSAGE_REPORT_INPUT, REPORT_INPUT_INTERVAL_TIME
                - interval);
          }
          break;
        case MESSAGE_CHECK_INPUT:
          // The loop stops when the keyboard is hidden, the box is empty, the app is not running
          // or the screen is off. Otherwise it requests a report and checks again in 7 s; removing
          // first keeps only one check pending, even though every keystroke posts another.
          if (!isKeyBoardShown || editBox.getEditableText().toString().length() <= 0
              || !Utils.isAppRunning(getApplicationContext()) || !Utils.isScreenOn()) {
            inputtingHandler.removeMessages(MESSAGE_CHECK_INPUT);
            return;
          }
          if (singleChat != null && singleChat.getChatId() != null) {
            inputtingHandler.sendEmptyMessage(MESSAGE_REPORT_INPUT);
          }
          inputtingHandler.removeMessages(MESSAGE_CHECK_INPUT);
          inputtingHandler.sendEmptyMessageDelayed(MESSAGE_CHECK_INPUT, REPORT_INPUT_INTERVAL_TIME);
          break;
      }
    }

    public void onSendFinished() {
      // After a send, the throttle is reset so the next typing reports at once, and any pending
      // report is dropped.
      lastReportInputTimeInMs = 0;
      removeMessages(MESSAGE_REPORT_INPUT);
    }
  }

  @Override
  protected void onSendMessageFinish() {
    // 未接受敲一敲且非登录用户发起的陌生人会话，删除该ChatSession并且重建
    if (singleChat instanceof MobileNearbyChat
        && !((MobileNearbyChat) singleChat).getKnockAccepted()
        && BooleanUtils.isFalse(((MobileNearbyChat) singleChat).getStartedByLoginUser())) {
      chatManager.removeNearbyChatSessionByChatId(singleChat.getChatId());
      chatManager.addOrUpdateChatSessionByChat(singleChat);
    } else if (singleChat.getChatId() != null) {
      // 其他情况清除剩余时间并停止倒计时
      singleChat.setRemainTimeInMs(null);
      // The countdown bar is stopped and detached, so no tick or finish callback fires for the
      // cleared remaining time.
      if (countDownProgressBar != null) {
        Utils.setVisibility(countDownProgressBar, View.GONE);
        countDownProgressBar.stop();
        countDownProgressBar.setCountdownCallback(null);
      }
      setActionBarTitleAndSubTitle(getString(R.string.chat_waiting_for_reply));
    }

    // The typing throttle is reset, then an incremental load picks up the server's view of the
    // sent message.
    inputtingHandler.onSendFinished();
    chatManager.loadMoreSingleChatMessage(initHttpParams());
  }

  @Override
  protected Map<String, Object> initHttpParams() {
    // Sends the first identifier present in this order: chatId, scopedUserId, nid, pno, secretId.
    // Example: a secret chat without a chat id and no other extras sends only "secretId"; with
    // nothing set, the map is empty.
    Map<String, Object> httpParams = new HashMap<String, Object>();
    String chatId = singleChat.getChatId();
    if (chatId != null) {
      httpParams.put("chatId", chatId);
    } else if (scopedUserId != null) {
      httpParams.put("scopedUserId", scopedUserId);
    } else if (nearbyUserId != null) {
      httpParams.put("nid", nearbyUserId);
    } else if (sharedContactPno != null) {
      httpParams.put("pno", sharedContactPno);
    } else if (singleChat instanceof MobileSecretChat) {
      httpParams.put("secretId", ((MobileSecretChat) singleChat).getSecretId());
    }

    return httpParams;
  }

  @Override
  public void finish() {
    // When this is the last live activity, the chat tab of the navigation screen is opened first,
    // so leaving does not close the app to nothing.
    if (activityService.isLastAlive()) {
      NavigationActivity.startFrom(this, NavigationTab.NavigationTabType.CHAT.name());
    }
    if (this.singleChat != null) {
      // The session is only touched for a chat that has both an id and a converser; it is marked
      // read and all sessions are re-sorted afterwards.
      if (singleChat.getChatId() != null && singleChat.getConverser() != null) {
        chatManager.setChatSessionReadByChatId(singleChat.getChatId());
        // 未接受敲一敲且非登录用户发起的陌生人会话，退出时不更新该ChatSession
        if (!(singleChat instanceof MobileNearbyChat)
            || ((MobileNearbyChat) singleChat).getKnockAccepted()
            || !BooleanUtils.isFalse(((MobileNearbyChat) singleChat).getStartedByLoginUser())) {
          chatManager.updateChatSessionWhenChatActivityExit(singleChat);
          getAdapter().notifyDataSetChanged();
        }
        chatManager.sortAllChatSessions();
      }
    }
    super.finish();
  }

  @Override
  protected int getInfoIconResId() {
    return R.drawable.ic_action_info_single_chat;
  }

  private void showGuidance() {
    // The guidance view is inflated and configured once: the indicator arrow points up at the
    // right edge, with 20 dp right and 4 dp top margins.
    if (remarkGuidanceView == null) {
      remarkGuidanceView = ((ViewStub) findViewById(R.id.remark_guidance_stub)).inflate();
      ((TextView) remarkGuidanceView.findViewById(R.id.content)).setText(R.string.guidance_remark);
      final ImageView indicatorView = (ImageView) remarkGuidanceView.findViewById(R.id.indicator);
      indicatorView.setImageResource(R.drawable.ic_guidance_indicator_up);
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) indicatorView.getLayoutParams();
      params.gravity = Gravity.RIGHT;
      params.rightMargin = Utils.dipToPixels(displayMetrics, 20);
      params.topMargin = Utils.dipToPixels(displayMetrics, 4);
    }

    Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_in);
    anim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The view becomes visible only when the fade-in starts.
        remarkGuidanceView.setVisibility(View.VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {}

      @Override
      public void onAnimationEnd(Animation animation) {}
    });
    remarkGuidanceView.startAnimation(anim);
  }

  public void clickOnCloseGuidance(View view) {
    Animation anim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.fade_out);
    // Fades out to GONE, then marks slot 8 so onActivityCreate never shows the remark guidance
    // again.
    Utils.startAnimation(remarkGuidanceView, anim, View.GONE);

    boolean[] maskGuidanceTypeShown =
        Utils.ensureArray(prefHelper.getPrivate(boolean[].class, "mask_guidance", new boolean[9]),
            9);
    maskGuidanceTypeShown[8] = true;
    prefHelper.savePrivate(maskGuidanceTypeShown, "mask_guidance");
  }

  private void hideInputtingFooter() {
    // Only removes the footer if it was ever built; the flag lets showInputtingFooter add it again
    // later.
    if (inputtingFooter != null) {
      listView.removeFooterView(inputtingFooter);
      this.isInputtingFooterShowing = false;
    }
  }

  private void showInputtingFooter() {
    // The footer is built once, as a placeholder peer message with id "inputting" and empty text;
    // this requires the chat to have a converser.
    if (inputtingFooter == null) {
      ChatMessage chatMessage = new ChatMessage();
      chatMessage.setMsgId("inputting");
      chatMessage.setTime(System.currentTimeMillis());
      chatMessage.setChatId(singleChat.getChatId());
      chatMessage.setUserId(singleChat.getConverser().getId());
      chatMessage.setAvatar(singleChat.getConverser().getAvatar());
      chatMessage.setFromLoginUser(false);
      ChatMsgText textItem = new ChatMsgText();
      textItem.setContent("");
      chatMessage.setChatMsgItem(textItem);
      inputtingFooter =
          new InputtingChatItemBuilder(this, this.displayMetrics).getView(chatMessage, null,
              listView);
    }
    if (!this.isInputtingFooterShowing) {
      listView.addFooterView(inputtingFooter);
      isInputtingFooterShowing = true;
      // The list follows the new footer only if the user was already at the bottom.
      if (this.isStayBottom()) {
        jumpToBottom();
      }
    }
  }

  private void updateInputtingFooterWhenLoadMessageDone() {
    ChatMessage chatMessage =
        ChatMessageCenter.getInstance().getLastChatMessageByChatId(singleChat.getChatId());
    // Clears the typing footer, and cancels any pending show, once the newest stored message is a
    // user message from the peer.
    if (chatMessage != null && chatMessage.isUserMessage() && !chatMessage.isFromLoginUser()) {
      hideInputtingFooter();
      inputtingHandler.removeMessages(MESSAGE_SHOW_INPUTTING);
    }
  }

  // 根据是否支持聊天显示或隐藏提示
  private void updateSupportChatView(boolean isSupportChat) {
    if (isSupportChat) {
      if (chatUnsupportedView != null) {
        Utils.setVisibility(chatUnsupportedView, View.GONE);
      }
    } else {
      // The notice is inflated and slid in only the first time chat is unsupported; afterwards it
      // is only shown or hidden.
      if (chatUnsupportedView == null) {
        chatUnsupportedView =
            ((ViewStub) findViewById(R.id.chat_unsupported_stub)).inflate();
        chatUnsupportedView.startAnimation(slideFromTop);
      }
      Utils.setVisibility(chatUnsupportedView, View.VISIBLE);
    }


  }

  private ChatMessage genSysChatMessage(String chatId, String alert) {
    // A local system message that carries no message id; the knock-notice path passes an empty
    // chat id.
    ChatMessage chatMessage = new ChatMessage();
    chatMessage.setChatId(chatId);
    chatMessage.setTime(System.currentTimeMillis());
    ChatMsgSys sysItem = new ChatMsgSys();
    sysItem.setContent(alert);

    chatMessage.setChatMsgItem(sysItem);

    return chatMessage;
  }

  private ChatMessage genKnockTextMessage(MobileNearbyChat nearbyChat,
      MobileNearbyUser nearbyUser, MobileNearbyUser nearbyLoginUser) {
    // The knock question shown is the other party's. Example: if the login user started the chat,
    // the nearby user's question appears as a peer message; otherwise the login user's own
    // question appears as sent.
    boolean startedByLoginUser = BooleanUtils.isTrue(nearbyChat.getStartedByLoginUser());
    ChatMessage chatMessage = new ChatMessage();
    if (nearbyChat.getConverser() != null) {
      chatMessage.setUserId(nearbyChat.getConverser().getId());
      chatMessage.setAvatar(nearbyChat.getConverser().getAvatar());
    }
    chatMessage.setChatId(nearbyChat.getChatId());
    chatMessage.setTime(System.currentTimeMillis());
    chatMessage.setFromLoginUser(!startedByLoginUser);
    // The current time in milliseconds, as text, serves as the local id.
    chatMessage.setLocalId(System.currentTimeMillis() + "");

    ChatMsgText textItem = new ChatMsgText();
    textItem.setContent(startedByLoginUser ? nearbyUser.getKnockQuestion()
        : nearbyLoginUser.getKnockQuestion());
    chatMessage.setChatMsgItem(textItem);

    return chatMessage;
  }

}
