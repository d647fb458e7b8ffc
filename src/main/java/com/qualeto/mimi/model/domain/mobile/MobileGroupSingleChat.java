/*
 * Extends MobileSingleChat with the MobileGroupChat passed in and an allBlocked flag of its own,
 * separate from the group chat's flag of the same name. The public constructor does not set
 * allBlocked, so it stays false until setAllBlocked is called.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

public class MobileGroupSingleChat extends MobileSingleChat implements Serializable {
  private static final long serialVersionUID = -6386260847674221344L;

  MobileGroupChat groupChat;
  boolean allBlocked;
  
  MobileGroupSingleChat() {
    
  }

  public MobileGroupSingleChat(String id, MobileGroupChat groupChat) {
    super(id);
    this.groupChat = groupChat;
  }

  public MobileGroupChat getGroupChat() {
    return groupChat;
  }
  
  public boolean isAllBlocked() {
    return allBlocked;
  }
  
  public void setAllBlocked(boolean allBlocked) {
    this.allBlocked = allBlocked;
  }

  @Override
  public String toString() {
    return "MobileGroupSingleChat [groupChat=" + groupChat + ", allBlocked=" + allBlocked + ", super=" + super.toString() + "]";
  }
}
