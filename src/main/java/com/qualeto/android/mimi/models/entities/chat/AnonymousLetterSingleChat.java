/*
 * A single chat that also records whether the logged-in user started it. The no-argument
 * constructor leaves that flag false, and only the one-argument constructor or the setter sets it.
 */
package com.qualeto.android.mimi.models.entities.chat;

public class AnonymousLetterSingleChat extends SingleChatBase {

	/** serialVersionUID */
	private static final long serialVersionUID = 6775711436542460781L;

	private boolean startedByLoginUser;

	public AnonymousLetterSingleChat() {
		super();
	}

	public AnonymousLetterSingleChat(boolean startedByLoginUser) {
		super();
		this.startedByLoginUser = startedByLoginUser;
	}

	public boolean isStartedByLoginUser() {
		return startedByLoginUser;
	}

	public void setStartedByLoginUser(boolean startedByLoginUser) {
		this.startedByLoginUser = startedByLoginUser;
	}

}
