/*
 * Maps a share action to a new share controller bound to the given activity.
 */
package com.qualeto.android.controller;

import android.app.Activity;

import com.qualeto.android.model.domain.ShareAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareControllerFactory {
	private static final Logger logger = LoggerFactory
			.getLogger(ShareControllerFactory.class);

	private Activity activity;

	public ShareControllerFactory(Activity activity) {
		this.activity = activity;
	}

	/**
	 * QQ and QZONE share QQShareController, and both Weixin actions share WeixinShareController.
	 * Each call builds a new controller. An action with no case logs a warning and returns null.
	 */
	public BaseShareController getControllerByType(ShareAction shareAction) {
		BaseShareController controller = null;
		switch (shareAction) {
		case QQ:
		case QZONE:
			controller = new QQShareController(activity);
			break;
		case SINA_WEIBO:
			controller = new SinaWeiboShareController(activity);
			break;
		case WEIXIN_FRIEND:
		case WEIXIN_TIMELINE:
			controller = new WeixinShareController(activity);
			break;
		case RENREN:
			controller = new RenrenShareController(activity);
			break;
		case SMS:
			controller = new SmsShareController(activity);
			break;
		case ANONYMOUS_SMS:
			controller = new AnonymousShareController(activity);
			break;
		case CHAT:
			controller = new ShareInsideController(activity);
			break;
		case SYSTEM:
			controller = new SystemShareController(activity);
			break;
		case CONTACTS:
			controller = new ContactsShareController(activity);
			break;
		default:
			logger.warn("Unsupported share action");
		}

		return controller;
	}
}
