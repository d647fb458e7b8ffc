/*
 * Turns one MobileChatMessage into a ChatMessage in fixed steps. parse fills the fields every
 * message type shares and copies sender details for user messages. It then hands the same message
 * to the subclass's parseItem and stores the item that comes back.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgItemBase;
import com.qualeto.android.model.dao.ChatMessageDao;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单条消息解析器，将 mobileChatMessage 解析为 chatMessage
 */
public abstract class MobileChatMessageParserBase {
    /**
     * Static, so one logger named after ChatMessageDao is shared by every subclass.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ChatMessageDao.class);

    public ChatMessage parse(MobileChatMessage mobileChatMsg, String chatId) {
        ChatMessage chatMessage = null;
        if (mobileChatMsg != null) {
            chatMessage = new ChatMessage();
            chatMessage.setChatId(chatId);
            // A missing time is stored as 0 instead of throwing.
            chatMessage.setTime(mobileChatMsg.getTime() == null ? 0 : mobileChatMsg.getTime().getTime());
            chatMessage.setMsgId(mobileChatMsg.getId());
            if (mobileChatMsg instanceof MobileChatUserMessage) {
                MobileChatUserMessage userMessage = (MobileChatUserMessage) mobileChatMsg;
                chatMessage.setLocalId(userMessage.getLocalId());
                chatMessage.setFromLoginUser(userMessage.isFromLoginUser());
                // Sender id, avatar, VIP flag and like data are set only when the user object
                // exists. BooleanUtils turns a null flag into false, and a null like count becomes
                // 0.
                if (userMessage.getUser() != null) {
                    chatMessage.setUserId(userMessage.getUser().getId());
                    chatMessage.setAvatar(userMessage.getUser().getAvatar());
                    chatMessage.setVip(BooleanUtils.toBoolean(userMessage.isVip()));
                    chatMessage.setLikedByCurUser(BooleanUtils.toBoolean(userMessage.getLikedByCurUser()));
                    chatMessage.setLikedCount(userMessage.getLikedCount() == null ? 0 : userMessage.getLikedCount());
                }
            }
            // Runs last and may return null when the subclass rejects the type; the ChatMessage is
            // still returned.
            chatMessage.setChatMsgItem(parseItem(mobileChatMsg));
        }
        return chatMessage;
    }

    protected abstract ChatMsgItemBase parseItem(MobileChatMessage mobileChatMessage);

}
