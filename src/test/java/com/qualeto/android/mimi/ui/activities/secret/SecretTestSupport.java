package com.qualeto.android.mimi.ui.activities.secret;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualeto.android.mimi.network.RequestManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import roboguice.util.SafeAsyncTask;

/** Shared steps of the secret, feed, circle and publish tests: the stand-in's API, waiting for the app's threads. */
public final class SecretTestSupport {

	private SecretTestSupport() {
	}

	public static String phone() {
		return "137" + String.valueOf(System.nanoTime() % 100000000L + 100000000L).substring(1);
	}

	/** Runs the main looper (moving its clock on) until the condition holds, up to 30 s. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/** Waits until no request of the app runs any more and the main looper has handled their answers. */
	public static void settle() throws Exception {
		final ThreadPoolExecutor requests = pool(RequestManager.getInstance(), RequestManager.class.getDeclaredField("executor"));
		final ThreadPoolExecutor tasks = pool(null, SafeAsyncTask.class.getDeclaredField("DEFAULT_EXECUTOR"));
		final int[] quiet = { 0 };
		waitFor(() -> {
			quiet[0] = idle(requests) && idle(tasks) ? quiet[0] + 1 : 0;
			return quiet[0] >= 3;
		});
	}

	private static ThreadPoolExecutor pool(Object owner, Field field) throws Exception {
		field.setAccessible(true);
		return (ThreadPoolExecutor) field.get(owner);
	}

	private static boolean idle(ThreadPoolExecutor pool) {
		return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
	}

	/** The user drags the list up from its first row until its last row shows, and lets go; the looper runs until the list rests. */
	public static void dragToEnd(ListView list) throws Exception {
		View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		float x = list.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5 || list.getLastVisiblePosition() < list.getCount() - 1 && i < 500; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x, y - 20 * i, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis() + 10000, MotionEvent.ACTION_UP, x, 0, 0));
		waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
	}

	public static boolean textShown(View view, String text) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (textShown(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The view showing exactly this text in the list, once the list, laid out on a phone's screen, shows it. */
	public static TextView shownIn(ListView list, String text) throws Exception {
		waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 1600);
			return textView(list, text) != null;
		});
		return textView(list, text);
	}

	/** The view showing exactly this text, or null. */
	public static TextView textView(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = textView(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A POST to the stand-in as the user of that cookie; returns the whole answer (status, data). */
	public static JsonNode post(String path, String cookie, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mimi.server") + "app/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Cookie", cookie);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(c);
	}

	public static JsonNode get(String pathAndQuery, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("mimi.server") + "app/" + pathAndQuery).openConnection();
		c.setRequestProperty("Cookie", cookie);
		return read(c);
	}

	private static JsonNode read(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	/** A secret of the author in a crowd circle (seen by everyone); returns its id. */
	public static String secret(String cookie, String content) throws Exception {
		String crowd = get("circle/search?keyword=Photography", cookie).get("data").get("circles").get(0).get("id").asText();
		return post("secret/create", cookie, "content", content, "circleId", crowd).get("data").get("secret").get("id").asText();
	}
}
