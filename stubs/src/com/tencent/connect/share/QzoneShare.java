// Stand-in for the QQ open SDK's QzoneShare (com.tencent.connect.share): share to Qzone, through mobile QQ.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QzoneShare {
	public QzoneShare(Context context, QQToken token) {
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		QQShareStandIn.send("qzone", activity, params, listener);
	}
}
