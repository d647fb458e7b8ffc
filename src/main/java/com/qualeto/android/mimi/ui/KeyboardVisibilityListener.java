package com.qualeto.android.mimi.ui;

public interface KeyboardVisibilityListener {

  void onKeyboardToggled(boolean shown);
}
