package com.qualeto.android.mimi.ui;

/**
 * 聊天状态回调
 */
public interface ChatStateListener {

  /**
   * Called with the chat id and whether that chat is shown.
   */
  void onChatEvent(String chatId, boolean shown);

  void onChatClosed(String chatId);
}
