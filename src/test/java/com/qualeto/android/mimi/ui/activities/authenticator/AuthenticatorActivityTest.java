package com.qualeto.android.mimi.ui.activities.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.stub.server.ChatStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing in and signing up from the sign-in screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

	private Application app;

	@Before
	public void pointAtStandIn() throws Exception {
		// Android sets the user agent property; the JVM does not.
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
		System.setProperty("mimi.server", ChatStandIn.start());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void signInWithPasswordOpensTheMainScreen() throws Exception {
		ChatStandIn.addUser("13900000001", "Ann");
		AuthenticatorActivity signIn = open(1);
		type(signIn, R.id.phone_number, "13900000001");
		type(signIn, R.id.password, "wrong1");
		signIn.findViewById(R.id.commit).performClick();
		waitFor(() -> false, 1500);
		assertFalse("a wrong password signed in", AppModels.getInstance().getUserService().isLoggedIn());

		type(signIn, R.id.password, "secret");
		signIn.findViewById(R.id.commit).performClick();
		assertTrue("not signed in", waitFor(() -> AppModels.getInstance().getUserService().isLoggedIn(), 30000));
		assertEquals("13900000001", AppModels.getInstance().getUserService().getAppUserInfo().getPhoneNumber());
		assertStarted(NavigationActivity.class);
	}

	@Test
	public void signUpAsksForTheCodeSentByTextAndSignsTheNewUserIn() throws Exception {
		AuthenticatorActivity signUp = open(2);
		type(signUp, R.id.phone_number, "13900000002");
		type(signUp, R.id.password, "newpass");
		signUp.findViewById(R.id.commit).performClick();
		assertTrue("no code sent", waitFor(() -> ChatStandIn.verificationCode("13900000002") != null, 30000));
		Intent verification = waitForStarted(VerificationActivity.class);
		assertEquals("13900000002", verification.getStringExtra("phoneNumber"));

		VerificationActivity enterCode = Robolectric.buildActivity(VerificationActivity.class, verification).setup().get();
		type(enterCode, R.id.verification_code, ChatStandIn.verificationCode("13900000002"));
		enterCode.clickOnCommit(null);
		assertTrue("not signed up", waitFor(() -> AppModels.getInstance().getUserService().isLoggedIn(), 30000));
		Intent main = waitForStarted(NavigationActivity.class);
		assertTrue(main.getBooleanExtra("is_new_user", false));
	}

	private AuthenticatorActivity open(int mode) {
		return Robolectric.buildActivity(AuthenticatorActivity.class, AuthenticatorActivity.createIntent(app, mode)).setup().get();
	}

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private void assertStarted(Class<?> activityClass) throws Exception {
		waitForStarted(activityClass);
	}

	/** The next activity of that class started from anywhere in the app. */
	private Intent waitForStarted(Class<?> activityClass) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedActivity();
			while (intent != null) {
				if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName())) {
					return intent;
				}
				intent = shadowOf(app).getNextStartedActivity();
			}
			Thread.sleep(50);
		}
		throw new AssertionError(activityClass.getSimpleName() + " not started");
	}

	private static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
