// Stand-in for the Tencent analytics SDK's EnvCollector (com.tencent.wxop.stat.common): the device facts
// a session record carries.
package com.tencent.wxop.stat.common;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class EnvCollector {
	public EnvCollector(Context context) {
	}

	public void encode(JSONObject json, Thread thread) throws JSONException {
		json.put("md", Build.MODEL);
		json.put("sv", Build.VERSION.SDK_INT);
	}
}
