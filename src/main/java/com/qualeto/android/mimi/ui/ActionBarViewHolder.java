/*
 * Holds references to the child views of a custom action bar, looked up by id once in the
 * constructor so callers reach the home button, title, subtitle, search view, icons and action
 * area through plain getters without searching the view tree again.
 */
package com.qualeto.android.mimi.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;

/**
 * 用于保持引用自定义ActionBar的视图
 */
public class ActionBarViewHolder {

  private ImageView homeButton;
  private TextView titleView;
  private View titleBlock;
  private TextView subtitleView;
  private MimiSearchView searchView;
  private LinearLayout actionsLayout;
  private ImageView icon;
  private ImageView triangle;

  /**
   * Each lookup searches only inside customView; an id missing from that layout leaves its field
   * null, and a view of a different type than the cast makes construction throw
   * ClassCastException.
   */
  public ActionBarViewHolder(View customView) {
    homeButton = (ImageView) customView.findViewById(R.id.action_bar_home);
    searchView = (MimiSearchView) customView.findViewById(R.id.action_bar_search_view);
    icon = (ImageView) customView.findViewById(R.id.icon);
    triangle = (ImageView) customView.findViewById(R.id.triangle);
    titleView = (TextView) customView.findViewById(R.id.action_bar_title);
    subtitleView = (TextView) customView.findViewById(R.id.action_bar_subtitle);
    titleBlock = customView.findViewById(R.id.action_bar_title_block);
    actionsLayout = (LinearLayout) customView.findViewById(R.id.action_bar_actions);
  }

  public ImageView getHomeButton() {
    return homeButton;
  }

  public TextView getTitleView() {
    return titleView;
  }

  public View getTitleBlock() {
    return titleBlock;
  }

  public TextView getSubtitleView() {
    return subtitleView;
  }

  public MimiSearchView getSearchView() {
    return searchView;
  }

  public LinearLayout getActionsLayout() {
    return actionsLayout;
  }

  public ImageView getIcon() {
    return icon;
  }

  public ImageView getTriangle() {
    return triangle;
  }
}
