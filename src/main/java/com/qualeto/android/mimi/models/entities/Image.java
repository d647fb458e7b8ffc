package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileImage;

import java.io.Serializable;

public class Image implements Serializable {
	private static final long serialVersionUID = 1L;
	private String url;
	private int width;
	private int height;

	Image() {
	}

	public Image(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns null for a null input.
	 */
	public static Image parseImage(MobileImage mobileImage) {
		if (mobileImage == null) {
			return null;
		}
		return new Image(mobileImage.getUrl(), mobileImage.getWidth(), mobileImage.getHeight());
	}

	@Override
	public String toString() {
		return "Image [url=" + url + ", width=" + width + ", height=" + height + "]";
	}
}
