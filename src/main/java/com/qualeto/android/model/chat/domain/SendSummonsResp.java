/*
 * Wraps one MobileChatUserMessage. The field is public, so code can read or set it directly as
 * well as through the accessors.
 */
package com.qualeto.android.model.chat.domain;

import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

public class SendSummonsResp {
	public MobileChatUserMessage message;

	public MobileChatUserMessage getMessage() {
		return message;
	}

	public void setMessage(MobileChatUserMessage chatMessage) {
		this.message = chatMessage;
	}

}
