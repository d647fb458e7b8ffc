package com.qualeto.android.mimi.ui.activities.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Signs up through the sign-up screen against the server stand-in (started by .ci/run, see the
 * README), signs in again and finds the profile the stand-in made.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpThroughStandInTest {

	@BeforeClass
	public static void pointTheAppAtTheStandIn() {
		System.setProperty("mimi.server", "http://127.0.0.1:8409/");
		// Android sets the user agent the app sends; the JVM does not
		System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; Android 15)");
	}

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void signsUpSignsInAndLoadsTheProfile() throws Exception {
		String phone = "139" + String.format("%08d", System.nanoTime() % 100000000L);

		AuthenticatorActivity signUp = Robolectric.buildActivity(AuthenticatorActivity.class,
				AuthenticatorActivity.createIntent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.MODE_REGISTER)).setup().get();
		((EditText) signUp.findViewById(R.id.phone_number)).setText(phone);
		((EditText) signUp.findViewById(R.id.password)).setText("secret1");
		signUp.findViewById(R.id.commit).performClick();
		// the stand-in asks for a code, the app requests one and opens the code screen
		Intent verify = await(() -> shadowOf(signUp).getNextStartedActivity());
		assertEquals(VerificationActivity.class.getName(), verify.getComponent().getClassName());

		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class, verify).setup().get();
		((EditText) verification.findViewById(R.id.verification_code)).setText(codeFor(phone));
		verification.clickOnCommit(null);
		await(() -> AppModels.getInstance().getUserService().isLoggedIn() ? true : null);

		AppModels.getInstance().getUserService().logout();
		Activity signIn = Robolectric.buildActivity(AuthenticatorActivity.class,
				AuthenticatorActivity.createIntent(RuntimeEnvironment.getApplication(), AuthenticatorActivity.MODE_LOGIN)).setup().get();
		((EditText) signIn.findViewById(R.id.phone_number)).setText(phone);
		((EditText) signIn.findViewById(R.id.password)).setText("secret1");
		signIn.findViewById(R.id.commit).performClick();
		await(() -> AppModels.getInstance().getUserService().isLoggedIn() ? true : null);

		UserProfile profile = AppModels.getInstance().getUserService().getUserSettings().getProfile();
		assertNotNull(profile);
		assertTrue(profile.getName(), profile.getName().startsWith("User"));
	}

	/** The code a text message would carry, from the stand-in's log. */
	private static String codeFor(String phone) throws Exception {
		File log = new File(System.getProperty("java.io.tmpdir"), "mimi-stand-in.log");
		String code = null;
		for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
			if (line.contains("verification code for " + phone + ": ")) {
				code = line.substring(line.lastIndexOf(' ') + 1);
			}
		}
		assertNotNull("no code for " + phone + " in " + log, code);
		return code;
	}

	/** Runs the main looper (where the app's answers arrive) until the condition gives a value. */
	private static <T> T await(Callable<T> condition) throws Exception {
		for (int i = 0; i < 600; i++) {
			ShadowLooper.idleMainLooper();
			T value = condition.call();
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out (is the stand-in of the README running at 127.0.0.1:8409?)");
	}
}
