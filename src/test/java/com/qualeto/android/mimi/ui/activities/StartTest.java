package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.AuthenticatorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app started from its launcher while signed out. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The account state is process-wide: a test before this one may have left a user signed in. */
	@Before
	public void signedOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void signedOutStartLeadsToGuidanceWhoseButtonsOpenSignInAndSignUp() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("no launcher activity", launch);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, launch).create().get();
		Intent guidanceIntent = shadowOf(navigation).getNextStartedActivity();
		assertEquals(AccountGuidanceActivity.class.getName(), guidanceIntent.getComponent().getClassName());

		AccountGuidanceActivity guidance = Robolectric.buildActivity(AccountGuidanceActivity.class, guidanceIntent).setup().get();
		assertSignInScreen(guidance, R.id.login, 1, "Sign in");
		assertSignInScreen(guidance, R.id.register, 2, "Sign up");
	}

	private void assertSignInScreen(AccountGuidanceActivity guidance, int buttonId, int mode, String commitText) {
		guidance.findViewById(buttonId).performClick();
		Intent intent = shadowOf(guidance).getNextStartedActivity();
		assertEquals(AuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(mode, intent.getIntExtra("mode", 0));
		AuthenticatorActivity authenticator = Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup().get();
		assertEquals(commitText, ((Button) authenticator.findViewById(R.id.commit)).getText().toString());
	}
}
