/*
 * Coordinates a row of icons with a bottom panel and the soft keyboard. Tapping an icon shows its
 * item view in the container and swaps the icon to a highlight image while the keyboard is hidden.
 * A keyboard listener keeps the two exclusive: it clears the panel when the keyboard appears and
 * shows the pending item when it goes away.
 */
package com.qualeto.android.mimi.ui;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.qualeto.android.mimi.ui.widgets.BaseItemView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.EventReporter.TrackEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 输入面板控制：隐藏键盘，同时展开底部面板
 */
public class InputPanelController implements View.OnClickListener {

  private int selectedImageRes;
  private BaseItemView selectedItemInfo;
  private ImageView selectedImage;
  private boolean selectionActive;
  /**
   * Maps each registered icon to its item; restoring an icon uses the item's getLayoutId() as the
   * image resource.
   */
  private Map<View, BaseItemView> viewItems = new HashMap<View, BaseItemView>();

  private InputMethodManager inputMethodManager;
  private EditText editText;
  private ViewGroup container;

  private int originalImageRes;
  private boolean keyboardVisible;

  public InputPanelController(Context context, InputMethodManager inputMethodManager, DisplayMetrics metrics, final EditText editText, int selectedImageRes, final ViewGroup container) {
    this.inputMethodManager = inputMethodManager;
    this.editText = editText;
    this.selectedImageRes = selectedImageRes;
    this.container = container;
    // This hook runs during construction, so a subclass override sees its own fields not yet
    // initialised.
    onContainerAttached(container);
    AppUtils.addKeyboardListener((Activity) context, metrics, new OnStatusChangeListener() {
      @Override
      public void onStatusChanged(boolean shown, int height) {
        keyboardVisible = shown;
        // With no icon pending, a shown keyboard empties the panel and a hidden one re-runs
        // onContainerAttached; with one pending, hiding the keyboard finishes the tap. Example:
        // the keyboard is up and the user taps an icon. onClick stores the icon and hides the
        // keyboard, then this callback gets shown=false and calls selectItem.
        if (selectedImage == null) {
          clearSelection();
          if (keyboardVisible) {
            container.removeAllViews();
          } else {
            onContainerAttached(container);
          }
        } else if (keyboardVisible) {
          clearSelection();
          container.removeAllViews();
        } else {
          selectItem(selectedImage);
        }
      }
    });
  }

  public void onContainerAttached(ViewGroup container) {}

  public void registerItem(View imageView, BaseItemView item) {
    // A view already registered keeps its first item; later calls for it are ignored.
    if (viewItems.get(imageView) == null) {
      viewItems.put(imageView, item);
      imageView.setOnClickListener(this);
    }
  }

  public boolean isSelectionActive() {
    return selectionActive;
  }

  public void reset() {
    clearSelection();
    container.removeAllViews();
    onContainerAttached(container);
  }

  @Override
  public void onClick(View v) {
    Object tag = v.getTag();
    if (tag != null && tag instanceof TrackEvent && (TrackEvent)tag == TrackEvent.EMOTION) {
      EventReporter.reportEvent(TrackEvent.EMOTION);
    }
    selectionActive = true;
    selectedItemInfo = viewItems.get(v);
    container.removeAllViews();
    if (keyboardVisible) {
      selectedImage = (ImageView) v;
      hideKeyboard();
    } else if (selectedImage == null) {
      selectItem(v);
    } else {
      // The previous icon is put back first; tapping the same icon again closes the panel, tapping
      // another switches to it.
      if (originalImageRes != 0) {
        selectedImage.setImageResource(originalImageRes);
      }
      if (selectedImage == v) {
        reset();
      } else {
        selectItem(v);
      }
    }
  }

  private void hideKeyboard() {
    editText.setCursorVisible(false);
    AppUtils.hideSoftInput(inputMethodManager, editText.getWindowToken());
  }

  private void selectItem(View v) {
    hideKeyboard();
    // Depends on selectedItemInfo having been set by the latest onClick.
    originalImageRes = selectedItemInfo.getLayoutId();
    selectedImage = (ImageView) v;
    selectedImage.setImageResource(selectedImageRes);
    container.addView(selectedItemInfo.getView());
  }

  private void clearSelection() {
    originalImageRes = 0;
    selectionActive = false;
    selectedImage = null;
    restoreAllIcons();
  }

  private void restoreAllIcons() {
    for (View imageView : viewItems.keySet()) {
      BaseItemView itemInfo = viewItems.get(imageView);
      ((ImageView)imageView).setImageResource(itemInfo.getLayoutId());
    }
  }
}
