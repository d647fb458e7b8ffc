package com.qualeto.android.model.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.mimi.network.domain.UnreadCountResp;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The older screens' twin of the newer UnreadCountPoller: while scheduled, asks the server every
 * minute for the unread counts and stores them in the user's private preferences, where the
 * screens' preference listeners pick them up for their badges.
 */
@Singleton
public class UnreadNotificationService {
	private static final Logger logger = LoggerFactory.getLogger(UnreadNotificationService.class);
	private static final long POLL_INTERVAL = 60 * 1000;

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private PreferencesHelper prefHelper;

	private boolean scheduled;

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (scheduled) {
				execute();
				ThreadUtils.postDelayed(this, POLL_INTERVAL);
			}
		}
	};

	public void schedule() {
		if (!scheduled) {
			scheduled = true;
			ThreadUtils.runOnMainThread(pollTask);
		}
	}

	public void stop() {
		scheduled = false;
		ThreadUtils.getMainHandler().removeCallbacks(pollTask);
	}

	/**
	 * Asks once now, scheduled or not.
	 */
	public void execute() {
		ThreadUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JsonNode json = httpHelper.get("unread/count", Collections.<String, Object>emptyMap());
					save(httpHelper.parse(json, UnreadCountResp.class, "data"));
				} catch (Exception e) {
					logger.warn("Fail to load unread counts: " + e);
				}
			}
		});
	}

	private void save(UnreadCountResp resp) {
		prefHelper.savePrivate(resp.getNotification(), "unread_notification_count");
		prefHelper.savePrivate(resp.getFriendFeed(), "unread_friend_feed_count");
		prefHelper.savePrivate(resp.getOrganizationFeed(), "unread_organization_feed_count");
		prefHelper.savePrivate(resp.getChatPreview(), "unread_chat_message_count_from_service");
		prefHelper.savePrivate(resp.getNewFriendGroupChatCount() + resp.getNewOrganizationGroupChatCount(),
				"unread_new_group_chat_Count");
	}
}
