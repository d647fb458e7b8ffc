package com.qualeto.android.mimi.ui.activities.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.stub.server.ChatStandIn;

import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Shared steps of the chat tests: the stand-in, a signed-in user, waiting for the app's threads. */
public final class ChatTestSupport {

	private ChatTestSupport() {
	}

	/** Starts the stand-in, points the app at it and adds a user; returns {id, cookie}. */
	public static String[] startAs(String phone, String name) throws Exception {
		System.setProperty("mimi.server", ChatStandIn.start());
		// HttpHelper sends the platform's agent string as User-Agent
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		return ChatStandIn.addUser(phone, name);
	}

	public static void login(String phone, String[] user) {
		AppModels.getInstance().getUserService().login(new UserService.AppUserInfo(phone, user[1]));
	}

	/** Runs the main looper (moving its clock on, for posted delays) until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	/** A microphone that hears a steady tone (undo with ShadowAudioRecord.clearSource()). */
	public static void hearTone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				for (int i = 0; i < sizeInShorts; i++) {
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(i / 3.0));
				}
				SystemClock.sleep(10);
				return sizeInShorts;
			}
		});
	}
}
