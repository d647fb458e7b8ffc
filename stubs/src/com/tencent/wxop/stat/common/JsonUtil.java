// Stand-in for the Tencent analytics SDK's JsonUtil (com.tencent.wxop.stat.common).
package com.tencent.wxop.stat.common;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	/** Puts the value only when it is not empty. */
	public static void jsonPut(JSONObject json, String key, String value) throws JSONException {
		if (value != null && value.length() > 0) {
			json.put(key, value);
		}
	}
}
