/*
 * Enumerates share targets, each holding a name string id, an icon drawable id and, for some, a
 * tracking source tag; three constructors let constants leave out trailing values.
 */
package com.qualeto.android.mimi.models.entities.share;

import com.qualeto.android.mimi.R;

public enum ShareAction {
	WEIXIN_TIMELINE(R.string.pengyouquan, R.drawable.ic_share_pengyouquan, "weixin_timeline"),
	WEIXIN_FRIEND(R.string.weixin, R.drawable.ic_share_weixin, "weixin_friends"),
    QQ(R.string.qq,R.drawable.ic_share_qq,"QQ"),
    QZONE(R.string.qzone,R.drawable.ic_share_qzone,"qzone"),
    SINA_WEIBO(R.string.sina_weibo, R.drawable.ic_share_sina_weibo, "weibo"),
	SMS(R.string.sms, R.drawable.ic_share_sms, "user_sms"),
	/**
	 * SYSTEM and CHAT use the two-argument constructor, so utmSource() returns null for them.
	 */
	SYSTEM(R.string.system_share, R.drawable.ic_share_system),
	CHAT(R.string.share_chat, R.drawable.ic_share_chat),
	/**
	 * ANONYMOUS_SMS uses the empty constructor, so both resource ids are 0 and utmSource() is
	 * null.
	 */
	ANONYMOUS_SMS;

    ShareAction() {
    }
	
    ShareAction(int nameResId, int iconResId) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }

    ShareAction(int nameResId, int iconResId, String utmSource) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.utmSource = utmSource;
    }

	private int nameResId;
	private int iconResId;
	private String utmSource;

	public int nameResId() {
		return nameResId;
	}
	
	public int iconResId() {
		return iconResId;
	}

    public String utmSource() {
        return utmSource;
    }
}
