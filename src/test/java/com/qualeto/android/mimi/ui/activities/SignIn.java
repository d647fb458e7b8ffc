package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.authenticator.AuthenticatorActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.VerificationActivity;
import com.qualeto.stub.server.ChatStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Signs a user of the server stand-in in through the sign-in screen, for tests of later screens. */
public class SignIn {

	/** Returns the intent that opens the main screen after signing in. */
	public static Intent as(String phone) throws Exception {
		// The sign-in screen is reached signed out; a test before may have left a user signed in.
		AppModels.getInstance().getUserService().logout();
		// Android sets the user agent property; the JVM does not.
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		System.setProperty("mimi.server", ChatStandIn.start());
		ChatStandIn.addUser(phone, "User " + phone);
		Application app = RuntimeEnvironment.getApplication();
		AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class, AuthenticatorActivity.createIntent(app, 1)).setup().get();
		((EditText) signIn.findViewById(R.id.phone_number)).setText(phone);
		((EditText) signIn.findViewById(R.id.password)).setText("secret");
		signIn.findViewById(R.id.commit).performClick();
		return awaitStarted(NavigationActivity.class);
	}

	/** Signs a new user up through the sign-up and code screens; returns the intent of the main screen. */
	public static Intent asNewUser(String phone) throws Exception {
		AppModels.getInstance().getUserService().logout();
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		System.setProperty("mimi.server", ChatStandIn.start());
		Application app = RuntimeEnvironment.getApplication();
		AuthenticatorActivity signUp = Robolectric.buildActivity(AuthenticatorActivity.class, AuthenticatorActivity.createIntent(app, 2)).setup().get();
		((EditText) signUp.findViewById(R.id.phone_number)).setText(phone);
		((EditText) signUp.findViewById(R.id.password)).setText("secret");
		signUp.findViewById(R.id.commit).performClick();
		VerificationActivity code = Robolectric.buildActivity(VerificationActivity.class, awaitStarted(VerificationActivity.class)).setup().get();
		((EditText) code.findViewById(R.id.verification_code)).setText(ChatStandIn.verificationCode(phone));
		code.clickOnCommit(null);
		return awaitStarted(NavigationActivity.class);
	}

	/** Signs out from the older settings, confirmed, and opens the main screen that the sign-out starts. */
	public static void outFromOlderSettings() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).setup().get();
		settings.findViewById(R.id.logout_setting).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robolectric.buildActivity(NavigationActivity.class, awaitStarted(NavigationActivity.class)).create();
	}

	/** The next activity of that class started anywhere in the app, waiting up to 30 s. */
	public static Intent awaitStarted(Class<?> activityClass) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
				if (next.getComponent() != null && activityClass.getName().equals(next.getComponent().getClassName())) {
					return next;
				}
			}
		}
		assertNotNull(activityClass.getSimpleName() + " not started", null);
		return null;
	}
}
