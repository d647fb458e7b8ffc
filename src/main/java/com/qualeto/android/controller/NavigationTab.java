/*
 * Represents one main navigation tab: its type, the custom view for it, and the badge and red-dot
 * child views found inside that view. setView must run before showBadgeOrRedDot, because the child
 * views are looked up there. NavigationTabType gives each of its three tabs a name, a tab icon, an
 * action-bar icon and the fragment class used as its content.
 */
package com.qualeto.android.controller;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.controller.fragment.ChatsFragment;
import com.qualeto.android.controller.fragment.DiscoverFragment;
import com.qualeto.android.controller.fragment.FeedsFragment;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

public class NavigationTab {
	private View view;
	private NavigationTabType tabType;

	private TextView unreadCountView;
	private ImageView redDot;

	public NavigationTab(NavigationTabType tabType) {
		this.tabType = tabType;
	}

	public View getView() {
		return view;
	}

	public NavigationTabType getTabType() {
		return tabType;
	}

	/**
	 * Example: count 3 shows "3" and hides the dot; count 0 with showReddot true shows only the
	 * dot; zero or negative counts hide the number.
	 */
	public void showBadgeOrRedDot(int badgeCount, boolean showReddot) {
		if (badgeCount > 0) {
			Utils.setVisibility(unreadCountView, View.VISIBLE);
			Utils.setVisibility(redDot, View.INVISIBLE);
			unreadCountView.setText(String.valueOf(badgeCount));
		} else {
			Utils.setVisibility(unreadCountView, View.INVISIBLE);
			Utils.setVisibility(redDot, showReddot ? View.VISIBLE
					: View.INVISIBLE);
		}
	}

	public void setView(View customView, boolean useActionBarAsNavi) {
		this.view = customView;
		// In action-bar mode only the icon image is set; otherwise the tab gets its name text with
		// its icon drawn above it.
		if (useActionBarAsNavi) {
			((ImageView) view.findViewById(R.id.icon))
					.setImageResource(tabType.actionBarIconResId);
		} else {
			TextView name = (TextView) view.findViewById(R.id.tab_name);
			name.setText(tabType.nameResId);
			name.setCompoundDrawablesWithIntrinsicBounds(0, tabType.iconResId,
					0, 0);
		}
		// Both layouts must contain red_dot and unread_count, since they are looked up whichever
		// mode was used.
		redDot = (ImageView) view.findViewById(R.id.red_dot);
		unreadCountView = (TextView) view.findViewById(R.id.unread_count);
	}

	public enum NavigationTabType {
		FEED(R.string.main_navi_feed, R.drawable.ic_main_navi_tab_feed,
				R.drawable.ic_main_navi_action_bar_tab_feed,
				FeedsFragment.class), CHAT(R.string.main_navi_chat,
				R.drawable.ic_main_navi_tab_chat,
				R.drawable.ic_main_navi_action_bar_tab_chat,
				ChatsFragment.class), DISCOVER(R.string.main_navi_discover,
				R.drawable.ic_main_navi_tab_discover,
				R.drawable.ic_main_navi_action_bar_tab_discover,
				DiscoverFragment.class);

		private Class<?> tabContentClass;
		int actionBarIconResId;
		private int nameResId;
		private int iconResId;

		private NavigationTabType(int nameResId, int iconResId,
				int actionBarIconResId, Class<?> tabContentClass) {
			this.nameResId = nameResId;
			this.iconResId = iconResId;
			this.tabContentClass = tabContentClass;
			this.actionBarIconResId = actionBarIconResId;
		}

		public Class<?> getTabContentClass() {
			return tabContentClass;
		}
	}
}
