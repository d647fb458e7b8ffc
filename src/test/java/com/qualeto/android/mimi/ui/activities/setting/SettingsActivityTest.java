package com.qualeto.android.mimi.ui.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SearchImageActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.AuthenticatorActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.stub.server.ChatStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The settings screen and the screens it and the profile page open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@After
	public void signOut() throws Exception {
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	private static String signIn() throws Exception {
		SignIn.as(SecretTestSupport.phone());
		return AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
	}

	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent).setup().get();
	}

	private static JsonNode profile(String cookie) throws Exception {
		return SecretTestSupport.get("user/profile", cookie).get("data").get("profile");
	}

	private static void confirm() throws Exception {
		SecretTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void updateCheckOffersTheLatestReleaseAndDownloadsIt() throws Exception {
		signIn();
		File apk = File.createTempFile("release", ".apk");
		Files.write(apk.toPath(), new byte[] { 1, 2, 3, 4 });
		SecretTestSupport.post("admin/release", "", "version", "9.1", "releaseNote", "Faster chats", "path", apk.getPath());
		try {
			SettingsActivity settings = open(SettingsActivity.class, null);
			settings.findViewById(R.id.check_update_setting).performClick();
			SecretTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
					&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).contains("9.1"));
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

			SecretTestSupport.waitFor(() -> shadowOf(settings).peekNextStartedService() != null);
			Intent download = shadowOf(settings).getNextStartedService();
			assertEquals(AppDownloadService.class.getName(), download.getComponent().getClassName());
			AppDownloadService service = Robolectric.buildService(AppDownloadService.class, download).create().startCommand(0, 1).get();
			SecretTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
			File downloaded = FileHelper.getTempFile(service, service.getString(R.string.app_name) + "-9.1.apk");
			assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(Files.readAllBytes(downloaded.toPath())));
		} finally {
			// the app's own version again: no update for the other tests
			SecretTestSupport.post("admin/release", "", "version", "1.0", "path", apk.getPath());
		}
	}

	@Test
	public void confirmedLogoutSignsOutAndReturnsToTheGuidance() throws Exception {
		signIn();
		SettingsActivity settings = open(SettingsActivity.class, null);
		settings.findViewById(R.id.logout_setting).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent main = SignIn.awaitStarted(NavigationActivity.class);
		assertTrue(main.getBooleanExtra("authenticationInvalid", false));
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, main).create().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(AppModels.getInstance().getUserService().isLoggedIn());
		assertEquals(AccountGuidanceActivity.class.getName(), shadowOf(navigation).getNextStartedActivity().getComponent().getClassName());
	}

	/** The screen lists only the rows that it handles when tapped. */
	@Test
	public void settingsShowOnlyTheRowsTheScreenHandles() throws Exception {
		signIn();
		SettingsActivity settings = open(SettingsActivity.class, null);
		ViewGroup rows = (ViewGroup) ((ViewGroup) settings.findViewById(R.id.privacy_setting).getParent());
		int[] handled = { R.id.privacy_setting, R.id.change_password_setting, R.id.change_phone_number_setting, R.id.blocked_user_setting,
				R.id.clear_cache, R.id.feedback_setting, R.id.check_update_setting, R.id.logout_setting };
		assertEquals(handled.length, rows.getChildCount());
		for (int i = 0; i < handled.length; i++) {
			assertEquals(handled[i], rows.getChildAt(i).getId());
		}
	}

	@Test
	public void feedbackWrittenOnItsScreenReachesTheServer() throws Exception {
		signIn();
		SettingsActivity settings = open(SettingsActivity.class, null);
		settings.findViewById(R.id.feedback_setting).performClick();
		FeedbackActivity feedback = open(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity());
		((EditText) feedback.findViewById(R.id.edit_box)).setText("The feed is slow");
		((EditText) feedback.findViewById(R.id.edit_box_contact)).setText("me@example.com");
		shadowOf(feedback).clickMenuItem(R.id.action_send_feedback);
		SecretTestSupport.waitFor(feedback::isFinishing);
		assertTrue(ChatStandIn.feedback().contains("The feed is slow\n\n邮箱或QQ联系方式: me@example.com"));
	}

	@Test
	public void firstNicknameAndAvatarAreSetWithAnImageFromTheSearch() throws Exception {
		String cookie = signIn();
		SetUserInfoActivity info = open(SetUserInfoActivity.class, null);
		((EditText) info.findViewById(R.id.nick_name)).setText("Kite");
		info.findViewById(R.id.user_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult search = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(SearchImageActivity.class.getName(), search.intent.getComponent().getClassName());
		shadowOf(info).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("path", image()));
		shadowOf(info).clickMenuItem(R.id.action_save);
		confirm();
		SecretTestSupport.waitFor(info::isFinishing);
		JsonNode named = profile(cookie).get("namedUser");
		assertEquals("Kite", named.get("name").asText());
		assertTrue(named.get("avatar").asText().contains("/app/files/"));
	}

	@Test
	public void nicknameShownOnTheUserInfoIsChanged() throws Exception {
		String phone = SecretTestSupport.phone();
		SignIn.as(phone);
		SecretTestSupport.post("weixin/binding", AppModels.getInstance().getUserService().getAppUserInfo().getCookie(), "name", "Old name");
		// signing in again loads the profile with its nickname
		SignIn.as(phone);
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		ResetUserInfoActivity info = open(ResetUserInfoActivity.class, null);
		SecretTestSupport.waitFor(() -> SecretTestSupport.textShown(info.findViewById(R.id.nick_name), "Old name"));
		info.findViewById(R.id.nick_name).performClick();
		ModifyNicknameActivity modify = open(ModifyNicknameActivity.class, shadowOf(info).getNextStartedActivity());
		EditText nick = (EditText) modify.findViewById(R.id.nick_name);
		SecretTestSupport.waitFor(() -> nick.getText().toString().equals("Old name"));
		nick.setText("New name");
		shadowOf(modify).clickMenuItem(R.id.action_save);
		confirm();
		SecretTestSupport.waitFor(modify::isFinishing);
		assertEquals("New name", profile(cookie).get("namedUser").get("name").asText());
	}

	@Test
	public void avatarIsChangedWithAnImageFromTheSearch() throws Exception {
		String cookie = signIn();
		SecretTestSupport.post("weixin/binding", cookie, "name", "Kite");
		ModifyAvatarActivity modify = open(ModifyAvatarActivity.class, null);
		SecretTestSupport.waitFor(() -> modify.findViewById(R.id.modify).isEnabled());
		modify.findViewById(R.id.user_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult search = shadowOf(modify).getNextStartedActivityForResult();
		shadowOf(modify).receiveResult(search.intent, Activity.RESULT_OK, new Intent().putExtra("path", image()));
		shadowOf(modify).clickMenuItem(R.id.action_save);
		confirm();
		SecretTestSupport.waitFor(modify::isFinishing);
		assertTrue(profile(cookie).get("namedUser").get("avatar").asText().contains("/app/files/"));
	}

	/** The avatar's choices are camera, album and image search; the album opens the device's picker. */
	@Test
	public void avatarIsPickedFromTheAlbum() throws Exception {
		String cookie = signIn();
		SecretTestSupport.post("weixin/binding", cookie, "name", "Kite");
		ModifyAvatarActivity modify = open(ModifyAvatarActivity.class, null);
		SecretTestSupport.waitFor(() -> modify.findViewById(R.id.modify).isEnabled());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent pick = new Intent(Intent.ACTION_PICK).setType("vnd.android.cursor.dir/image");
		ResolveInfo album = new ResolveInfo();
		album.activityInfo = new ActivityInfo();
		album.activityInfo.packageName = "album";
		album.activityInfo.name = "album.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(pick, album);
		modify.findViewById(R.id.user_avatar).performClick();
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, choices.getAdapter().getCount());
		assertEquals(modify.getResources().getStringArray(R.array.image_operation)[1], choices.getAdapter().getItem(1).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Intent.ACTION_PICK, shadowOf(modify).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void genderPickedOnTheProfileIsSavedBesideTheOrganization() throws Exception {
		String cookie = signIn();
		String org = SecretTestSupport.get("organization/search?keyword=Qualeto", cookie).get("data").get("organizations").get(0).get("id").asText();
		SecretTestSupport.post("user/profile", cookie, "organizationId", org);
		UserProfileActivity profile = open(UserProfileActivity.class, null);
		SecretTestSupport.waitFor(() -> SecretTestSupport.textShown(profile.findViewById(R.id.item_org), "Qualeto"));
		profile.findViewById(R.id.item_gender).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		profile.findViewById(R.id.gender_male).performClick();
		shadowOf(profile).clickMenuItem(R.id.action_save);
		confirm();
		SecretTestSupport.waitFor(profile::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
		assertEquals("MALE", profile(cookie).get("gender").asText());
	}

	@Test
	public void passwordLockIsSetFromPrivacyAndTurnedOffAgain() throws Exception {
		signIn();
		SettingsActivity settings = open(SettingsActivity.class, null);
		settings.findViewById(R.id.privacy_setting).performClick();
		PrivacySettingsActivity privacy = open(PrivacySettingsActivity.class, shadowOf(settings).getNextStartedActivityForResult().intent);
		((View) privacy.findViewById(R.id.password_lock_status).getParent()).performClick();
		PasswordLockSettingsActivity lockSettings = open(PasswordLockSettingsActivity.class, shadowOf(privacy).getNextStartedActivity());
		lockSettings.findViewById(R.id.check_box).performClick();
		PasswordLockActivity create = open(PasswordLockActivity.class, shadowOf(lockSettings).getNextStartedActivity());
		type(create, "1234");
		type(create, "1234");
		assertTrue(create.isFinishing());
		privacy = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
		assertEquals(privacy.getString(R.string.password_lock_enabled), ((TextView) privacy.findViewById(R.id.password_lock_status)).getText().toString());

		lockSettings = Robolectric.buildActivity(PasswordLockSettingsActivity.class).setup().get();
		lockSettings.findViewById(R.id.check_box).performClick();
		PasswordLockActivity close = open(PasswordLockActivity.class, shadowOf(lockSettings).getNextStartedActivity());
		type(close, "9999");
		assertFalse(close.isFinishing());
		type(close, "1234");
		assertTrue(close.isFinishing());
		privacy = Robolectric.buildActivity(PrivacySettingsActivity.class).setup().get();
		assertEquals(privacy.getString(R.string.password_lock_disabled), ((TextView) privacy.findViewById(R.id.password_lock_status)).getText().toString());
	}

	private static void type(PasswordLockActivity lock, String digits) {
		for (char digit : digits.toCharArray()) {
			lock.findViewById(R.id.password_keyboard).findViewWithTag(digit - '0').performClick();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	@Test
	public void unlinkFromFriendsIsSentOnceADay() throws Exception {
		signIn();
		PrivacySettingsActivity privacy = open(PrivacySettingsActivity.class, null);
		privacy.findViewById(R.id.unlink_setting).performClick();
		confirm();
		SecretTestSupport.waitFor(() -> AppModels.getInstance().getPreferenceStore().getUserValue(long.class, "last_unlink_date", 0L) > 0);
		privacy.findViewById(R.id.unlink_setting).performClick();
		assertEquals(privacy.getString(R.string.dialog_message_setting_unlink_forbidden),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void pushSettingSwitchedOffIsStoredOnTheServer() throws Exception {
		String cookie = signIn();
		PushNotificationActivity push = open(PushNotificationActivity.class, null);
		SectionCheckBoxItemView comments = (SectionCheckBoxItemView) push.findViewById(R.id.secret_updated);
		SecretTestSupport.settle();
		assertTrue(comments.isChecked());
		Drawable on = comments.getCheckBox().getButtonDrawable().getCurrent();
		comments.getCheckBox().performClick();
		SecretTestSupport.waitFor(() -> !SecretTestSupport.get("settings", cookie).get("data").get("commentPushEnabled").asBoolean(true));
		SecretTestSupport.settle();
		assertFalse(comments.isChecked());
		// the switch looks different off than on
		assertNotSame(on, comments.getCheckBox().getButtonDrawable().getCurrent());
	}

	@Test
	public void otherCircleSecretSwitchKeepsItsOwnSetting() throws Exception {
		String cookie = signIn();
		PushNotificationActivity push = open(PushNotificationActivity.class, null);
		SecretTestSupport.settle();
		((SectionCheckBoxItemView) push.findViewById(R.id.other_circle_secret_created)).getCheckBox().performClick();
		SecretTestSupport.settle();
		JsonNode settings = SecretTestSupport.get("settings", cookie).get("data");
		assertFalse(settings.get("crowdSecretPushEnabled").asBoolean());
		assertTrue(settings.get("organizationSecretPushEnabled").asBoolean());
		assertTrue(((SectionCheckBoxItemView) push.findViewById(R.id.organization_secret_created)).isChecked());
	}

	@Test
	public void blockedSecretIsListedAndUnblocked() throws Exception {
		String[] author = ChatStandIn.addUser(SecretTestSupport.phone(), "Author");
		String cookie = signIn();
		String secret = SecretTestSupport.secret(author[1], "A blocked secret");
		SecretTestSupport.post("secret/block", cookie, "sid", secret);
		SettingsActivity settings = open(SettingsActivity.class, null);
		settings.findViewById(R.id.blocked_user_setting).performClick();
		BlockedUserSecretActivity blocked = open(BlockedUserSecretActivity.class, shadowOf(settings).getNextStartedActivity());
		ListView list = (ListView) blocked.findViewById(R.id.list);
		SecretTestSupport.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			return SecretTestSupport.textView(list, "A blocked secret") != null;
		});
		View row = SecretTestSupport.textView(list, "A blocked secret");
		while (row.getTag(R.id.item_tag) == null) {
			row = (View) row.getParent();
		}
		// A secret parsed from the list is not marked blocked: the first choice blocks it on this device, the second unblocks it.
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SecretTestSupport.settle();
		row.performLongClick();
		assertEquals(blocked.getString(R.string.unblock), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		SecretTestSupport.waitFor(() -> SecretTestSupport.get("feed/blocked", cookie).get("data").get("feed").size() == 0);
	}

	/** A secret blocked in an earlier session is still listed after the cache is cleared, where the list crashed on it. */
	@Test
	public void blockedSecretOfAnEarlierSessionIsListedAfterTheCacheIsCleared() throws Exception {
		String phone = SecretTestSupport.phone();
		SignIn.as(phone);
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		String[] author = ChatStandIn.addUser(SecretTestSupport.phone(), "Author");
		String secret = SecretTestSupport.secret(author[1], "A blocked secret");
		SecretTestSupport.post("secret/block", cookie, "sid", secret);
		AppModels.getInstance().getSecretCache().setBlocked(true, new Secret(secret, "A blocked secret", null, false, null));
		SignIn.as(SecretTestSupport.phone());
		// the next session of the first user: blocking a secret on its screen reads the stored blocked list
		AppModels.getInstance().getUserService().logout();
		AuthenticatorActivity signIn = open(AuthenticatorActivity.class, AuthenticatorActivity.createIntent(RuntimeEnvironment.getApplication(), 1));
		((EditText) signIn.findViewById(R.id.phone_number)).setText(phone);
		((EditText) signIn.findViewById(R.id.password)).setText("secret");
		signIn.findViewById(R.id.commit).performClick();
		SecretTestSupport.waitFor(() -> AppModels.getInstance().getUserService().getAppUserInfo() != null
				&& phone.equals(AppModels.getInstance().getUserService().getAppUserInfo().getPhoneNumber()));
		AppModels.getInstance().getSecretCache().setBlocked(true, new Secret(SecretTestSupport.secret(author[1], "Another"), "Another", null, false, null));
		SettingsActivity settings = open(SettingsActivity.class, null);
		settings.findViewById(R.id.clear_cache).performClick();
		SecretTestSupport.settle();
		settings.findViewById(R.id.blocked_user_setting).performClick();
		ListView list = (ListView) open(BlockedUserSecretActivity.class, shadowOf(settings).getNextStartedActivity()).findViewById(R.id.list);
		SecretTestSupport.waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			return SecretTestSupport.textView(list, "A blocked secret") != null;
		});
	}

	private static String image() throws Exception {
		File file = File.createTempFile("avatar", ".jpg");
		file.deleteOnExit();
		Files.write(file.toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9 });
		return file.getPath();
	}
}
