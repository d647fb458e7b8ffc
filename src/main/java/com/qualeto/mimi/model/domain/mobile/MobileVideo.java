/*
 * Plain mutable holder for a video's id, URL, duration, byte size and a MobileImage snapshot;
 * nothing validates the values.
 */
package com.qualeto.mimi.model.domain.mobile;

public class MobileVideo {

	private String id;
	private String url;
	/**
	 * Stored as int, yet getDuration widens it to long, so callers read a long while setDuration
	 * still takes an int.
	 */
	private int duration;
	private long sizeInByte;
	private MobileImage snapshot;

	/**
	 * Package-private, so only code in this package can create an empty instance directly.
	 */
	MobileVideo() {
	}

	public MobileVideo(String id, String url, int duration, long sizeInByte, MobileImage snapshot) {
		this.id = id;
		this.url = url;
		this.duration = duration;
		this.sizeInByte = sizeInByte;
		this.snapshot = snapshot;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public long getDuration() {
		return duration;
	}

	public long getSizeInByte() {
		return sizeInByte;
	}

	public void setSizeInByte(long sizeInByte) {
		this.sizeInByte = sizeInByte;
	}

	public MobileImage getSnapshot() {
		return snapshot;
	}

	public void setSnapshot(MobileImage snapshot) {
		this.snapshot = snapshot;
	}

	@Override
	public String toString() {
		return "MobileVideo [id=" + id + ", url=" + url + ", duration=" + duration + ", sizeInByte=" + sizeInByte
				+ ", snapshot=" + snapshot + "]";
	}

}
