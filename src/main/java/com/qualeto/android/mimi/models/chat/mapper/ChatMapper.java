/*
 * Base for mappers that turn a MobileChat into a ChatBase entity; findOrCreateChat gives
 * subclasses either the chat already cached for an id or a fresh one.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.mimi.model.domain.mobile.MobileChat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ChatMapper {

    /**
     * Built per instance from getClass(), so log lines carry the concrete subclass name rather
     * than ChatMapper.
     */
    protected Logger logger = LoggerFactory.getLogger(getClass());

    public abstract ChatBase toChat(MobileChat mobileChat);

    /**
     * Returns the cached entry for chatId when there is one, cast unchecked to T. Otherwise it
     * returns a new T from its no-argument constructor, which is not added to the cache here, or
     * null if instantiation throws.
     */
    public <T extends ChatBase> T findOrCreateChat(Class<T> clazz, String chatId) {
        T chat = null;
        ChatBase chatBase = AppModels.getInstance().getChatBaseCache().getBase(chatId);
        if(chatBase != null) {
            chat = (T) chatBase;
        } else {
            try {
                chat = clazz.newInstance();
            } catch (InstantiationException e) {
                logger.error("getChat InstantiationException", e);
            } catch (IllegalAccessException e) {
                logger.error("getChat IllegalAccessException", e);
            }
        }
        return chat;
    }
}
