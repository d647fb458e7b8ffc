package com.qualeto.android.mimi.ui.activities.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signing out from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void confirmedLogoutSignsOutAndReturnsToTheGuidance() throws Exception {
		SignIn.as("13900000021");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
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
}
