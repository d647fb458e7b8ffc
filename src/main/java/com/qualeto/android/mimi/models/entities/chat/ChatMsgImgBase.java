package com.qualeto.android.mimi.models.entities.chat;

/**
 * Fields shared by image messages: the image and its thumbnail on the server, and, for an image
 * sent from this device, the local file and its EXIF orientation.
 */
public class ChatMsgImgBase extends ChatMsgItemBase {
	private String url;
	private int width;
	private int height;
	private String thumbUrl;
	private int thumbWidth;
	private int thumbHeight;
	private String localPath;
	private int imageExifOrientation;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public int getThumbWidth() {
		return thumbWidth;
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
	}

	public int getThumbHeight() {
		return thumbHeight;
	}

	public void setThumbHeight(int thumbHeight) {
		this.thumbHeight = thumbHeight;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public int getImageExifOrientation() {
		return imageExifOrientation;
	}

	public void setImageExifOrientation(int imageExifOrientation) {
		this.imageExifOrientation = imageExifOrientation;
	}
}
