package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.ScopedUser;

/**
 * Carries the data for one chat's detail view: the chat, the logged-in user, the anonymous user,
 * the unread count and an avatar id. It has no logic beyond plain accessors.
 */
public class SingleChatDetailData
{
   
    /*
     * 聊天信息
     */
    private ChatBase chat;
    
    /*
     * 登录用户信息
     */
    private ScopedUser loginUser;
    
    /*
     * 新消息数
     */
    private int newMsgCount;

    /*
     * 匿名用户信息
     */
    private ScopedUser anonymousUser;
    
    /*
     * 用户头像ID
     */
    private String avatarId;
    
    public ChatBase getChat()
    {
        return chat;
    }

    public void setChat(ChatBase chat)
    {
        this.chat = chat;
    }

    public ScopedUser getLoginUser()
    {
        return loginUser;
    }

    public void setLoginUser(ScopedUser loginUser)
    {
        this.loginUser = loginUser;
    }

    public int getNewMsgCount()
    {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount)
    {
        this.newMsgCount = newMsgCount;
    }

    public ScopedUser getAnonymousUser() {
		return anonymousUser;
	}

	public void setAnonymousUser(ScopedUser anonymousUser) {
		this.anonymousUser = anonymousUser;
	}

	public String getAvatarId() {
		return avatarId;
	}

	public void setAvatarId(String avatarId) {
		this.avatarId = avatarId;
	}

}
