/*
 * A single chat that also records whether the logged-in user started it. The id goes to the
 * superclass, and with no setter the flag stays fixed after construction.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileFriendImpressionChat extends MobileSingleChat {
	private static final long serialVersionUID = -4639908561022105019L;

	private boolean startedByLoginUser;

	MobileFriendImpressionChat() {
	}

	public MobileFriendImpressionChat(String id, boolean startedByLoginUser) {
		super(id);
		this.startedByLoginUser = startedByLoginUser;
	}

	public boolean isStartedByLoginUser() {
		return startedByLoginUser;
	}

	@Override
	public String toString() {
		return "MobileFriendImpressionChat [startedByLoginUser="
				+ startedByLoginUser + ", super=" + super.toString() + "]";
	}
}
