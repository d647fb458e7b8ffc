package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.QueryOnlyProvider;
import com.qualeto.android.model.domain.VoiceAudition;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.push.PushTransferService;
import com.qualeto.android.mimi.ui.activities.chat.ChatScreens;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.soundtouch.RecordClient;
import com.qualeto.android.soundtouch.Settings;
import com.qualeto.android.util.VoiceMessageManager;
import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.stub.server.ChatStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A chat with a secret's author, opened as a secret card opens it, sends a text to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest extends StandInTest {

	private String sid;

	/** Signed in, opens a chat with the author of a secret that a first user wrote. */
	private SingleChatActivity openChatWithAnAuthor() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "a secret to ask about"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);

		MobileSecretChat chat = new MobileSecretChat(null, sid, "a secret to ask about", null, null, false);
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
				SingleChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, false, true, false)).setup().get();
		return activity;
	}

	@Test
	public void textSentToASecretsAuthorReachesTheServer() throws Exception {
		SingleChatActivity activity = openChatWithAnAuthor();
		((EditText) activity.findViewById(R.id.edit_box)).setText("who wrote this?");
		activity.clickOnSend(null);

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("secretId", sid);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return http.get("chat/messages", params).toString().contains("who wrote this?");
			}
		});
	}

	/** A chat screen started without its chat, as an outdated entry starts it, closes without a crash. */
	@Test
	public void chatStartedWithoutItsChatClosesCleanly() throws Exception {
		for (Class<? extends BaseChatActivity> type : Arrays.<Class<? extends BaseChatActivity>>asList(SingleChatActivity.class, GroupChatActivity.class)) {
			org.robolectric.android.controller.ActivityController<? extends BaseChatActivity> chat = Robolectric.buildActivity(
					type, new Intent(RuntimeEnvironment.getApplication(), type)).create();
			assertTrue(chat.get().isFinishing());
			chat.destroy();
		}
	}

	/** The header of a chat about a secret lays the secret's text over its picture. */
	@Test
	public void secretHeaderTextLiesOnItsPicture() throws Exception {
		SingleChatActivity activity = openChatWithAnAuthor();
		View text = activity.findViewById(R.id.secret_content);
		StandIn.waitUntil(text::isLaidOut);
		Rect picture = new Rect();
		Rect content = new Rect();
		((View) text.getParent()).findViewById(R.id.secret_image).getHitRect(picture);
		text.getHitRect(content);
		assertTrue(picture.contains(content));
	}

	/** Two messages the other side sends while the older chat is open show in it as they are pushed, each notified once. */
	@Test
	public void messagesPushedByTheOtherSideShowInTheOpenChat() throws Exception {
		String phone = StandIn.newPhone();
		String[] me = ChatTestSupport.startAs(phone, "me");
		String[] other = ChatStandIn.addUser(StandIn.newPhone(), "other");
		String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, other[0], me[0]);
		ChatTestSupport.login(phone, me);
		users.checkAuthentication(true);
		// quiet hours (00:00 to 08:00 unless the user sets them) hold chat notifications back: this user turned them off
		AppModels.getInstance().getPreferenceStore().saveUserValue(false, "chat_disturb_settings");
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, SingleChatActivity.createIntent(
				RuntimeEnvironment.getApplication(), new MobileAnonymousLetterChat(chatId, false), false, false, false)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

		for (String text : new String[] { "are you near?", "by the lake" }) {
			SecretTestSupport.post("chat/message", other[1], "chatId", chatId, "content", text);
			// the push the stand-in sends, as the push service hands it on
			String push = "{\"TRACK_ID\":\"" + text + "\",\"TYPE\":\"CONVERSATION_MESSAGE\",\"CID\":\"" + chatId
					+ "\",\"CHAT_TYPE\":\"ANONYMOUS_LETTER\",\"MESSAGE\":\"" + text + "\",\"NOTIFY\":true}";
			Robolectric.buildIntentService(PushTransferService.class, new Intent().putExtra(PushService.MESSAGE_EXTRA,
					push.getBytes(StandardCharsets.UTF_8))).handleIntent();
			ChatTestSupport.waitFor(() -> ChatScreens.rowShowing(list, text) != null);
			StandIn.settle();
			// one notification for the push (a chat's newer one replaces its older)
			assertEquals(1, shadowOf(notifications).size());
			assertEquals(text, shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().toString());
		}
	}

	/** An older chat with another user, opened after the signed-in user sent it a picture, read-once or not. */
	private SingleChatActivity openChatWithSentPicture(boolean readOnce) throws Exception {
		String phone = StandIn.newPhone();
		String[] me = ChatTestSupport.startAs(phone, "me");
		String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, ChatStandIn.addUser(StandIn.newPhone(), "other")[0], me[0]);
		ChatTestSupport.login(phone, me);
		users.checkAuthentication(true);
		File picture = File.createTempFile("picture", ".png");
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", picture);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("picture", picture);
		params.put("transient", readOnce);
		http.multipartPost("chat/message", params);
		return openLetterChat(chatId);
	}

	/** A picture in an older chat, tapped, opens full size. */
	@Test
	public void tappedPictureOpensFullSize() throws Exception {
		SingleChatActivity activity = openChatWithSentPicture(false);
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		ChatTestSupport.waitFor(() -> list.findViewById(R.id.container) != null && list.findViewById(R.id.container).isShown());
		list.findViewById(R.id.container).performClick();
		assertEquals(ChatImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** An own text of two lines that fails shows its retry mark beside it; tapped, the mark sends the text again. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void failedLongTextShowsItsRetryMarkWhichResendsIt() throws Exception {
		String phone = StandIn.newPhone();
		String[] me = ChatTestSupport.startAs(phone, "me");
		String[] other = ChatStandIn.addUser(StandIn.newPhone(), "other");
		String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, other[0], me[0]);
		SecretTestSupport.post("chat", other[1], "cid", chatId, "blocked", "true");
		ChatTestSupport.login(phone, me);
		users.checkAuthentication(true);
		SingleChatActivity activity = openLetterChat(chatId);
		String text = "a text long enough to fill the row and go on to a second line";
		// typed as the keyboard does (setText goes through the box's emoticon factory, which appends a space)
		((EditText) activity.findViewById(R.id.edit_box)).getText().append(text);
		activity.clickOnSend(null);
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		ChatTestSupport.waitFor(() -> shownInRow(list, text, R.id.failed) != null);

		View failed = shownInRow(list, text, R.id.failed);
		assertTrue(failed.getWidth() > 0);
		SecretTestSupport.post("chat", other[1], "cid", chatId, "blocked", "false");
		failed.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(activity.getString(R.string.message_action_resend)));
		ChatTestSupport.waitFor(() -> ChatStandIn.messages(chatId).contains(text));
	}

	/** A received voice, tapped, plays and loses its unread dot. */
	@Test
	public void tappedReceivedVoicePlaysAndIsRead() throws Exception {
		String phone = StandIn.newPhone();
		String[] me = ChatTestSupport.startAs(phone, "me");
		String otherPhone = StandIn.newPhone();
		String[] other = ChatStandIn.addUser(otherPhone, "other");
		String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, other[0], me[0]);
		ChatTestSupport.login(otherPhone, other);
		users.checkAuthentication(true);
		File voice = File.createTempFile("voice", ".amr");
		FileUtils.writeStringToFile(voice, "#!AMR\n", StandardCharsets.US_ASCII);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("chatId", chatId);
		params.put("voice", voice);
		params.put("duration", "2000");
		http.multipartPost("chat/message", params);
		ChatTestSupport.login(phone, me);
		users.checkAuthentication(true);
		List<String> played = new ArrayList<String>();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			played.add(source.toString());
			return new ShadowMediaPlayer.MediaInfo(300, 10);
		});
		SingleChatActivity activity = openLetterChat(chatId);
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		ChatTestSupport.waitFor(() -> list.findViewById(R.id.play_voice) != null && list.findViewById(R.id.unread).isShown());

		((View) list.findViewById(R.id.play_voice).getParent()).performClick();
		ChatTestSupport.waitFor(() -> !played.isEmpty() && !list.findViewById(R.id.unread).isShown());
	}

	/** Two emoticons tapped in from the emoticon pan, then one tap of its delete cell: one emoticon is sent. */
	@Test
	public void deleteCellTakesOneWholeTappedEmoticon() throws Exception {
		String phone = StandIn.newPhone();
		String[] me = ChatTestSupport.startAs(phone, "me");
		String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, ChatStandIn.addUser(StandIn.newPhone(), "other")[0], me[0]);
		ChatTestSupport.login(phone, me);
		users.checkAuthentication(true);
		SingleChatActivity activity = openLetterChat(chatId);
		activity.findViewById(R.id.add_emoticon).performClick();
		View screen = activity.getWindow().getDecorView();
		ChatTestSupport.waitFor(() -> screen.findViewWithTag(1) != null);
		screen.findViewWithTag(1).performClick();
		screen.findViewWithTag(3).performClick();
		// the delete cell is the last of the emoticons' page
		ViewGroup page = (ViewGroup) screen.findViewWithTag(1).getParent();
		page.getChildAt(page.getChildCount() - 1).performClick();
		activity.findViewById(R.id.send).performClick();
		ChatTestSupport.waitFor(() -> !ChatStandIn.messages(chatId).isEmpty());
		assertEquals(Arrays.asList("[微笑]"), ChatStandIn.messages(chatId));
	}

	/** Opens the older chat screen on the anonymous letter chat, shown. */
	private static SingleChatActivity openLetterChat(String chatId) {
		return Robolectric.buildActivity(SingleChatActivity.class, SingleChatActivity.createIntent(
				RuntimeEnvironment.getApplication(), new MobileAnonymousLetterChat(chatId, false), false, false, false)).setup().visible().get();
	}

	/** The view of that id shown, laid out, in the list's row that shows the text, or null. */
	private static View shownInRow(ListView list, String text, int id) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View view = list.getChildAt(i).findViewById(id);
			if (SecretTestSupport.textShown(list.getChildAt(i), text) && view != null && view.isShown() && !view.isLayoutRequested()) {
				return view;
			}
		}
		return null;
	}

	/** A read-once picture's row has a picture's size; tapped, its viewer tells, over the curtain, to press to look. */
	@Test
	public void readOncePictureRowHasASizeAndItsViewerTellsToPress() throws Exception {
		SingleChatActivity activity = openChatWithSentPicture(true);
		ListView list = (ListView) activity.findViewById(R.id.list_view);
		ChatTestSupport.waitFor(() -> list.findViewById(R.id.image) != null && list.findViewById(R.id.image).isShown());
		View image = list.findViewById(R.id.image);
		assertTrue(image.getWidth() > 1 && image.getHeight() > 1);

		((View) image.getParent()).performClick();
		ChatImageActivity viewer = Robolectric.buildActivity(ChatImageActivity.class, shadowOf(activity).getNextStartedActivity()).setup().visible().get();
		TextView tips = (TextView) viewer.findViewById(R.id.tips);
		ChatTestSupport.waitFor(tips::isShown);
		assertEquals(viewer.getString(R.string.press_to_look), tips.getText().toString());
		assertNotNull(((ImageView) viewer.findViewById(R.id.tips_image)).getDrawable());
	}

	/** Held down, the record button shows the volume bars rising; released after a second, the voice is sent and shown as a row. */
	@Test
	public void recordedVoiceIsSentAndShownAsARow() throws Exception {
		SingleChatActivity activity = openChatWithAnAuthor();
		ChatTestSupport.hearTone();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			new File(Settings.RECORDING_PATH).mkdirs();
			activity.findViewById(R.id.add_voice).performClick();
			View record = activity.findViewById(R.id.btn_rec_voice);
			long down = SystemClock.uptimeMillis();
			record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			final float twoDp = 2 * activity.getResources().getDisplayMetrics().density;
			ChatTestSupport.waitFor(() -> activity.findViewById(R.id.rec_voice_volume_bar_3) != null
					&& activity.findViewById(R.id.rec_voice_volume_bar_3).getLayoutParams().height > twoDp);
			Thread.sleep(1100);
			record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			ListView list = (ListView) activity.findViewById(R.id.list_view);
			ChatTestSupport.waitFor(() -> list.findViewById(R.id.play_voice) != null);
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	/** A record press taken away by the system (a cancelled gesture) stops the recording, and the next press records again. */
	@Test
	public void cancelledRecordPressStopsRecordingAndTheNextPressRecords() throws Exception {
		SingleChatActivity activity = openChatWithAnAuthor();
		ChatTestSupport.hearTone();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			new File(Settings.RECORDING_PATH).mkdirs();
			activity.findViewById(R.id.add_voice).performClick();
			View record = activity.findViewById(R.id.btn_rec_voice);
			RecordClient recorder = VoiceMessageManager.getInstance().getRecordClient();
			long down = SystemClock.uptimeMillis();
			record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			ChatTestSupport.waitFor(recorder::isRecording);
			Thread.sleep(1100);
			record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
			ChatTestSupport.waitFor(() -> !recorder.isRecording());

			down = SystemClock.uptimeMillis();
			record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			ChatTestSupport.waitFor(recorder::isRecording);
			record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
			ChatTestSupport.waitFor(() -> !recorder.isRecording());
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	/** Released and pressed again at once, the record button keeps the new recording going past the released one's delayed stop. */
	@Test
	public void recordPressedAgainRightAfterAReleaseKeepsRecording() throws Exception {
		SingleChatActivity activity = openChatWithAnAuthor();
		ChatTestSupport.hearTone();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			new File(Settings.RECORDING_PATH).mkdirs();
			activity.findViewById(R.id.add_voice).performClick();
			View record = activity.findViewById(R.id.btn_rec_voice);
			RecordClient recorder = VoiceMessageManager.getInstance().getRecordClient();
			long down = SystemClock.uptimeMillis();
			record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			ChatTestSupport.waitFor(recorder::isRecording);
			Thread.sleep(1100);
			record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			down = SystemClock.uptimeMillis();
			record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			assertTrue(recorder.isRecording());
			record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 1, 1, 0));
			ChatTestSupport.waitFor(() -> !recorder.isRecording());
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	/** A player as the device's: it plays the recordings' AMR files, each listed in played, and no raw sound. */
	private static void playAmrFiles(final List<String> played) {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			for (File file : new File(Settings.RECORDING_PATH).listFiles()) {
				if (source.equals(DataSource.toDataSource(file.getPath())) && startsWith(file, "#!AMR\n")) {
					played.add(file.getName());
					return new ShadowMediaPlayer.MediaInfo(300, 10);
				}
			}
			return null;
		});
	}

	private static boolean startsWith(File file, String head) {
		try (FileInputStream in = new FileInputStream(file)) {
			return head.equals(new String(IOUtils.toByteArray(in, head.length()), StandardCharsets.US_ASCII));
		} catch (IOException e) {
			return false;
		}
	}

	/** The audition screen, opened from the chat's voice pan, plays the voice recorded there in its voice, then in another voice tapped. */
	@Test
	public void auditionPlaysTheRecordingInTwoVoices() throws Exception {
		SingleChatActivity chat = openChatWithAnAuthor();
		List<String> played = new ArrayList<String>();
		playAmrFiles(played);
		ChatTestSupport.hearTone();
		try {
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			chat.findViewById(R.id.add_voice).performClick();
			chat.findViewById(R.id.btn_voice_audition).performClick();
			VoiceAuditionActivity audition = Robolectric.buildActivity(VoiceAuditionActivity.class,
					shadowOf(chat).getNextStartedActivity()).setup().get();
			View record = audition.findViewById(R.id.btn_rec_voice);
			long down = SystemClock.uptimeMillis();
			record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
			Thread.sleep(1100);
			record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
			// the recording done, its voice plays: the item's playing cover shows until the end
			View first = audition.getWindow().getDecorView().findViewWithTag(VoiceAudition.TIANMEI);
			ChatTestSupport.waitFor(() -> audition.findViewById(R.id.cover).getVisibility() == View.GONE
					&& first.findViewById(R.id.voice_audition_playing_cover).getVisibility() == View.GONE);
			View second = audition.getWindow().getDecorView().findViewWithTag(VoiceAudition.HUNHOU);
			second.performClick();
			assertEquals(View.VISIBLE, second.findViewById(R.id.voice_audition_playing_cover).getVisibility());
			ChatTestSupport.waitFor(() -> second.findViewById(R.id.voice_audition_playing_cover).getVisibility() == View.GONE);

			assertEquals(2, played.size());
			assertTrue(played.get(0).endsWith("-TIANMEI.amr") && played.get(1).endsWith("-HUNHOU.amr"));
			for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
				assertNotEquals(audition.getString(R.string.toast_voice_file_error), ((TextView) toast.getView()).getText().toString());
			}
		} finally {
			ShadowAudioRecord.clearSource();
		}
	}

	/** The picked image's preview returns whether it is to burn after reading, as BaseChatActivity asks for it. */
	@Test
	public void imagePreviewReturnsTheBurnAfterReadingChoice() throws Exception {
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		File image = File.createTempFile("pick", ".jpg");
		ChatSelectImageActivity.startFrom(chat, image.getPath());
		ChatSelectImageActivity preview = Robolectric.buildActivity(ChatSelectImageActivity.class,
				shadowOf(chat).getNextStartedActivity()).setup().get();
		((CheckBox) preview.findViewById(R.id.auto_remove)).setChecked(true);
		preview.clickOnSend(null);
		assertTrue(preview.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
		assertTrue(shadowOf(preview).getResultIntent().getBooleanExtra(ChatSelectImageActivity.EXTRA_AUTO_REMOVE, false));
	}

	/** A voice effect picked on the audition screen goes back to the chat that opened it. */
	@Test
	public void auditionReturnsTheNewlyPickedVoice() throws Exception {
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		VoiceAuditionActivity.startFrom(chat, VoiceAudition.TIANMEI);
		VoiceAuditionActivity audition = Robolectric.buildActivity(VoiceAuditionActivity.class,
				shadowOf(chat).getNextStartedActivity()).setup().get();
		View hunhou = audition.getWindow().getDecorView().findViewWithTag(VoiceAudition.HUNHOU);
		audition.clickOnAuditionItem(hunhou);
		audition.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(audition).getResultCode());
		assertEquals(VoiceAudition.HUNHOU, shadowOf(audition).getResultIntent().getSerializableExtra(VoiceAuditionActivity.EXTRA_SELECTED_AUDITION));
	}

	/** Opened with the plain voice, which has no item of its own, the audition still takes a tapped voice. */
	@Test
	public void auditionOpenedWithThePlainVoiceTakesATappedOne() throws Exception {
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		VoiceAuditionActivity.startFrom(chat, VoiceAudition.DEFAULT);
		VoiceAuditionActivity audition = Robolectric.buildActivity(VoiceAuditionActivity.class,
				shadowOf(chat).getNextStartedActivity()).setup().get();
		audition.clickOnAuditionItem(audition.getWindow().getDecorView().findViewWithTag(VoiceAudition.HUNHOU));
		audition.finish();
		assertEquals(VoiceAudition.HUNHOU, shadowOf(audition).getResultIntent().getSerializableExtra(VoiceAuditionActivity.EXTRA_SELECTED_AUDITION));
	}

	/** An image shared from another app is resolved to its file and handed to the main screen. */
	@Test
	public void imageSharedFromAnotherAppOpensTheMainScreenWithItsFile() throws Exception {
		ShadowContentResolver.registerProviderInternal("shared.images", new QueryOnlyProvider() {
			@Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
				MatrixCursor c = new MatrixCursor(columns);
				c.addRow(new Object[] { "/sdcard/DCIM/sunset.jpg" });
				return c;
			}
		});
		SystemShareJumpActivity jump = Robolectric.buildActivity(SystemShareJumpActivity.class,
				new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://shared.images/7"))).setup().get();
		Intent main = shadowOf(jump).getNextStartedActivity();
		assertEquals(NavigationActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("/sdcard/DCIM/sunset.jpg", main.getStringExtra("imagePath"));
		assertTrue(jump.isFinishing());
	}

	/** A burn-after-reading image already read is not shown again: only its removed notice, and back leaves. */
	@Test
	public void readBurnAfterReadingImageShowsOnlyItsRemovedNotice() throws Exception {
		Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
		ChatImageActivity.startFrom(chat, "c1", "http://127.0.0.1:9/none.jpg", "m1", true, false);
		ChatImageActivity image = Robolectric.buildActivity(ChatImageActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
		assertEquals(image.getString(R.string.image_already_removed), ((TextView) image.findViewById(R.id.tips)).getText().toString());
		assertEquals(View.VISIBLE, image.findViewById(R.id.curtain).getVisibility());
		image.onBackPressed();
		assertTrue(image.isFinishing());
	}
}
