/*
 * Maps the server's MobileCanNotCommentReason onto int codes. Null means commenting is allowed
 * (CAN_COMMENT, 200), the two known reasons map to same-named codes, and anything else maps to
 * UNKNOWN (-1).
 */
package com.qualeto.android.mimi.models.entities.secret;

import com.qualeto.mimi.model.domain.mobile.MobileCanNotCommentReason;

public class CanCommentReason {
	public static final int UNKNOWN = -1;
	public static final int NOT_IN_CIRCLE = 0;
	public static final int BLOCKED_BY_SECRET_AUTHOR = 1;
	public static final int CAN_COMMENT = 200;
	
	public static int parseCanNotCommentReason(MobileCanNotCommentReason reason){
	  // Checked before the switch because switching on a null enum throws NullPointerException.
	  if(reason == null){
	    return CAN_COMMENT;
	  }
		switch (reason){
		case NOT_IN_CIRCLE:
			return NOT_IN_CIRCLE;
		case BLOCKED_BY_SECRET_AUTHOR:
			return BLOCKED_BY_SECRET_AUTHOR;
		default:
			return UNKNOWN;
		}
	}
}
