// Stand-in for the Tencent analytics SDK's EnvReporter (com.tencent.stat.common): the device facts a
// session event carries.
package com.tencent.stat.common;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvReporter {
	public EnvReporter(Context context) {
	}

	public void encode(JSONObject json) throws JSONException {
		json.put("md", Build.MODEL);
		json.put("sv", Build.VERSION.SDK_INT);
	}
}
