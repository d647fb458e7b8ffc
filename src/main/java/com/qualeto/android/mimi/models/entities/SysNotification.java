package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * A system notice kept on the device. createTime is in epoch milliseconds.
 */
public class SysNotification {
	private String id;
	private String title;
	private String content;
	private boolean read;
	private long createTime;

	public SysNotification(String id, String title, String content, boolean read, long createTime) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.read = read;
		this.createTime = createTime;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public long getCreateTime() {
		return createTime;
	}

	/**
	 * Returns null for a null input. A notice from the server starts unread; a missing creation
	 * time becomes 0.
	 */
	public static SysNotification parseMobileSysNotification(MobileSysNotification mobileSysNotification) {
		if (mobileSysNotification == null) {
			return null;
		}
		return new SysNotification(mobileSysNotification.getId(), mobileSysNotification.getTitle(),
				mobileSysNotification.getContent(), false,
				mobileSysNotification.getCreationTime() == null ? 0 : mobileSysNotification.getCreationTime().getTime());
	}

	/**
	 * Keeps the order and skips null entries; a null list gives an empty one.
	 */
	public static List<SysNotification> parseMobileSysNotifications(List<MobileSysNotification> mobileSysNotifications) {
		List<SysNotification> result = new ArrayList<SysNotification>();
		if (mobileSysNotifications != null) {
			for (MobileSysNotification notification : mobileSysNotifications) {
				if (notification != null) {
					result.add(parseMobileSysNotification(notification));
				}
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "SysNotification [id=" + id + ", title=" + title + ", content=" + content + ", read=" + read + ", createTime=" + createTime + "]";
	}
}
