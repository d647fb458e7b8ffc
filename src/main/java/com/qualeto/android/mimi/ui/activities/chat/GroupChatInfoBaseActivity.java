/*
 * Shared base for group chat info screens. It resolves the chat id from the launching intent,
 * shows whatever group the chat cache already holds, and asks the group chat handler to load it.
 * Whenever the cache reports a change for that id, it calls the subclass's refreshGroupChat. Two
 * observers are registered in onCreate and removed in onDestroy, so a subclass overriding either
 * method must call super. The group field is reassigned on each cache change, so subclasses should
 * read it afresh rather than keep their own copy.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.os.Bundle;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.GroupChatHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.mimi.models.cache.ObservableCache.ChangeEvent;
import com.qualeto.android.mimi.models.cache.ObservableCache.Observer2;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChatResult;
import com.qualeto.android.mimi.models.observers.GroupChatObserver;
import com.qualeto.android.mimi.ui.activities.BaseImageHandlerActivity;

import org.apache.commons.lang.StringUtils;

abstract public class GroupChatInfoBaseActivity extends BaseImageHandlerActivity {
  private String chatId;
  protected GroupChat group;

  private GroupChatHandler groupObservable;

  /**
   * Reacts to load results from the group chat handler by toggling the window progress indicator
   * and showing failure toasts. It does not rebind any views; that happens through the cache
   * listener below.
   */
  private GroupChatObserver groupObserver = new GroupChatObserver() {

    @Override
    protected void onLoadError(GroupChatResult result) {
      setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected void onLoadSuccess(GroupChatResult result) {
      setProgressBarIndeterminateVisibility(false);
    }

    @Override
    protected void onLoadFailed(GroupChatResult result) {
      setProgressBarIndeterminateVisibility(false);
      // A failed load with a non-empty server message shows that message; otherwise a generic
      // load-failed string is used.
      String errMsg = result.getErrMsg();
      if (!StringUtils.isEmpty(errMsg)) {
        toastHelper.showText(errMsg, Toast.LENGTH_SHORT);
      } else {
        toastHelper.showResText(R.string.toast_load_failed, Toast.LENGTH_SHORT);
      }
    }
  };

  private Observer2 sessionListener = new Observer2() {
    @Override
    public void onChanged(ChangeEvent c) {
      // The cache notifies about every chat, so events for other keys are ignored. The refresh is
      // posted to the UI thread because refreshGroupChat touches views.
      if (StringUtils.equals(chatId, c.getKey())) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            group = (GroupChat) appContainer.getChatBaseCache().getBase(chatId);
            refreshGroupChat();
          }
        });
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    groupObservable = HandlerRegistry.getInstance().getGroupChatHandler();
    groupObservable.addObserver(groupObserver);
    appContainer.getChatBaseCache().addObserver(sessionListener);
    chatId = getChatId();
    group = (GroupChat) appContainer.getChatBaseCache().getBase(chatId);

    // A cached group is shown first, on the main thread once the subclass has set its views. The
    // load is requested either way, so a chat missing from the cache still gets fetched.
    ThreadUtils.runOnMainThread(new Runnable() {
      @Override
      public void run() {
        if (group != null) {
          refreshGroupChat();
        }
        groupObservable.loadGroupChat(chatId);
      }
    });
  }

  /**
   * Prefers the cid query parameter of a deep-link URI and falls back to the chatId extra that the
   * start helpers put in. Returns null when neither is present, and the cache lookup and load then
   * run with a null id.
   */
  protected String getChatId() {
    String chatId = null;
    if (getIntent().getData() != null) {
      chatId = getIntent().getData().getQueryParameter("cid");
    }
    if (chatId == null) {
      chatId = getIntent().getStringExtra("chatId");
    }
    return chatId;
  }

  abstract protected void refreshGroupChat();

  @Override
  protected void onDestroy() {
    // Both registrations from onCreate are undone before super, so neither listener calls back
    // into a destroyed activity.
    groupObservable.deleteObserver(groupObserver);
    appContainer.getChatBaseCache().removeObserver(sessionListener);
    super.onDestroy();
  }
}
