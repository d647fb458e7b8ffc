/*
 * Groups several knock chat previews into one preview whose time is taken from the last message at
 * construction.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.List;

public class MobileKnockAggregatePreview extends MobilePreview {
  private static final long serialVersionUID = 6503723026062727618L;

  private List<MobileChatPreview> knockPreviews;
  private MobileChatMessage lastMessage;

  MobileKnockAggregatePreview() {
  }
  
  public MobileKnockAggregatePreview(List<MobileChatPreview> knockPreviews, MobileChatMessage lastMessage, long id) {
    // Calls lastMessage.getTime(), so lastMessage must be non-null or construction throws
    // NullPointerException.
    super(id, lastMessage.getTime());
    // Stores the list reference as passed.
    this.knockPreviews = knockPreviews;
    this.lastMessage = lastMessage;
  }
  
  public MobileChatMessage getLastMessage() {
    return lastMessage;
  }

  /**
   * Replaces the message without changing the time already passed to MobilePreview.
   */
  public void setLastMessage(MobileChatMessage lastMessage) {
    this.lastMessage = lastMessage;
  }

  public List<MobileChatPreview> getKnockPreviews() {
    return knockPreviews;
  }

  public void setKnockPreviews(List<MobileChatPreview> knockPreviews) {
    this.knockPreviews = knockPreviews;
  }

  @Override
  public String toString() {
    return "MobileKnockAggregatePreview [lastMessage=" + lastMessage + ", knockPreviews=" + knockPreviews + ", super=" + super.toString() + "]";
  }
}
