/*
 * Callback that EventBus invokes with each posted event of type T.
 */
package com.qualeto.android.mimi.ui;

public interface EventListener<T> {
  void onEvent(T event);
}
