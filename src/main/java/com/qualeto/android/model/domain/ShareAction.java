/*
 * Lists the targets a share can go to. Each has a name string resource and an icon drawable, and
 * some also have a utm source tag, all read through plain accessors.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum ShareAction {
    WEIXIN_TIMELINE(R.string.pengyouquan, R.drawable.ic_share_pengyouquan, "weixin_timeline"), 
    WEIXIN_FRIEND(R.string.weixin, R.drawable.ic_share_weixin, "weixin_friends"), 
    QQ(R.string.qq, R.drawable.ic_share_qq, "QQ"), 
    QZONE(R.string.qzone, R.drawable.ic_share_qzone, "qzone"), 
    SINA_WEIBO(R.string.sina_weibo, R.drawable.ic_share_sina_weibo, "weibo"), 
    RENREN(R.string.renren, R.drawable.ic_share_renren, "renren"), 
    SMS(R.string.sms, R.drawable.ic_share_sms, "user_sms"), 
    /**
     * Entries from here on use the two-argument or no-argument constructor, so their utmSource
     * stays null.
     */
    CONTACTS(R.string.contacts, R.drawable.ic_share_anonymous_letter), 
    SYSTEM(R.string.system_share, R.drawable.ic_share_system),
    CHAT(R.string.share_chat, R.drawable.ic_share_chat),
    /**
     * ANONYMOUS_SMS sets nothing, so nameResId and iconResId return 0 and utmSource returns null.
     */
    ANONYMOUS_SMS;
    
    private int nameResId;
    private int iconResId;
    private String utmSource;
    
    ShareAction() {}
    
    ShareAction(int nameResId, int iconResId) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }
    
    ShareAction(int nameResId, int iconResId, String utmSource) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
        this.utmSource = utmSource; 
    }
    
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
