/*
 * JSON base for chat items. serialize writes the runtime object through the app-wide JSON mapper,
 * and deserialize reads it back as the matching subclass.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MINIMAL_CLASS writes a short class name into the JSON, so deserialize can rebuild the concrete
 * subclass and not just ChatItemBase.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public class ChatItemBase {
	@JsonIgnore
	private static final Logger logger = LoggerFactory.getLogger(ChatItemBase.class);

	/**
	 * On any mapper exception this logs the stack trace and returns an empty string, never null.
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
	 * Returns null after logging if parsing fails, so callers must check for null.
	 */
	public static ChatItemBase deserialize(String chatItemStr) {
		try {
			return AppModels.getInstance().getJsonMapper().fromJson(chatItemStr, ChatItemBase.class);
		} catch (Exception e) {
			logger.error(AppUtils.stackTraceToString(e));
		}
		return null;
	}

}
