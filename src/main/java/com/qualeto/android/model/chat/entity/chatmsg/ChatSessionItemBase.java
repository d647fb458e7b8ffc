/*
 * Base for session items, with the same JSON round trip as ChatItemBase. serialize writes this
 * object through the shared JacksonMapper. deserialize(String) parses into a new object of the
 * runtime class, then calls the subclass hook to copy its fields onto this object.
 */
package com.qualeto.android.model.chat.entity.chatmsg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.model.AppFacade;
import com.qualeto.android.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 会话项基类
 */
public abstract class ChatSessionItemBase {
	@JsonIgnore
	private Logger logger = LoggerFactory.getLogger(getClass());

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
	 * Failures are logged and leave this object as it was; a null parse result is skipped.
	 */
	public void deserialize(String str) {
		try {
			ChatSessionItemBase tmp = AppFacade.getObjectMapper().readValue(str, this.getClass());
			if (tmp != null) {
				this.deserialize(tmp);
			}
		} catch (Exception e) {
            logger.error(Utils.getStackTraceString(e));
		}
	}

	protected abstract void deserialize(ChatSessionItemBase sessionItemBase);

}
