package com.qualeto.android.mimi.models.entities.push;

/**
 * Kinds of push the app handles. The Chinese comments name the group each constant belongs to, and
 * deprecated constants are kept in place.
 */
public enum PushType {
	@Deprecated
	SECRET_NEW,

	//好友
	NEW_FRIEND_SECRET,
	//组织
	NEW_ORGANIZATION_SECRET,
	//众包
	NEW_CROWD_SECRET,
	//点赞
	SECRET_LIKE,
	//评论
	COMMENT_NEW,
	COMMENT_REPLIED,
	COMMENT_LIKE,
	//小圈子
	SECRET_NEW_SMALL_CIRCLE,
	//解锁
	UNLOCK,
	//系统消息
	SYS_NOTIFICATION,
	OTHER_LOGIN,
	
	//新私信
	CONVERSATION_MESSAGE,
	CONVERSATION_MESSAGE_READ,
	
	//新增好友
	NEW_FRIEND,
	UNSUPPORTED,
	RECONNECTION,
	
	//推荐
	RECOMMENDATION,
	
	@Deprecated
	FRIEND_GROUP_CHAT_NEW,
	// 讨论组被添加
	GROUP_CHAT_NEW,
	// 讨论组成员变化
	GROUP_CHAT_MEMBER_NEW,
	@Deprecated
	FRIEND_JOIN_GROUP_CHAT,
	// 讨论组成员数变化
	GROUP_CHAT_MEMBER_COUNT,
	
	INPUTTING,
	
	SM,
	SMU,
	
	//附近的人打招呼
	NEARBY_KNOCK,
	//消息点赞
	CHAT_MESSAGE_LIKE,
	//小组投票通知
	ORG_POLL_VOTED,
	USER_PROFILE_UPDATED,
	//消息撤回
	MESSAGE_SYS_RETRACTION,
	//小圈子状态变化
	CIRCLE_STATUS_CHANGE
}
