// Stand-in for the Weibo SDK's AsyncWeiboRunner (com.sina.weibo.sdk.net): runs a Weibo API request off
// the main thread and reports to the listener on the main thread. Weibo's servers are out of reach
// here: a request goes to the server the setting "weibo.api" (Java system property) or WEIBO_API
// (environment) names, e.g. http://127.0.0.1:8089, in place of https://api.weibo.com; with no such
// setting the listener gets a WeiboException.
package com.sina.weibo.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncWeiboRunner {
	public static final String SETTING = "weibo.api";
	private static final String WEIBO_API = "https://api.weibo.com";
	private static final Logger LOG = LoggerFactory.getLogger(AsyncWeiboRunner.class);

	public static void requestAsync(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				WeiboException error = null;
				try {
					response = request(url, params, httpMethod);
				} catch (Exception e) {
					LOG.warn("Weibo request {} failed: {}", url, e.toString());
					error = e instanceof WeiboException ? (WeiboException) e : new WeiboException(e);
				}
				final String result = response;
				final WeiboException exception = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener == null) {
							return;
						}
						if (exception != null) {
							listener.onWeiboException(exception);
						} else {
							listener.onComplete(result);
						}
					}
				});
			}
		}, "weibo-request").start();
	}

	private static String request(String url, WeiboParameters params, String httpMethod) throws Exception {
		String server = System.getProperty(SETTING, System.getenv("WEIBO_API"));
		if (server == null || server.isEmpty()) {
			throw new WeiboException("no Weibo API server is set (" + SETTING + ")");
		}
		if (url.startsWith(WEIBO_API)) {
			url = server + url.substring(WEIBO_API.length());
		}
		String query = params == null ? "" : params.encode();
		boolean get = "GET".equalsIgnoreCase(httpMethod);
		HttpURLConnection connection = (HttpURLConnection) new URL(get && !query.isEmpty() ? url + "?" + query : url)
				.openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod(get ? "GET" : "POST");
			if (!get) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
				in.close();
			}
			String text = body.toString("UTF-8");
			if (status >= 400) {
				throw new WeiboException("HTTP " + status + ": " + text);
			}
			return text;
		} finally {
			connection.disconnect();
		}
	}
}
