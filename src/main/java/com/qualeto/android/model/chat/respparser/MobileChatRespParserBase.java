/*
 * Abstract base for parsers that turn a MobileChat into a ChatSession. parse checks only for null
 * and creates an empty session. Subclasses supply parseItem for a single session item, but parse
 * does not call it.
 */
package com.qualeto.android.model.chat.respparser;

import com.qualeto.android.model.chat.entity.chatmsg.ChatSessionItemBase;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MobileChatRespParserBase {
    protected Logger logger;

    protected MobileChatRespParserBase() {
        // The logger is named from getClass(), so log entries carry the concrete subclass's name.
        logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * A null chat gives null. Any other chat gives a new ChatSession with nothing copied from the
     * input.
     */
    public ChatSession parse(MobileChat mobileChat) {
        ChatSession session = null;
        if (mobileChat != null) {
            session = new ChatSession();
        }
        return session;
    }

    protected abstract ChatSessionItemBase parseItem(MobileChat mobileChat);
}
