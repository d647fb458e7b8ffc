package com.qualeto.android.mimi.models.entities;

import com.qualeto.android.mimi.R;

/**
 * The rows of the "mine" list: view id, icon and title of each, plus the count or red dot it
 * currently shows.
 */
public enum ListItem {
	MY_CIRCLE(R.id.item_my_circle, R.drawable.ic_my_cirle, R.string.mine_item_title_my_circle),

	ADD_FRIEND(R.id.item_add_friend, R.drawable.ic_add_friends, R.string.discover_item_title_add_friend),

	MY_RP(R.id.item_my_rp, R.drawable.ic_my_rp, R.string.mine_item_title_my_rp),

	FAQ(R.id.item_faq, R.drawable.ic_faq, R.string.mine_item_title_faq),

	NOTIFICATION_SETTING(R.id.item_notification_setting, R.drawable.ic_notification, R.string.mine_item_title_notification_setting),

	SETTING(R.id.item_setting, R.drawable.ic_settings, R.string.discover_item_title_setting),

	DEBUG(R.id.item_debug, R.drawable.ic_settings, R.string.mine_item_title_debug);

	private int id;
	private int iconId;
	private int titleId;
	private int newCount;
	private boolean redDot;

	private ListItem(int id, int iconId, int titleId) {
		this.id = id;
		this.iconId = iconId;
		this.titleId = titleId;
	}

	public int getId() {
		return id;
	}

	public int getIconId() {
		return iconId;
	}

	public int getTitleId() {
		return titleId;
	}

	public int getNewCount() {
		return newCount;
	}

	public void setNewCount(int newCount) {
		this.newCount = newCount;
	}

	public boolean isRedDot() {
		return redDot;
	}

	public void setRedDot(boolean redDot) {
		this.redDot = redDot;
	}
}
