package com.qualeto.android.mimi.models.entities.discover;

import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import java.util.ArrayList;
import java.util.List;

public class Topic {
	private String id;
	private String name;
	private String imageUrl;

	public Topic(String id, String name, String imageUrl) {
		this.id = id;
		this.name = name;
		this.imageUrl = imageUrl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * Keeps the order and skips null entries; a null list gives an empty one.
	 */
	public static List<Topic> parseTopics(List<MobileTopic> mobileTopics) {
		List<Topic> topics = new ArrayList<Topic>();
		if (mobileTopics != null) {
			for (MobileTopic t : mobileTopics) {
				if (t != null) {
					topics.add(new Topic(t.getId(), t.getName(), t.getImageUrl()));
				}
			}
		}
		return topics;
	}
}
