package com.qualeto.android.model.domain;

/**
 * Push message kinds. UNSUPPORTED stands for any push this client does not handle.
 */
public enum PushType {
    SECRET_NEW, SECRET_LIKE, COMMENT_NEW, COMMENT_REPLIED, COMMENT_LIKE, SECRET_NEW_SMALL_CIRCLE, UNLOCK, SYS_NOTIFICATION,// 系统或者主动加好友推送
    OTHER_LOGIN, //别处登录
    CONVERSATION_MESSAGE,  //聊天消息
    CONVERSATION_MESSAGE_READ,  //聊天已读
    NEW_FRIEND,  //新朋友
    UNSUPPORTED,  //不支持的推送消息
    RECONNECTION,// 重连接推送

    RECOMMENDATION,  //推荐消息
    FRIEND_GROUP_CHAT_NEW, //好友建群推送
    GROUP_CHAT_MEMBER_NEW, //群里话题 群成员数量
    FRIEND_JOIN_GROUP_CHAT, //好友加入了你的聊天群

    GROUP_CHAT_MEMBER_COUNT, //更新群成员数

    INPUTTING, //正在输入 则显示

    SM, //私密信比支付 推送

    SMU,  //标志用户发送私密信比 重连推送

    NEARBY_KNOCK, //附近的想要接受消息
    CHAT_MESSAGE_LIKE //聊天大厅消息点赞 推送
}
