/*
 * Holds a chat message whose payload is one MobileVideo, with every other value handed to the
 * MobileChatUserMessage constructor; unlike the transient variant it keeps no read flag.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatVideoMessage extends MobileChatUserMessage {

	private static final long serialVersionUID = -8641054846604758168L;

	private MobileVideo video;

	public MobileChatVideoMessage() {
		super();
	}

	public MobileChatVideoMessage(String id, MobileVideo video, MobileScopedUser from, Date createTime,
			boolean fromLoginUser, String localId, boolean vip) {
		super(id, from, createTime, fromLoginUser, localId, vip);
		this.video = video;
	}

	public MobileVideo getVideo() {
		return video;
	}

	public void setVideo(MobileVideo video) {
		this.video = video;
	}

	@Override
	public String toString() {
		// Appends the parent's toString output so inherited fields appear too.
		return "MobileChatVideoMessage [video=" + video + ", super=" + super.toString() + "]";
	}

}
