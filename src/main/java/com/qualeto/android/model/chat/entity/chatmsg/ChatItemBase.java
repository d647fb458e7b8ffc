/*
 * Base for chat items that round-trip through JSON. serialize writes this object with the shared
 * JacksonMapper. deserialize(String) reads a new instance of the runtime class and passes it to
 * the subclass hook, which copies its fields onto this object.
 */
package com.qualeto.android.model.chat.entity.chatmsg;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.qualeto.android.model.AppFacade;
import com.qualeto.android.util.Utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有对话项的基类
 * 
 */
public abstract class ChatItemBase {
	@JsonIgnore
	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Any exception is logged and "" is returned instead of JSON.
	 */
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
	 * A parse failure is logged and leaves this object unchanged.
	 */
	public void deserialize(String str) {
		try {
			ChatItemBase tmp = AppFacade.getObjectMapper().readValue(str, this.getClass());
			if (tmp != null) {
				this.deserialize(tmp);
			}
		} catch (Exception e) {
            logger.error(Utils.getStackTraceString(e));
		}
	}

	protected abstract void deserialize(ChatItemBase sessionItemBase);
}
