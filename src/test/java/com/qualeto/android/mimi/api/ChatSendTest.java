package com.qualeto.android.mimi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgVoice;
import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.models.request.MemberRole;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.soundtouch.VoicePaths;
import com.qualeto.stub.server.ChatStandIn;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Chat messages sent through ChatMessageManager as the chat screens send them: a voice upload played back, a refused send retried. */
@RunWith(RobolectricTestRunner.class)
public class ChatSendTest {
	private static int users;
	private ChatMessageManager manager;
	private String[] me;
	private String[] other;
	private String chatId;

	@Before
	public void groupChat() throws Exception {
		String phone = "1370000" + (1000 + ++users);
		me = ChatTestSupport.startAs(phone, "me");
		other = ChatStandIn.addUser(phone + "1", "other");
		chatId = ChatStandIn.addChat("GROUP", "friends", other[0], me[0]);
		ChatTestSupport.login(phone, me);
		manager = HandlerRegistry.getInstance().getChatMessageManager();
	}

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void recordedVoiceIsUploadedAndPlayedBackFromTheServer() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device knows the type of an .amr file.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("amr", "audio/amr");
		File recording = new File(VoicePaths.getVoiceDir(), "rec" + users + VoicePaths.AMR_SUFFIX);
		recording.getParentFile().mkdirs();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(recording))) {
			for (int i = 0; i < 8000; i++) {
				out.writeShort((short) (8000 * Math.sin(i / 3.0)));
			}
		}
		final ChatMessage message = manager.createVoiceMessage(chatId, null, 1500, recording.getPath(), VoiceAudition.DEFAULT);
		manager.fillSendParams(sendParams(), message);
		ChatTestSupport.waitFor(() -> message.getStatus() != 1);

		assertEquals(0, message.getStatus());
		assertEquals("[voice]", ChatStandIn.kinds(chatId).toString());
		final ChatMsgVoice voice = (ChatMsgVoice) message.getChatMsgItem();
		File kept = new File(VoicePaths.getVoiceDir() + voice.getLocalPath());
		assertTrue("the upload is kept under the server's name", kept.exists());

		// Played on another device: the voice is downloaded from the server first.
		assertTrue(kept.delete());
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(200, 10));
		final List<String> states = new ArrayList<String>();
		VoicePlayer player = VoicePlayer.getInstance();
		player.setListener(new RecordingListener(states));
		player.play(message, true);
		ChatTestSupport.waitFor(() -> states.contains("completed") || states.contains("failed") || states.contains("stopped"));

		assertEquals("[downloading, downloaded, playing, completed]", states.toString());
		assertTrue("the download is kept as the voice's file", kept.length() > 6);
		player.release();
	}

	@Test
	public void messageRefusedByTheServerIsMarkedFailedAndNotifiedThenSentOnRetry() throws Exception {
		manager.loadChatPreviews();
		ChatTestSupport.waitFor(() -> AppModels.getInstance().getSessionCache().getSession(chatId) != null
				&& AppModels.getInstance().getChatBaseCache().getBase(chatId) != null);
		assertEquals(0, SecretTestSupport.post("chat/group/quit", me[1], "cid", chatId).get("status").asInt());

		final ChatMessage message = manager.createTextMessage(chatId, null, "am I still here?");
		manager.fillSendParams(sendParams(), message);
		ChatTestSupport.waitFor(() -> message.getStatus() != 1);

		assertEquals(2, message.getStatus());
		assertFalse(ChatStandIn.messages(chatId).contains("am I still here?"));
		assertEquals(2, AppModels.getInstance().getMessageCache().getMessages(chatId).get(0).getStatus());
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals(app.getString(R.string.message_send_failed_notification_message),
				shadowOf(posted.get(0)).getContentText().toString());

		// back in the group, the failed message is sent again as the chat screen's retry sends it
		assertEquals(0, SecretTestSupport.post("chat/group/join", me[1], "cid", chatId).get("status").asInt());
		manager.fillSendParams(sendParams(), message);
		ChatTestSupport.waitFor(() -> message.getStatus() != 1);

		assertEquals(0, message.getStatus());
		assertEquals(1, java.util.Collections.frequency(ChatStandIn.messages(chatId), "am I still here?"));
		assertEquals(1, AppModels.getInstance().getMessageCache().getMessages(chatId).size());
	}

	@Test
	public void messageRefusedWhileItsChatIsOpenIsNotNotified() throws Exception {
		manager.loadChatPreviews();
		ChatTestSupport.waitFor(() -> AppModels.getInstance().getSessionCache().getSession(chatId) != null
				&& AppModels.getInstance().getChatBaseCache().getBase(chatId) != null);
		assertEquals(0, SecretTestSupport.post("chat/group/quit", me[1], "cid", chatId).get("status").asInt());
		manager.setCurrentChatId(chatId);

		final ChatMessage message = manager.createTextMessage(chatId, null, "am I still here?");
		manager.fillSendParams(sendParams(), message);
		ChatTestSupport.waitFor(() -> message.getStatus() != 1);
		manager.setCurrentChatId((String) null);

		assertEquals(2, message.getStatus());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	/** What the group chat screen sends with every message. */
	private Map<String, Object> sendParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("senderRole", MemberRole.ANONYMOUS_USER.name());
		return params;
	}

	private static class RecordingListener implements VoicePlayer.PlaybackListener {
		private final List<String> states;

		RecordingListener(List<String> states) {
			this.states = states;
		}

		public void onDownloading(ChatMessage message) {
			states.add("downloading");
		}

		public void onDownloaded(ChatMessage message) {
			states.add("downloaded");
		}

		public void onDownloadFailed(ChatMessage message) {
			states.add("failed");
		}

		public void onIdle(ChatMessage message) {
			states.add("idle");
		}

		public void onPlaying(ChatMessage message) {
			states.add("playing");
		}

		public void onCompleted(ChatMessage message) {
			states.add("completed");
		}

		public void onStopped(ChatMessage message) {
			states.add("stopped");
		}
	}
}
