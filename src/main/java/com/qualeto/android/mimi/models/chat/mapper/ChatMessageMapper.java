/*
 * Converts a MobileChatMessage into a ChatMessage entity. The shared header fields are filled
 * here: chat id, time, message id and, for user messages, the sender details. The type-specific
 * payload comes from the subclass's toChatItem.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.dao.chat.ChatMessageDao;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgItemBase;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChatMessageMapper {

    /**
     * Static, so every subclass logs through this one logger under the ChatMessageDao category.
     */
    protected static final Logger logger = LoggerFactory.getLogger(ChatMessageDao.class);

    public ChatMessage toChatMessage(MobileChatMessage mobileChatMessage, String chatId) {
        ChatMessage message = null;
        // A null input returns null before any entity is built or toChatItem is called.
        if (null == mobileChatMessage) {
            return null;
        }
        message = new ChatMessage();
        message.setChatId(chatId);
        // A missing time is stored as 0; otherwise the long from the time object's getTime() is
        // stored.
        message.setTime(mobileChatMessage.getTime() == null ? 0 : mobileChatMessage.getTime().getTime());
        message.setMsgId(mobileChatMessage.getId());

        if (mobileChatMessage instanceof MobileChatUserMessage) {
            MobileChatUserMessage userMessage = (MobileChatUserMessage) mobileChatMessage;
            message.setLocalId(userMessage.getLocalId());
            message.setFromLoginUser(userMessage.isFromLoginUser());
            // Sender, VIP and like fields are filled only when a user is attached.
            // BooleanUtils.toBoolean maps null to false and a null like count becomes 0, so a user
            // with no flags set gives vip false, liked false, count 0.
            if (null != userMessage.getUser()) {
                message.setUser(ScopedUser.parseScopedUser(userMessage.getUser()));
                message.setVip(org.apache.commons.lang.BooleanUtils.toBoolean(userMessage.isVip()));
                message.setLikedByCurUser(org.apache.commons.lang.BooleanUtils.toBoolean(userMessage.getLikedByCurUser()));
                message.setLikedCount(userMessage.getLikedCount() == null? 0 :userMessage.getLikedCount());
            }
        }

        // The item may be null when the subclass rejects the message type; the ChatMessage is
        // still returned, holding that null item.
        ChatMsgItemBase chatMsgItem = toChatItem(mobileChatMessage);
        message.setChatMsgItem(chatMsgItem);

        return message;
    }

    protected abstract ChatMsgItemBase toChatItem(MobileChatMessage mobileChatMessage);
}
