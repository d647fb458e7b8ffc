/*
 * Callback interface with one method, createGroupChat, taking a forceUpdate flag.
 */
package com.qualeto.android.mimi.ui;

public interface KeyboardVisibilityListener {

  void createGroupChat(boolean forceUpdate);
}
