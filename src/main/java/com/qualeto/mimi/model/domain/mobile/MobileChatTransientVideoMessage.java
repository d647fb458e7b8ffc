/*
 * Holds a chat message that carries a video plus a read flag; the id, sender, creation time,
 * login-user origin, local id and vip values are passed unchanged to the MobileChatUserMessage
 * constructor.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatTransientVideoMessage extends MobileChatUserMessage {

	private static final long serialVersionUID = -592643990308106551L;

	private MobileVideo video;
	private boolean read;

	public MobileChatTransientVideoMessage() {
		super();
	}

	public MobileChatTransientVideoMessage(String id, MobileVideo video, boolean read, MobileScopedUser from,
			Date createTime, boolean fromLoginUser, String localId, boolean vip) {
		super(id, from, createTime, fromLoginUser, localId, vip);
		this.video = video;
		// The flag is stored without checks and afterwards changes only through setRead.
		this.read = read;
	}

	public MobileVideo getVideo() {
		return video;
	}

	public void setVideo(MobileVideo video) {
		this.video = video;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	@Override
	public String toString() {
		return "MobileChatTransientVideoMessage [video=" + video + ", read=" + read + ", super=" + super.toString()
				+ "]";
	}

}
