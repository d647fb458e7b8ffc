package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** The nearby profile set up before nearby users are shown, saved on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NearbyInfoSettingTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Test
	public void genderAndIntroAreSavedThenNearbyUsersOpen() throws Exception {
		StandIn.signIn();

		final NearbyInfoSettingActivity activity = Robolectric.buildActivity(NearbyInfoSettingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NearbyInfoSettingActivity.class)).setup().get();
		activity.clickOnMale(null);
		((EditText) activity.findViewById(R.id.edit_box)).setText("likes hiking");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final Intent[] next = new Intent[1];
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(NearbyUserListActivity.class.getName(), next[0].getComponent().getClassName());
		HttpHelper http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
		JsonNode loginUser = http.get("nearby/users", new HashMap<String, Object>()).get("data").get("loginUser");
		assertEquals("likes hiking", loginUser.get("description").asText());
		assertEquals("MALE", loginUser.get("gender").asText());
	}
}
