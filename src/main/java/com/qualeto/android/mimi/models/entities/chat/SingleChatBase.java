/*
 * Holds the per-conversation state of a one-to-one chat on top of ChatBase: a remark, the two
 * blocking flags, the chat countdown and the other party's id and avatar. Plain getters and
 * setters expose every field and do no checks.
 */
package com.qualeto.android.mimi.models.entities.chat;

import java.io.Serializable;

public class SingleChatBase extends ChatBase implements Serializable {
	
	/**
	 * Changing this id stops previously serialized instances from deserializing into this class.
	 */
	private static final long serialVersionUID = -8097992785573522609L;
	
	private String remark;
	
	/*
	 * 是否已经被否决
	 */
	private boolean blockedByConverser;
	
	/*
	 * 是否否决了对方
	 */
	private boolean blockedByLoginUser;
	
	/*
	 * 剩余聊天时长(ms)
	 */
	private Long remainTimeInMs;
	
	/*
	 * 所接收的剩余聊天时长(ms)
	 */
	private long lastCalRemainTimeInMs;
	
	/*
	 * 总共聊天时长
	 */
	private long totalTimeInMs = 5 * 60 * 1000;
	
	/*
     * 对方ID
     */
	private String converserId;
	
	/*
	 * 对方头像Url
	 */
	private String converserAvatar;
	
	
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isBlockedByConverser() {
		return blockedByConverser;
	}

	public void setBlockedByConverser(boolean blockedByConverser) {
		this.blockedByConverser = blockedByConverser;
	}

	public boolean isBlockedByLoginUser() {
		return blockedByLoginUser;
	}

	public void setBlockedByLoginUser(boolean blockedByLoginUser) {
		this.blockedByLoginUser = blockedByLoginUser;
	}

	public Long getRemainTimeInMs() {
		return remainTimeInMs;
	}

	public void setRemainTimeInMs(Long remainTimeInMs) {
		this.remainTimeInMs = remainTimeInMs;
	}

    public long getLastCalRemainTimeInMs()
    {
        return lastCalRemainTimeInMs;
    }
    
    public void setLastCalRemainTimeInMs(long lastCalRemainTimeInMs)
    {
        this.lastCalRemainTimeInMs = lastCalRemainTimeInMs;
    }
	
    public long getTotalTimeInMs()
    {
        return totalTimeInMs;
    }
    
    public void setTotalTimeInMs(long totalTimeInMs)
    {
        this.totalTimeInMs = totalTimeInMs;
    }
    
	public String getConverserId() {
		return converserId;
	}

	public void setConverserId(String converserId) {
		this.converserId = converserId;
	}

	public String getConverserAvatar() {
		return converserAvatar;
	}

	public void setConverserAvatar(String converserAvatar) {
		this.converserAvatar = converserAvatar;
	}
	
}
