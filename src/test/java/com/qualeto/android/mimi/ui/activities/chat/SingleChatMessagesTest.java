package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.VoicePlayer;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.push.MessageReceiver;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.ui.activities.TransientImageActivity;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.soundtouch.VoicePaths;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.imageio.ImageIO;

/** A single chat (an anonymous letter): a message pushed while it is open, reporting it, a transient image viewed once. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatMessagesTest {

	private String[] alice;
	private String[] bob;
	private String chatId;
	private SingleChatActivity activity;
	private ActivityController<SingleChatActivity> controller;

	private void open(String phone) throws Exception {
		alice = ChatTestSupport.startAs(phone, "Alice");
		bob = ChatStandIn.addUser(phone + "2", "Bob");
		chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, alice[0], bob[0]);
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);
		SingleChatBase chat = (SingleChatBase) AppModels.getInstance().getChatBaseCache().getBase(chatId);
		controller = Robolectric.buildActivity(SingleChatActivity.class,
				SingleChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, false, false)).setup();
		activity = controller.get();
	}

	/** Bob's message reaches the server, which pushes its notice; the open chat then shows the message. */
	private View receive(String text) throws Exception {
		ChatStandIn.addMessage(chatId, bob[0], text);
		String push = "{\"TRACK_ID\":\"t1\",\"TYPE\":\"CONVERSATION_MESSAGE\",\"CID\":\"" + chatId
				+ "\",\"CHAT_TYPE\":\"ANONYMOUS_LETTER\",\"MESSAGE\":\"" + text + "\",\"NOTIFY\":true}";
		new MessageReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(AppConstants.Actions.pushMsgRecvdAction)
				.putExtra(PushService.MESSAGE_EXTRA, push.getBytes(StandardCharsets.UTF_8)));
		final ListView list = (ListView) activity.findViewById(R.id.list_view);
		waitFor(() -> ChatScreens.rowShowing(list, text) != null);
		return ChatScreens.rowShowing(list, text);
	}

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void showsAMessagePushedWhileOpen() throws Exception {
		open("13900000801");
		receive("are you there?");
	}

	@Test
	public void reportsTheOthersMessage() throws Exception {
		open("13900000811");
		View row = receive("buy cheap pills");
		View bubble = ChatScreens.find(row, v -> v.getTag(R.id.chat_message_tag) instanceof ChatMessage);
		String messageId = ((ChatMessage) bubble.getTag(R.id.chat_message_tag)).getMsgId();
		bubble.performLongClick();
		ChatScreens.clickItem(activity.getString(R.string.message_action_report));
		// the report dialog lists the reasons
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

		waitFor(() -> ChatStandIn.reportsBy(alice[0]).stream().anyMatch(r -> r.startsWith("chat/report " + messageId + " ")));
		// the app's toasts show a text view of their own
		waitFor(() -> ShadowToast.getLatestToast() != null && activity.getString(R.string.toast_reported)
				.equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
	}

	@Test
	public void sendsATransientImageThatOpensOnce() throws Exception {
		open("13900000821");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "moment.jpg");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", picture);

		// a device with storage and an album app
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResolveInfo album = new ResolveInfo();
		album.activityInfo = new ActivityInfo();
		album.activityInfo.packageName = "album";
		album.activityInfo.name = "album.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/image"), album);

		// the album answers with the picture, then the confirm screen with "send, remove once seen"
		activity.clickOnAlbum(null);
		ShadowActivity screen = shadowOf(activity);
		screen.receiveResult(screen.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture)));
		Intent confirm = screen.getNextStartedActivity();
		screen.receiveResult(confirm, Activity.RESULT_OK, new Intent().putExtra("autoRemove", true));

		waitFor(() -> ChatStandIn.kinds(chatId).contains("transient"));
		// the screen has the server's answer: the message is no longer pending
		waitFor(() -> AppModels.getInstance().getMessageCache().getMessages(chatId).stream()
				.anyMatch(m -> m.isTransientImage() && m.getStatus() == 0));

		// viewed once, pressed and released, the picture is gone: a second tap opens nothing
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		transientBubble(list).performClick();
		controller.pause();
		TransientImageActivity image = Robolectric.buildActivity(TransientImageActivity.class,
				screen.getNextStartedActivity()).setup().get();
		waitFor(() -> image.findViewById(R.id.tips).getVisibility() == View.VISIBLE);
		long now = SystemClock.uptimeMillis();
		image.findViewById(R.id.tips).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.findViewById(R.id.tips).dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_UP, 10, 10, 0));
		assertTrue(image.isFinishing());
		controller.resume();
		// the chat screen's own message is marked read
		waitFor(() -> ((ChatMsgTransientImg) ((ChatMessage) transientBubble(list).getTag(R.id.chat_message_tag)).getChatMsgItem()).isRead());
		transientBubble(list).performClick();
		assertNull(screen.getNextStartedActivity());
		// its row tells that it is gone
		TextView tips = (TextView) transientBubble(list).findViewById(R.id.read_tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(activity.getString(R.string.image_already_removed), tips.getText().toString());
	}

	private static View transientBubble(ListView list) {
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			View bubble = ChatScreens.find(list.getAdapter().getView(i, null, list),
					v -> v.getTag(R.id.chat_message_tag) instanceof ChatMessage && ((ChatMessage) v.getTag(R.id.chat_message_tag)).isTransientImage());
			if (bubble != null) {
				return bubble;
			}
		}
		throw new AssertionError("no transient image shown");
	}

	/** Held down, the record button shows the volume bars rising; released after a second, the voice is sent and shown as a row. */
	@Test
	public void recordsAndSendsAVoice() throws Exception {
		open("13900000831");
		ChatTestSupport.hearTone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(VoicePaths.getVoiceDir()).mkdirs();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("amr", "audio/amr");
		activity.findViewById(R.id.add_voice).performClick();
		View record = activity.findViewById(R.id.btn_rec_voice);
		long down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> activity.findViewById(R.id.rec_voice_volume_bar_3) != null
				&& activity.findViewById(R.id.rec_voice_volume_bar_3).getLayoutParams().height > 2 * activity.getResources().getDisplayMetrics().density);
		Thread.sleep(1100);
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));

		waitFor(() -> ChatStandIn.kinds(chatId).contains("voice"));
		final ListView list = (ListView) activity.findViewById(R.id.list_view);
		waitFor(() -> ChatScreens.find(list, v -> v.getId() == R.id.play_voice) != null);
	}

	/** A record press taken away by the system (a cancelled gesture) stops the recording, and the next press records again. */
	@Test
	public void cancelledRecordPressStopsRecordingAndTheNextPressRecords() throws Exception {
		open("13900000841");
		ChatTestSupport.hearTone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(VoicePaths.getVoiceDir()).mkdirs();
		activity.findViewById(R.id.add_voice).performClick();
		View record = activity.findViewById(R.id.btn_rec_voice);
		com.qualeto.android.soundtouch.VoicePlayer recorder = VoicePlayer.getInstance().getPlayer();
		long down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(recorder::isRecording);
		Thread.sleep(1100);
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
		waitFor(() -> !recorder.isRecording());

		down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(recorder::isRecording);
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
		waitFor(() -> !recorder.isRecording());
	}

	/** Released and pressed again at once, the record button keeps the new recording going past the released one's delayed stop. */
	@Test
	public void recordPressedAgainRightAfterAReleaseKeepsRecording() throws Exception {
		open("13900000851");
		ChatTestSupport.hearTone();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(VoicePaths.getVoiceDir()).mkdirs();
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("amr", "audio/amr");
		activity.findViewById(R.id.add_voice).performClick();
		View record = activity.findViewById(R.id.btn_rec_voice);
		com.qualeto.android.soundtouch.VoicePlayer recorder = VoicePlayer.getInstance().getPlayer();
		long down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(recorder::isRecording);
		Thread.sleep(1100);
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		down = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(recorder.isRecording());
		record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
		waitFor(() -> !recorder.isRecording());
	}
}
