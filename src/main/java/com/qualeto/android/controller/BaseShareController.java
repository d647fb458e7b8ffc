/*
 * Base for share actions. It holds the activity plus the share type and share action, which
 * subclasses must set before use. It sends requests for a share image to one of three
 * ShareImageCallback methods according to the share type and logs an Umeng click event built from
 * both values. It also picks the message title by type, falling back to a title set from outside.
 */
package com.qualeto.android.controller;

import android.app.Activity;

import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.task.BaseShareImageTask.Callback;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.util.AppConfigManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseShareController {

	protected static final Logger logger = LoggerFactory
			.getLogger(BaseShareController.class);

	protected Activity activity;

	protected ShareAction shareAction;

	protected ShareType shareType;

	private String messageTitle = "";

	public BaseShareController(Activity activity) {
		this.activity = activity;
	}

	public void getShareImage(ShareImageCallback shareImageCallback,
			Callback callback) {
		if (shareImageCallback != null) {
			// shareType must be set first, because switching on a null enum throws
			// NullPointerException; types without a case are only logged and no callback runs.
			switch (shareType) {
			case FRIEND:
				shareImageCallback.getShareToAppImage(callback);
				break;
			case SECRET:
				shareImageCallback.getShareToSecretImage(callback);
				break;
			case QUESTION:
			case GROUP_CHAT:
			case FRIEND_IMPRESSION:
			case PROMOTION:
				shareImageCallback.getCachedImage(callback);
				break;
			default:
				logger.warn("Unsupported share type for getting share image:"
						+ shareType.name());
			}
		}
	}

	protected void registerUmengEvent() {
		// Needs both shareType and shareAction to be set; the event id comes from the type and the
		// label is the action's name string.
		MobclickAgent.onEvent(activity, shareType.umengClickEventId(),
				activity.getString(shareAction.nameResId()));
	}

	protected String getMessageTitle() {
		// SECRET and QUESTION take fixed strings, FRIEND takes the invitation title from the app
		// config, and any other type returns messageTitle, which is "" until setMessageTitle is
		// called.
		return shareType == ShareType.SECRET ? activity
				.getString(R.string.message_title_share_secret)
				: shareType == ShareType.QUESTION ? activity
						.getString(R.string.message_title_share_question)
						: shareType == ShareType.FRIEND ? AppConfigManager
								.getInstance(activity).getConfigModule()
								.getInvitationFriendTitle() : messageTitle;
	}

	public void setMessageTitle(String messageTitle) {
		this.messageTitle = messageTitle;
	}

	public interface ShareImageCallback {
		public void getShareToAppImage(Callback callback);

		public void getShareToSecretImage(Callback callback);

		public void getCachedImage(Callback callback);
	}
}
