package com.qualeto.android.mimi.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.domain.UnreadCountResp;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While started, asks the server every minute for the unread counts (notifications, chats, new
 * group chats) and stores them in the user's preferences, where the screens' preference
 * listeners pick them up for their badges.
 */
public class UnreadCountPoller {
	private static final Logger logger = LoggerFactory.getLogger(UnreadCountPoller.class);
	private static final long POLL_INTERVAL = 60 * 1000;

	private boolean started;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (started) {
				poll();
				ThreadUtils.postDelayed(this, POLL_INTERVAL);
			}
		}
	};

	public void start() {
		if (!started) {
			started = true;
			ThreadUtils.runOnMainThread(pollTask);
		}
	}

	/**
	 * Asks once now, started or not.
	 */
	public void refresh() {
		poll();
	}

	public void stop() {
		started = false;
		ThreadUtils.getMainHandler().removeCallbacks(pollTask);
	}

	private void poll() {
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					AppModels models = AppModels.getInstance();
					JsonNode json = models.getHttpHelper().getJson("unread/count", Collections.<String, Object>emptyMap());
					save(models.getHttpHelper().parseField(json, UnreadCountResp.class, "data"));
				} catch (Exception e) {
					logger.warn("Fail to load unread counts: " + e);
				}
			}
		});
	}

	private void save(UnreadCountResp resp) {
		PreferenceStore prefs = AppModels.getInstance().getPreferenceStore();
		prefs.saveUserValue(resp.getNotification(), "unread_notification_count");
		prefs.saveUserValue(resp.getChatPreview(), "unread_chat_message_count_from_service");
		prefs.saveUserValue(resp.getNewFriendGroupChatCount(), "unread_new_friend_group_chat_count");
		prefs.saveUserValue(resp.getNewOrganizationGroupChatCount(), "unread_new_organization_group_chat_count");
		prefs.saveUserValue(resp.getNewCrowdGroupChatCount(), "unread_new_crowd_croup_chat_count");
		prefs.saveUserValue(resp.getNewJoinableCircleCount(), "unread_new_joinable_circle_count");
		long groupApplicationCount = 0;
		Map<String, Long> applicationCounts = resp.getGroupApplicationChatIdToUnreadMsgCount();
		if (applicationCounts != null) {
			for (Long count : applicationCounts.values()) {
				groupApplicationCount += count == null ? 0 : count;
			}
		}
		prefs.saveUserValue(groupApplicationCount, "unread_group_application_chat_message_count_from_service");
		if (resp.getUserProfileUpdated() != null && resp.getUserProfileUpdated()) {
			prefs.saveUserValue(true, "update_profile");
		}
	}
}
