// Stand-in for the QQ open SDK's QQShare (com.tencent.connect.share): share to a QQ chat.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QQShare {
	public static final String SHARE_TO_QQ_TITLE = "title";
	public static final String SHARE_TO_QQ_IMAGE_URL = "imageUrl";
	public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
	public static final String SHARE_TO_QQ_SUMMARY = "summary";
	public static final String SHARE_TO_QQ_EXT_INT = "cflag";
	public static final int SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE = 2;

	public QQShare(Context context, QQToken token) {
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		QQShareStandIn.send("qq", activity, params, listener);
	}
}
