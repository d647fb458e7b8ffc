package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qualeto.android.controller.manager.HttpProcessor;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.stub.server.Main;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The app's server stand-in for the older screens' tests, started here unless it already runs. */
final class StandIn {
	static final int PORT = 8409;

	private StandIn() {
	}

	static void start() throws Exception {
		if (!listening()) {
			Main.main(new String[] { String.valueOf(PORT), "1883" });
		}
		System.setProperty("mimi.server", "http://127.0.0.1:" + PORT + "/");
	}

	/** Drops the older generation's process-wide managers, which hold the injector of the test that made them. */
	static void freshManagers() throws Exception {
		Field processor = HttpProcessor.class.getDeclaredField("instance");
		processor.setAccessible(true);
		processor.set(null, null);
		ManagerCenter.getInstance().clear();
	}

	private static boolean listening() {
		try (Socket probe = new Socket("127.0.0.1", PORT)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Signs up a new account the way the older screens do it: a code asked for on the verification
	 * screen and entered there. Returns the verification screen, whose sign-up is under way.
	 */
	static VerificationActivity signUp(String phone) throws Exception {
		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
						.putExtra("phoneNumber", phone).putExtra("password", "secret1")).setup().get();
		verification.clickOnGetVerificationCode(null);
		((EditText) verification.findViewById(R.id.verification_code)).setText(verificationCode(phone));
		verification.clickOnCommit(null);
		return verification;
	}

	/** A new account signed in, with the main screen that sign-up opens already taken off the queue. */
	static void signIn() throws Exception {
		final VerificationActivity verification = signUp(newPhone());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(verification).getNextStartedActivity() != null;
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	static String newPhone() {
		return "138" + (System.nanoTime() % 1000000000L + 1000000000L);
	}

	/** The verification code that a text message would carry, from the stand-in's log. */
	static String verificationCode(final String phone) throws Exception {
		final File log = new File(System.getProperty("java.io.tmpdir"), "mimi-stand-in.log");
		final String[] code = new String[1];
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Matcher m = Pattern.compile("verification code for " + Pattern.quote(phone) + ": (\\d+)")
						.matcher(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
				while (m.find()) {
					code[0] = m.group(1);
				}
				return code[0] != null;
			}
		});
		return code[0];
	}

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
