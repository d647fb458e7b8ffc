package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** The password lock, switched on and off from the privacy settings and asked for on return to the app; unlinking friends. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest extends StandInTest {

	private static PreferencesHelper prefs() {
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class);
	}

	@Test
	public void lockIsSwitchedOffOnlyWithItsPassword() {
		prefs().savePublic("1357", "lock_password");
		PasswordLockSettingsActivity settings = Robolectric.buildActivity(PasswordLockSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PasswordLockSettingsActivity.class)).setup().get();
		settings.findViewById(R.id.check_box).performClick();
		PasswordLockActivity lock = Robolectric.buildActivity(PasswordLockActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		type(lock, 1, 2, 3, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(lock.isFinishing());
		type(lock, 1, 3, 5, 7);

		assertTrue(lock.isFinishing());
		assertNull(prefs().getPublic(String.class, "lock_password", null));
	}

	/** The lock screen that an older screen opens when the user comes back to the app after two minutes away. */
	private PasswordLockActivity lockOnReturn() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		prefs().savePublic("1357", "lock_password");
		MainApplication.setActive(false);
		Field left = MainApplication.class.getDeclaredField("lastActiveTime");
		left.setAccessible(true);
		left.set(null, System.currentTimeMillis() - 120000);
		PrivacySettingsActivity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrivacySettingsActivity.class)).setup().get();
		Intent valid = shadowOf(privacy).getNextStartedActivity();
		assertEquals(PasswordLockActivity.PasswordOperationType.VALID,
				valid.getSerializableExtra(PasswordLockActivity.EXTRA_PASSWORD_OPERATION_TYPE));
		return Robolectric.buildActivity(PasswordLockActivity.class, valid).setup().get();
	}

	@Test
	public void returningUserUnlocksWithThePassword() throws Exception {
		PasswordLockActivity lock = lockOnReturn();
		type(lock, 1, 3, 5, 7);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void fiveWrongPasswordsSignTheUserOut() throws Exception {
		final PasswordLockActivity lock = lockOnReturn();
		for (int i = 0; i < 5; i++) {
			type(lock, 2, 4, 6, 8);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return lock.isFinishing();
			}
		});
		assertTrue(prefs().getPublic(Boolean.class, "close_password_lock", false));
		Intent signedOut = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(com.qualeto.android.mimi.ui.activities.NavigationActivity.class.getName(), signedOut.getComponent().getClassName());
		assertTrue(signedOut.getBooleanExtra("authenticationInvalid", false));
	}

	@Test
	public void unlinkDropsFriendsOncePerDay() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String phone = users.getAppUserInfo().getPhoneNumber();
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("friend/add", Collections.<String, Object>singletonMap("pno", phone));
		assertEquals(1, http.get("friend/invitation", Collections.<String, Object>emptyMap()).get("data").get("friendCount").asInt());

		PrivacySettingsActivity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrivacySettingsActivity.class)).setup().get();
		privacy.onItemClick((SectionTextItemView) privacy.findViewById(R.id.unlink_setting));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return http.get("friend/invitation", Collections.<String, Object>emptyMap()).get("data").get("friendCount").asInt() == 0
						&& prefs().getPrivate(long.class, "last_unlink_date", 0L) > 0;
			}
		});

		privacy.onItemClick((SectionTextItemView) privacy.findViewById(R.id.unlink_setting));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
	}

	@Test
	public void passwordEnteredTwiceBecomesTheLock() {
		PrivacySettingsActivity privacy = Robolectric.buildActivity(PrivacySettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrivacySettingsActivity.class)).setup().get();
		privacy.clickOnPasswordLock(null);
		ActivityController<PasswordLockSettingsActivity> settings = Robolectric.buildActivity(
				PasswordLockSettingsActivity.class, shadowOf(privacy).getNextStartedActivity()).setup();
		CheckBox lockBox = (CheckBox) settings.get().findViewById(R.id.check_box);
		lockBox.performClick();

		Intent create = shadowOf(settings.get()).getNextStartedActivity();
		assertEquals(PasswordLockActivity.class.getName(), create.getComponent().getClassName());
		PasswordLockActivity lock = Robolectric.buildActivity(PasswordLockActivity.class, create).setup().get();
		type(lock, 1, 2, 3, 4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		type(lock, 1, 2, 3, 4);

		assertTrue(lock.isFinishing());
		PreferencesHelper prefs = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class);
		assertEquals("1234", prefs.getPublic(String.class, "lock_password", null));
		settings.pause().resume();
		assertTrue(lockBox.isChecked());
	}

	private void type(PasswordLockActivity lock, int... digits) {
		for (int digit : digits) {
			lock.findViewById(R.id.password_keyboard).findViewWithTag(digit).performClick();
		}
	}
}
