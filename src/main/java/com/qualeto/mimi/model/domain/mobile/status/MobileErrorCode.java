/*
 * Maps each mobile error case to a fixed integer returned by getCode. The numbers have gaps, so
 * ordinal() cannot stand in for them.
 */
package com.qualeto.mimi.model.domain.mobile.status;

import java.util.HashSet;
import java.util.Set;

public enum MobileErrorCode {
	INVALID_IMAGE_FORMAT(3),
	
	REGISTER_NEED_VERIFY_CODE(8),
	
	GROUP_CHAT_JOIN_EXCEEDED(9),
	
	PHONE_REGISTERED(10),
	
	GROUP_CHAT_LOGIN_USER_KICKED(14),
	
	GROUP_FULL_BUT_CAN_SQUEEZE(20),
	SHOW_MESSAGE(100), 
	UNLINK_EXCEEDED(101),
	SECRET_DELETED(102),
	
	CHAT_MESSAGE_BLOCKED_BY_CONVERSER(103),
	CHAT_MESSAGE_BLOCKED_BY_LOGIN_USER(104),
	
	DATA_EXCEEDED(105), 
	GROUP_CHAT_LOGIN_USER_JOINED(106),
	GROUP_CHAT_DELETED(107), 
	GENDER_ALREADY_SET(108), 
	GROUP_CHAT_USER_KICKED(109), 
	NOT_GROUP_CHAT_MEMBER(110), 
	GENDER_APPEAL_FORBIDDEN(111),
	SECRET_COMMENT_TOO_LONG(112), 
	GROUP_NEED_VALIDATE(113), 
	CROWD_SPLITED(114),
	ORGANIZATION_SPLITED(115), 
	GROUP_NOT_NEED_VALIDATE(116), 
	GROUP_APPLICATION_GROUP_FULL(117), 
	CHAT_MESSAGE_BAN(118), 
	ORGANIZATION_VALIDATION_NEEDED(119),
	INADEQUATE_CREDIT_LEVEL(120), 
	ERROR_PASSWORD(121),
	PHONE_NOT_REGISTERED(122), 
	COMMENT_NEED_SET_ORGANIZATION(123), 
	ORG_VALIDATION_BY_LOCATION_FAILED(124), 
	COMMENT_DELETED(125); 

	static {
		// Runs once at class initialisation, after every constant exists, and rejects two
		// constants that share a code. For example, if SHOW_MESSAGE and UNLINK_EXCEEDED both used
		// 100, the second add would return false, and the RuntimeException would surface as
		// ExceptionInInitializerError on first use of the enum.
		Set<Integer> all = new HashSet<Integer>();
		for (MobileErrorCode errorCode : values()) {
			if (!all.add(errorCode.getCode())) {
				throw new RuntimeException("duplicated ErrorCode: " + errorCode.name());
			}
		}
	}

	private int code;

	private MobileErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
