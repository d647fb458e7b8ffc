/*
 * Lists the invite menu entries, each pairing a drawable icon resource with a string title
 * resource, read through iconId and titleId. values() returns the constants in declaration order,
 * so a menu built from it shows them in this order.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum InviteMenuItem {
    WEIXIN_TIMELINE(R.drawable.ic_invite_weixin_timeline, R.string.invite_weixin_timeline),
    WEIXIN_MESSAGE(R.drawable.ic_invite_weixin_message, R.string.invite_weixin_friends),
    QZONE(R.drawable.ic_invite_qzone, R.string.invite_qzone),
    QQ(R.drawable.ic_invite_qq, R.string.invite_qq),
    ANONYMOUS(R.drawable.ic_invite_anonymous, R.string.invite_anonymous),
    SMS(R.drawable.ic_invite_sms, R.string.invite_sms),
    CHAT(R.drawable.ic_invite_chat, R.string.invite_chat);

    private int iconId;
    private int titleId;

    InviteMenuItem(int iconId, int titleId) {
        this.iconId = iconId;
        this.titleId = titleId;
    }

    public int iconId() {
        return iconId;
    }

    public int titleId() {
        return titleId;
    }
}
