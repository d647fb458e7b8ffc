/*
 * A comment created on the device before the server confirms it. It adds a send status and keeps
 * its own floor number in place of the parent's.
 */
package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;

import java.util.Date;

public class LocalComment extends MobileComment {
	private CommentStatus status;
	private int localFloor; 
	
	LocalComment() { 
	}

	/**
	 * Fills in the text, the current time and a scoped user built from two nulls; the status stays
	 * null until setStatus runs.
	 */
	public LocalComment(String content) {
		setContent(content);
		setCommentTime(new Date(System.currentTimeMillis()));
		setScopedUser(new MobileScopedUser(null, null));
	}

	public CommentStatus getStatus() {
		return status;
	}

	public void setStatus(CommentStatus status) {
		this.status = status;
	}
	
	

	/**
	 * getFloor and setFloor both use localFloor, so the floor lives here and never in
	 * MobileComment's own storage.
	 */
	@Override
	public int getFloor() {
		return localFloor;
	}

	@Override
	public void setFloor(int floor) {
		localFloor = floor;
	}

	@Override
	public String toString() {
		return "LocalComment [status=" + status + ", localFloor=" + localFloor
				+ "]";
	}

	public enum CommentStatus { 
		SENDING, FAILED, SUCCESS
	}
}
