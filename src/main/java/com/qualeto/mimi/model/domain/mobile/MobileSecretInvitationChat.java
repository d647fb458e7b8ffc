/*
 * A MobileAnonymousLetterChat subtype that adds no state. Its constructor passes id and read to
 * the parent, and toString wraps the parent's text.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileSecretInvitationChat extends MobileAnonymousLetterChat {
  private static final long serialVersionUID = -8708821092558088872L;

  MobileSecretInvitationChat() {}
  public MobileSecretInvitationChat(String id, boolean read) {
    super(id, read);
  }

  @Override
  public String toString() {
    return "MobileSecretInvitationChat [super=" + super.toString() + "]";
  }
}
