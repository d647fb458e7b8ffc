/*
 * Base for chat messages; @JsonTypeInfo writes a minimal class name into the JSON. That lets the
 * static deserialize read through ChatMsgItemBase.class and still get back the concrete subtype.
 * Errors are logged, then serialize returns "" and deserialize returns null.
 */
package com.qualeto.android.model.chat.entity.chatmsg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.qualeto.android.model.AppFacade;
import com.qualeto.android.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 对话消息基类，所有对话消息的基类
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class ChatMsgItemBase {
	@JsonIgnore
	private static final Logger logger = LoggerFactory.getLogger(ChatMsgItemBase.class);

	public String serialize() {
		String str = "";
		try {
			str = AppFacade.getJacksonMapper().toJson(this);
		} catch (Exception e) {
            logger.error(Utils.getStackTraceString(e));
		}
		return str;
	}

	/**
	 * Empty here; subclasses such as ChatMsgSummons override it to copy fields from another
	 * instance.
	 */
	protected void deserialize(ChatMsgItemBase tmp) {
		
	}

	public static ChatMsgItemBase deserialize(String str) {
		// Null input returns null without calling the mapper.
		if (str == null)
			return null;
		try {
			ChatMsgItemBase o = AppFacade.getObjectMapper().readValue(str, ChatMsgItemBase.class);
			return o == null ? null : o;
		} catch (Exception e) {
            logger.error(Utils.getStackTraceString(e));
		}
		return null;
	}
}
