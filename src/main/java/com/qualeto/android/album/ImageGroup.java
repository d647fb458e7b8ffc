package com.qualeto.android.album;

/**
 * One album of the gallery picker: a media store bucket (null for all images), its name, its
 * image count and the file URI of its first image.
 */
public class ImageGroup {
	private String bucketId;
	private String name;
	private int count;
	private String thumbUri;

	public ImageGroup(String bucketId, String name) {
		this.bucketId = bucketId;
		this.name = name;
	}

	public String getBucketId() {
		return bucketId;
	}

	public String getName() {
		return name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getThumbUri() {
		return thumbUri;
	}

	public void setThumbUri(String thumbUri) {
		this.thumbUri = thumbUri;
	}
}
