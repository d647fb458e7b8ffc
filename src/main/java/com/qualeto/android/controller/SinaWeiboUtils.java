/*
 * Shortens a share URL through the Weibo short-URL web API. shareWithShortenUrl fires an
 * asynchronous GET request. SinaWeiboRequestListener shows a loading dialog while it waits, then
 * calls shareTo with the short URL. It falls back to the original URL when the response has none
 * or the request fails. The listener also closes the dialog when the activity is destroyed.
 */
package com.qualeto.android.controller;

import android.app.Activity;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public class SinaWeiboUtils {
	
	public static final String SINA_WEIBO_APP_KEY = "YOUR_SINA_WEIBO_APP_KEY";
	
	public static void shareWithShortenUrl(String formattedUrl, SinaWeiboRequestListener sinaWeiboRequestListener) {
		WeiboParameters params = new WeiboParameters();
		params.put("url_long", formattedUrl);
		params.put("source", SINA_WEIBO_APP_KEY);
		// The long URL and app key go as query parameters; the outcome arrives on the listener's
		// onComplete or onWeiboException.
		AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/short_url/shorten.json", params, "GET", sinaWeiboRequestListener);
	}
	
	public static abstract class SinaWeiboRequestListener implements RequestListener, EventListener<OnDestroyEvent> {

		/**
		 * Building the listener shows the dialog immediately and subscribes to OnDestroyEvent, so
		 * it should be created just before the request is sent.
		 */
		public SinaWeiboRequestListener(Activity activity, EventManager eventManager, String formattedUrl) {
			this.formattedUrl = formattedUrl;
			progressingDialog = new LoadingDialog(activity);
			progressingDialog.show();
			eventManager.registerObserver(OnDestroyEvent.class, this);
		}
		
		private String formattedUrl;
		private LoadingDialog progressingDialog;
		
		@Override
		public void onComplete(String response) {
			dismissProgressingDialog();
			
			String url = getShortUrl(response);
			if (url == null) {
				url = formattedUrl;
			}
					
			shareTo(url);
		}
	
		@Override
		public void onWeiboException(WeiboException exception) {		
			dismissProgressingDialog();
			
			//还是微博原始链接
			shareTo(formattedUrl);
		}
		
		@Override
		public void onEvent(OnDestroyEvent event) {
			dismissProgressingDialog();
		}		
		
		/**
		 * The isShowing check lets both a request callback and the destroy event call this without
		 * dismissing twice.
		 */
		private void dismissProgressingDialog() {
			if (progressingDialog.isShowing()) {
				progressingDialog.dismiss();
			}
		}
		
		/**
		 * Reads urls[0].url_short from the JSON response. It returns null for an empty response,
		 * malformed JSON, a missing or empty urls array, or a missing field; onComplete then falls
		 * back to the long URL.
		 */
		private String getShortUrl(String response) {
			String url = null;
			
			if (!StringUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					JSONArray urls = jsonObject.optJSONArray("urls");
					if (urls != null && urls.length() != 0) {
						JSONObject url0 = urls.optJSONObject(0);
						if (url0 != null) {
							url = url0.optString("url_short", null);
						}
					}
				} catch (JSONException e) {
				}
			}
			
			return url;		
		}
		
		protected abstract void shareTo(String shortenUrl);
	}		
}
