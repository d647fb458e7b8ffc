/*
 * Lists the entries of an invite menu, each pairing an icon drawable, a title string and a
 * subtitle string by Android resource id, read back through plain accessors.
 */
package com.qualeto.android.mimi.models.entities.share;

import com.qualeto.android.mimi.R;

public enum InviteMenuItem {
	CONTACT(R.drawable.ic_invite_contact, R.string.invite_contact, R.string.invite_contact_subtitle),
	/**
	 * Only CONTACT carries a subtitle; every other entry passes 0, which is not a valid resource
	 * id, so a 0 from subTitleResId() means no subtitle.
	 */
	WEIXIN_TIMELINE(R.drawable.ic_invite_weixin_timeline, R.string.invite_weixin_timeline, 0),
	WEIXIN_MESSAGE(R.drawable.ic_invite_weixin_message, R.string.invite_weixin_friends, 0),
	QZONE(R.drawable.ic_invite_qzone, R.string.invite_qzone, 0),
	QQ(R.drawable.ic_invite_qq, R.string.invite_qq, 0),
	CHAT(R.drawable.ic_invite_chat, R.string.invite_chat, 0);

	private int iconResId;
	private int titleResId;
	private int subTitleResId;
	
	private InviteMenuItem(int iconResId, int titleResId, int subTitleResId) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.subTitleResId = subTitleResId;
	}
	
	public int iconResId() {
		return iconResId;
	}
	
	public int titleResId() {
		return titleResId;
	}
	
	public int subTitleResId() {
		return subTitleResId;
	}
}
