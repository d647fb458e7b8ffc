package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgGuideActivity;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The new-user guide: the friend circle step, then the organization step. */
@RunWith(RobolectricTestRunner.class)
public class EnableFriendCircleActivityTest {

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void newUserSkippingTheFriendCircleGoesOnToTheOrganization() throws Exception {
		Intent main = SignIn.asNewUser("13900000041");
		assertTrue(main.getBooleanExtra("is_new_user", false));
		Robolectric.buildActivity(NavigationActivity.class, main).create();
		EnableFriendCircleActivity1 friendCircle = Robolectric.buildActivity(EnableFriendCircleActivity1.class,
				SignIn.awaitStarted(EnableFriendCircleActivity1.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(friendCircle.isFinishing());

		Robolectric.buildActivity(NavigationActivity.class, SignIn.awaitStarted(NavigationActivity.class)).create();
		SignIn.awaitStarted(SetOrgGuideActivity.class);
	}
}
