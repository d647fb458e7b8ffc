/*
 * JSON base for message payload items. serialize and deserialize go through the app-wide mapper,
 * which ChatMessage uses to parse its extra string into a concrete payload subclass.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The short class name is embedded in the JSON so that deserialize returns the right subclass,
 * which initMessageType then tells apart with instanceof.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class ChatMsgItemBase {
	@JsonIgnore
	private static final Logger logger = LoggerFactory.getLogger(ChatMsgItemBase.class);

	/**
	 * Logs and returns an empty string if the mapper throws.
	 */
	public String serialize() {
		try {
			return AppModels.getInstance().getJsonMapper().toJson(this);
		} catch (Exception e) {
			logger.error(AppUtils.stackTraceToString(e));
		}
		return "";
	}

	/**
	 * A null input returns null without logging anything. A parse failure is logged and also
	 * returns null, so the two cases look the same to callers.
	 */
	public static ChatMsgItemBase deserialize(String json) {
		 if(json == null)
			 return null;
		 
		try {
			return AppModels.getInstance().getJsonMapper().fromJson(json, ChatMsgItemBase.class);
		} catch (Exception e) {
			logger.error(AppUtils.stackTraceToString(e));
		}
		return null;
	}

}
