package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push settings, opened from the settings screen, switched on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends StandInTest {

	@Test
	public void chatSoundSwitchedOffIsStoredOnTheServer() throws Exception {
		StandIn.signIn();

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
		settings.findViewById(R.id.push_notification_setting).performClick();
		Intent push = shadowOf(settings).getNextStartedActivity();
		assertEquals(PushNotificationActivity.class.getName(), push.getComponent().getClassName());
		PushNotificationActivity activity = Robolectric.buildActivity(PushNotificationActivity.class, push).setup().get();
		final SectionCheckBoxItemView sound = (SectionCheckBoxItemView) activity.findViewById(R.id.chat_sound);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sound.isChecked();
			}
		});

		sound.getCheckBox().performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return !http.get("settings", new HashMap<String, Object>()).get("data").get("chatPushSoundEnabled").asBoolean(true);
			}
		});
		assertFalse(sound.isChecked());
	}
}
