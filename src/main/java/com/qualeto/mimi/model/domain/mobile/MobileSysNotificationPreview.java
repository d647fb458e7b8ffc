/*
 * Summarises system notifications as a count plus the most recent notification, whose creation
 * time is handed to MobilePreview.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileSysNotificationPreview extends MobilePreview {

	private static final long serialVersionUID = -9179631748155388213L;

	private MobileSysNotification lastSysNotification;

	MobileSysNotificationPreview() {
	}

	public MobileSysNotificationPreview(
			MobileSysNotification lastSysNotification, long count) {
		// Reads the creation time from lastSysNotification, so a null argument throws
		// NullPointerException.
		super(count, lastSysNotification.getCreationTime());
		this.lastSysNotification = lastSysNotification;
	}

	public MobileSysNotification getLastSysNotification() {
		return lastSysNotification;
	}

	public void setLastSysNotification(
			MobileSysNotification lastSysNotification) {
		// Only replaces the notification; the count and time given to the superclass stay as they
		// were.
		this.lastSysNotification = lastSysNotification;
	}

	@Override
	public String toString() {
		return "MobileSysNotificationPreview [lastSysNotification="
				+ lastSysNotification + "]";
	}

}
