// Stand-in for the Tencent analytics SDK's CommonUtil (com.tencent.stat.common).
package com.tencent.stat.common;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
	/** Puts the value only when it is not empty. */
	public static void jsonPut(JSONObject json, String key, String value) throws JSONException {
		if (value != null && value.length() > 0) {
			json.put(key, value);
		}
	}

	/** The page's name: the class of the activity (or other context). */
	public static String getPageName(Context context) {
		return context == null ? null : context.getClass().getName();
	}
}
