// Stand-in for the QQ open SDK's sending of a share to mobile QQ (com.tencent.connect.share). A share is
// checked as the SDK checks it (title and targetUrl required; a bad one is answered with onError, code
// -6); one that QQ takes is kept here for tests, with the listener to which QQ's answer (onComplete,
// onError, onCancel) is delivered: nothing answers in QQ's place.
package com.tencent.connect.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tencent.utils.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QQShareStandIn {
	public static final int ERROR_PARAM = -6;
	private static final Logger LOG = LoggerFactory.getLogger(QQShareStandIn.class);

	/** "qq" or "qzone", the parameters and the listener of the last share QQ took. */
	public static volatile String lastTarget;
	public static volatile Bundle lastParams;
	public static volatile IUiListener lastListener;

	private QQShareStandIn() {
	}

	static void send(String target, Activity activity, Bundle params, IUiListener listener) {
		String error = null;
		if (params == null) {
			error = "no parameters";
		} else if (TextUtils.isEmpty(params.getString("title"))) {
			error = "title is required";
		} else if (TextUtils.isEmpty(params.getString("targetUrl"))) {
			error = "targetUrl is required";
		} else if (!Util.isMobileQQSupportShare(activity)) {
			error = "mobile QQ is not installed";
		}
		if (error != null) {
			LOG.error("share to {} refused: {}", target, error);
			if (listener != null) {
				listener.onError(new UiError(ERROR_PARAM, error, null));
			}
			return;
		}
		LOG.info("share to {}: {}", target, params);
		lastTarget = target;
		lastParams = params;
		lastListener = listener;
	}
}
