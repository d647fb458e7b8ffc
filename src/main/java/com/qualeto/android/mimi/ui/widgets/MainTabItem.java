/*
 * Describes one main navigation tab: the enum fixes each tab's title, icons and fragment class,
 * and MainTabItem binds a tab to an inflated view and shows unread badges on it. bindView must run
 * before updateBadge, since the badge views are found there.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.creategroup.ChatListFragment;
import com.qualeto.android.mimi.ui.fragments.discover.DiscoverFragment;
import com.qualeto.android.mimi.ui.fragments.discover.MineFragment;
import com.qualeto.android.mimi.ui.feeds.HomeFeedsFragment;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * 主导航选项卡项对象
 * 
 */
public class MainTabItem {

	public enum MainNaviTab {
		FEED(R.string.main_navi_feed, R.drawable.ic_main_navi_tab_feed, R.drawable.ic_main_navi_action_bar_tab_feed, HomeFeedsFragment.class),
		DISCOVER(R.string.main_navi_discover, R.drawable.ic_main_navi_tab_discover, R.drawable.ic_main_navi_action_bar_tab_discover, DiscoverFragment.class),
		CHAT(R.string.main_navi_chat, R.drawable.ic_main_navi_tab_chat, R.drawable.ic_main_navi_action_bar_tab_chat, ChatListFragment.class),
		MINE(R.string.main_navi_mine, R.drawable.ic_main_navi_tab_mine, R.drawable.ic_main_navi_action_bar_tab_mine, MineFragment.class);
		
		private int titleRes;
		private int iconRes;
		private Class<?> fragmentClass;
		/**
		 * Package-private so bindView reads it directly; used only when the tab sits in the action
		 * bar.
		 */
		int actionBarIconRes;
		
		MainNaviTab(int titleRes, int iconRes, int actionBarIconRes, Class<?> fragmentClass) {
			this.titleRes = titleRes;
			this.iconRes = iconRes;
			this.fragmentClass = fragmentClass;
			this.actionBarIconRes = actionBarIconRes;
		}

		public Class<?> getFragmentClass() {
			return fragmentClass;
		}
	}
	
	private MainNaviTab tab;
	private View view;
	
	private TextView unreadCount;
	private ImageView redDot;
	
	public MainTabItem(MainNaviTab tab) {
		this.tab = tab;
	}
	
	public View getView() {
		return view;
	}

	public MainNaviTab getTab() {
		return tab;
	}
	
	/**
	 * A positive count shows the number and hides the dot; zero or less hides the number and shows
	 * the dot only if withDot is set.
	 */
	public void updateBadge(int badgeCount, boolean withDot, boolean sticky) {
		if (badgeCount > 0) {
			AppUtils.setVisibilityIfChanged(unreadCount, View.VISIBLE);
			// INVISIBLE rather than GONE, so the tab layout keeps its space.
			AppUtils.setVisibilityIfChanged(redDot, View.INVISIBLE);
			
			// Above 99 only a sticky badge is capped: 150 shows "99+" when sticky and "150"
			// otherwise.
			if (badgeCount > 99 && sticky) {
				unreadCount.setText("99+");
			} else {
				unreadCount.setText(String.valueOf(badgeCount));
			}
		} else {
			AppUtils.setVisibilityIfChanged(unreadCount, View.INVISIBLE);
			AppUtils.setVisibilityIfChanged(redDot, withDot ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void bindView(View view, boolean inActionBar) {
		this.view = view;
		
		// Action bar tabs show an icon only; other tabs show the title with the tab icon drawn
		// above it.
		if (inActionBar) {
			ImageView icon = (ImageView) this.view.findViewById(R.id.icon);
			icon.setImageResource(tab.actionBarIconRes);
		} else {
			// 文本和图标
			TextView tabName = (TextView) this.view.findViewById(R.id.tab_name);
			tabName.setText(tab.titleRes);
			tabName.setCompoundDrawablesWithIntrinsicBounds(0, tab.iconRes, 0, 0);
		}
		
		redDot = (ImageView) this.view.findViewById(R.id.red_dot);
		unreadCount = (TextView) this.view.findViewById(R.id.unread_count);
	}
}
