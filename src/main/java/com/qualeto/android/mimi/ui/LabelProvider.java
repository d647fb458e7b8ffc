package com.qualeto.android.mimi.ui;

/**
 * object contains label
 */
public interface LabelProvider {

  /**
   * get label
   */
  String getLabel();
}
