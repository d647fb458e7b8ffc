package com.qualeto.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgVoice;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.soundtouch.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The older chat screens' voice messages: downloaded from their address, then played one after another. */
@RunWith(RobolectricTestRunner.class)
public class VoiceMessageManagerTest {
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger downloads = new AtomicInteger();
	private HttpServer server;

	@After
	public void tearDown() {
		VoiceMessageManager.getInstance().cancel();
		server.stop(0);
	}

	@Test
	public void voicesAreDownloadedOnceThenPlayedOneAfterAnotherAndAMissingOneIsReported() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/voice/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("missing.amr")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				downloads.incrementAndGet();
				exchange.sendResponseHeaders(200, 6);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write("#!AMR\n".getBytes());
				}
			}
			exchange.close();
		});
		server.start();
		ChatMessage first = voice("v1"), second = voice("v2"), missing = voice("missing");
		VoiceMessageManager voices = VoiceMessageManager.getInstance();
		voices.setVoiceMessageStatusCallback(new Recorder());

		voices.submitDownloadTask(first, false);
		voices.submitDownloadTask(second, false);
		voices.submitDownloadTask(missing, true);
		waitFor("success v1", "success v2", "failed missing");

		// played from the files already downloaded, the second after the first
		voices.submitDownloadTask(first, true);
		voices.submitDownloadTask(second, true);
		waitFor("finish v2");
		assertEquals(Arrays.asList("start v1", "finish v1", "start v2", "finish v2"), played());
		assertEquals(2, downloads.get());
	}

	/** A download cancelled as the chat closes, with the next chat's download submitted at once, reports no result. */
	@Test
	public void aCancelledDownloadIsNotReportedToTheNextChat() throws Exception {
		final CountDownLatch slowAsked = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/voice/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("slow.amr")) {
				slowAsked.countDown();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
			exchange.sendResponseHeaders(200, 6);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("#!AMR\n".getBytes());
			}
			exchange.close();
		});
		server.start();
		ChatMessage slow = voice("slow"), next = voice("next");
		VoiceMessageManager voices = VoiceMessageManager.getInstance();
		voices.setVoiceMessageStatusCallback(new Recorder());
		voices.submitDownloadTask(slow, true);
		assertTrue(slowAsked.await(30, TimeUnit.SECONDS));

		voices.cancel();
		voices.setVoiceMessageStatusCallback(new Recorder());
		voices.submitDownloadTask(next, true);
		waitFor("success next", "cancel slow");
		assertFalse(events.toString(), events.contains("success slow"));
	}

	private ChatMessage voice(String name) {
		ChatMsgVoice item = new ChatMsgVoice();
		item.setVoiceId(name);
		item.setVoiceUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/voice/" + name + ".amr");
		item.setLocalPath(name + System.nanoTime());
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Settings.RECORDING_PATH + item.getLocalPath()),
				new ShadowMediaPlayer.MediaInfo(200, 0));
		ChatMessage message = ChatMessage.genDefaultInstance("c1", "u1", null, false);
		message.setChatMsgItem(item);
		return message;
	}

	private List<String> played() {
		List<String> played = new ArrayList<String>();
		for (String event : new ArrayList<String>(events)) {
			if (event.startsWith("start") || event.startsWith("finish")) {
				played.add(event);
			}
		}
		return played;
	}

	private void waitFor(String... expected) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!events.containsAll(Arrays.asList(expected))) {
			assertTrue("timed out with " + events, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	private class Recorder implements VoiceMessageManager.VoiceMessageStatusCallback {
		private String id(ChatMessage message) {
			return ((ChatMsgVoice) message.getChatMsgItem()).getVoiceId();
		}

		public void onPlayStart(ChatMessage message) {
			events.add("start " + id(message));
		}

		public void onDownloading(ChatMessage message) {
		}

		public void onPlayFinish(ChatMessage message) {
			events.add("finish " + id(message));
		}

		public void onPlayStop(ChatMessage message) {
			events.add("stop " + id(message));
		}

		public void onDownloadSuccess(ChatMessage message) {
			events.add("success " + id(message));
		}

		public void onDownloadFailed(ChatMessage message) {
			events.add("failed " + id(message));
		}

		public void onDownloadCancel(ChatMessage message) {
			events.add("cancel " + id(message));
		}
	}
}
