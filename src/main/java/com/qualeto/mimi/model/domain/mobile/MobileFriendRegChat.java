/*
 * A single chat plus a fixed flag for whether the logged-in user started it; the no-arg
 * constructor leaves that flag false.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileFriendRegChat extends MobileSingleChat {
	private boolean startByLoginUser;
	
	MobileFriendRegChat(){
	}
	
	public MobileFriendRegChat(String id, boolean startByLoginUser) {
		super(id);
		this.startByLoginUser = startByLoginUser;
	}
	
	public boolean isStartByLoginUser(){
		return startByLoginUser;
	}

	@Override
	public String toString() {
		return "MobileFriendRegChat [startByLoginUser=" + startByLoginUser
				+ "," + super.toString() + "]";
	}
}
