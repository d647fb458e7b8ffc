package com.qualeto.android.mimi.models.entities;

import com.qualeto.mimi.model.domain.mobile.MobileImageSearch;

import java.util.ArrayList;
import java.util.List;

/**
 * One result of an image search: the image, the page it was found on (sent as referer when
 * downloading it) and its thumbnail.
 */
public class ImageSearch {
	private String url;
	private String referer;
	private int width;
	private int height;
	private String thumbUrl;

	public String getUrl() {
		return url;
	}

	public String getReferer() {
		return referer;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	/**
	 * Keeps the order; results without a usable size are skipped, so the list can be laid out.
	 * A null list gives an empty one.
	 */
	public static List<ImageSearch> parseImageSearchs(List<MobileImageSearch> mobileImageSearches) {
		List<ImageSearch> result = new ArrayList<ImageSearch>();
		if (mobileImageSearches != null) {
			for (MobileImageSearch m : mobileImageSearches) {
				if (m != null && m.isValid()) {
					ImageSearch imageSearch = new ImageSearch();
					imageSearch.url = m.getUrl();
					imageSearch.referer = m.getReferer();
					imageSearch.width = m.getWidth();
					imageSearch.height = m.getHeight();
					imageSearch.thumbUrl = m.getThumbUrl();
					result.add(imageSearch);
				}
			}
		}
		return result;
	}
}
