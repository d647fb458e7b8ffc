package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import roboguice.RoboGuice;

/** The password lock, switched on from the privacy settings. */
@RunWith(RobolectricTestRunner.class)
public class PasswordLockTest {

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
