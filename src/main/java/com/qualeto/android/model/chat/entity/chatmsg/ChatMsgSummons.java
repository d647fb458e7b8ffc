/*
 * A summons chat message with a content string and a system content string. The override copies
 * both from another instance, which must be a ChatMsgSummons, or the cast throws
 * ClassCastException.
 */
package com.qualeto.android.model.chat.entity.chatmsg;

/**
 * 传唤
 */
public class ChatMsgSummons extends ChatMsgItemBase {
	private String content;
	private String sysContent;

	public String getContent() {
		return this.content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSysContent() {
		return this.sysContent;
	}

	public void setSysContent(String sysContent) {
		this.sysContent = sysContent;
	}

	@Override
	protected void deserialize(ChatMsgItemBase tmp) {
		ChatMsgSummons tmpBuzzItem = (ChatMsgSummons)tmp;
		this.sysContent = tmpBuzzItem.sysContent;
		this.content = tmpBuzzItem.content;
	}

}
