package com.qualeto.android.mimi.ui;

/**
 * 聊天状态回调
 */
public interface ChatStateListener {

  /**
   * Called with the next-step button's title and whether that button is enabled.
   */
  void showNextStep(String title, boolean enabled);

  void showTitle(String title);
}
