/*
 * Chat message reporting a ban event on a group member. It adds to MobileChatMessage the member,
 * the ban status, the ban id and two flags that depend on who views it. Id and time go to the
 * superclass constructor; the rest is set once and read through getters only.
 */
package com.qualeto.mimi.model.domain.mobile;

import com.qualeto.mimi.model.domain.mobile.status.MobileGroupMemberBanStatus;

import java.util.Date;

public class MobileGroupChatMemberBanMessage extends MobileChatMessage{
    private String banId;
    private MobileGroupMemberBanStatus status;
    private MobileScopedUser member;
    private boolean memberIsLoginUser;
    private boolean canShowBanDetail;

    /**
     * Package-private no-arg constructor leaves every field null or false.
     */
    MobileGroupChatMemberBanMessage(){}

    public MobileGroupChatMemberBanMessage(String id, MobileScopedUser member, MobileGroupMemberBanStatus status, Date time, String banId, boolean memberIsLoginUser, boolean canShowBanDetail){
        super(id, time);
        this.banId = banId;
        this.status = status;
        this.member = member;
        this.memberIsLoginUser = memberIsLoginUser;
        this.canShowBanDetail = canShowBanDetail;
    }

    public MobileScopedUser getMember(){
        return member;
    }

    public MobileGroupMemberBanStatus getStatus(){
        return status;
    }

    public  String getBanId(){
        return banId;
    }

    public boolean isMemberIsLoginUser(){
        return memberIsLoginUser;
    }

    public boolean isCanShowBanDetail() {
        return canShowBanDetail;
    }

    @Override
    public String toString() {
        // Appends the MobileChatMessage text through super.toString() after this class's own
        // fields.
        return "MobileGroupChatMemberBanMessage [member=" + member + ", status=" + status + ", banId=" + banId + ", memberIsLoginUser=" + memberIsLoginUser
                + ", canShowBanDetail=" + canShowBanDetail + ",super=" + super.toString() + "]";
    }
}
