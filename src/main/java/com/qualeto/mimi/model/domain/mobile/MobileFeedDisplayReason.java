/*
 * Twelve display reasons for feed items; FRIEND and FOF are deprecated.
 */
package com.qualeto.mimi.model.domain.mobile;

public enum MobileFeedDisplayReason {

	@Deprecated 
	FRIEND, 
	@Deprecated 
	FOF, 
	CIRCLE, 
	LBF, 
	HOT,
	NEARBY, 
	TOPIC,
	SUBJECT,
	SCHOOLMATE,
	COLLEAGUE,
	CROWD,// 群组觅觅卡
	CIRCLE_CATEGORY //圈子类觅觅卡
	;
}
