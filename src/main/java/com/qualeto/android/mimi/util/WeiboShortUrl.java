/*
 * Shortens a long URL with the Weibo short-URL API and hands the result to a callback that shows a
 * loading dialog while the request runs. shortenUrl sends an asynchronous GET carrying the long
 * URL and a source parameter. The callback parses the first short URL from the JSON reply. It
 * falls back to the original URL on any error or unreadable reply.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;

import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;
import com.qualeto.android.mimi.ui.DestroyEvent;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.EventListener;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeiboShortUrl {

    /**
     * Creating a callback shows a loading dialog at once. A DestroyEvent on the bus only
     * closes the dialog. onUrlShortened still runs when the request finishes.
     */
    public static abstract class ShortUrlCallback implements RequestListener, EventListener<DestroyEvent> {

        private LoadingDialog progressDialog;

        /**
         * Passed to onUrlShortened whenever no short URL can be obtained.
         */
        private String fallbackUrl;

        public ShortUrlCallback(Activity activity, EventBus eventBus, String fallbackUrl) {
            this.fallbackUrl = fallbackUrl;
            this.progressDialog = new LoadingDialog(activity);
            this.progressDialog.show();
            eventBus.register(DestroyEvent.class, this);
        }

        @Override
        public void onComplete(String response) {
            // The dialog is closed before the subclass hook runs, in every outcome.
            dismissProgress();
            String shortUrl = parseShortUrl(response);
            onUrlShortened(shortUrl != null ? shortUrl : fallbackUrl);
        }

        @Override
        public void onWeiboException(WeiboException exception) {
            dismissProgress();
            onUrlShortened(fallbackUrl);
        }

        @Override
        public void onEvent(DestroyEvent event) {
            dismissProgress();
        }

        protected abstract void onUrlShortened(String url);

        private void dismissProgress() {
            // Guards against dismissing twice, as both a DestroyEvent and the request result close
            // the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        private String parseShortUrl(String response) {
            if (!org.apache.commons.lang.StringUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    // The expected shape is an object whose urls array holds entries with
                    // url_short; for example {"urls":[{"url_short":"s"}]} gives s, and only the
                    // first entry is read.
                    JSONArray array = obj.optJSONArray("urls");
                    if (array != null && array.length() != 0) {
                        JSONObject currentObj = array.optJSONObject(0);
                        if (currentObj != null) {
                            // optString with a null default returns null when url_short is absent,
                            // which sends the caller to the fallback URL.
                            return currentObj.optString("url_short", null);
                        }
                    }
                } catch (JSONException e) {
                    return null;
                }
            }
            return null;
        }
    }

    public static void shortenUrl(String url, ShortUrlCallback callback) {
        WeiboParameters params = new WeiboParameters();
        params.put("url_long", url);
        params.put("source", "YOUR_WEIBO_APP_KEY");
        AsyncWeiboRunner.requestAsync("https://api.weibo.com/2/short_url/shorten.json", params, "GET", callback);
    }
}
