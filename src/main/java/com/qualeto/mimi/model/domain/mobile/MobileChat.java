package com.qualeto.mimi.model.domain.mobile;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Base of every chat. MINIMAL_CLASS writes the subclass name into the JSON, so Jackson rebuilds
 * the right kind of chat.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
public abstract class MobileChat implements Serializable {
  private static final long serialVersionUID = 1L;
  private String chatId;

  MobileChat() {}

  protected MobileChat(String chatId) {
    this.chatId = chatId;
  }

  public String getChatId() {
    return chatId;
  }

  @Override
  public String toString() {
    return "MobileChat [chatId=" + chatId + "]";
  }
}
