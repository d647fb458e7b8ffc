package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qualeto.android.controller.manager.HttpProcessor;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.stub.server.ChatStandIn;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The app's server stand-in for the older screens' tests, run in the test's JVM. */
public final class StandIn {

	private StandIn() {
	}

	public static void start() throws Exception {
		System.setProperty("mimi.server", ChatStandIn.start());
	}

	/** Drops the older generation's process-wide managers, which hold the injector of the test that made them. */
	public static void freshManagers() throws Exception {
		Field processor = HttpProcessor.class.getDeclaredField("instance");
		processor.setAccessible(true);
		processor.set(null, null);
		ManagerCenter.getInstance().clear();
		// the account is the newer generation's, which lives for the whole process
		com.qualeto.android.mimi.models.AppModels.getInstance().getUserService().logout();
	}

	/**
	 * Signs up a new account the way the older screens do it: a code asked for on the verification
	 * screen and entered there. Returns the verification screen, whose sign-up is under way.
	 */
	public static VerificationActivity signUp(String phone) throws Exception {
		VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VerificationActivity.class)
						.putExtra("phoneNumber", phone).putExtra("password", "secret1")).setup().get();
		verification.clickOnGetVerificationCode(null);
		((EditText) verification.findViewById(R.id.verification_code)).setText(verificationCode(phone));
		verification.clickOnCommit(null);
		return verification;
	}

	/** A new account signed in, with the main screen that sign-up opens already taken off the queue. */
	public static void signIn() throws Exception {
		final VerificationActivity verification = signUp(newPhone());
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(verification).getNextStartedActivity() != null;
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	public static String newPhone() {
		return "138" + (System.nanoTime() % 1000000000L + 1000000000L);
	}

	/** The verification code that a text message would carry. */
	public static String verificationCode(final String phone) throws Exception {
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ChatStandIn.verificationCode(phone) != null;
			}
		});
		return ChatStandIn.verificationCode(phone);
	}

	/** Waits until the older managers' requests and the app's background tasks are done and answered. */
	public static void settle() throws Exception {
		Field processor = HttpProcessor.class.getDeclaredField("instance");
		processor.setAccessible(true);
		Field executor = HttpProcessor.class.getDeclaredField("executor");
		executor.setAccessible(true);
		Object http = processor.get(null);
		final ThreadPoolExecutor requests = http == null ? null : (ThreadPoolExecutor) executor.get(http);
		final int[] quiet = { 0 };
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				SecretTestSupport.settle();
				quiet[0] = requests == null || requests.getActiveCount() == 0 && requests.getQueue().isEmpty() ? quiet[0] + 1 : 0;
				return quiet[0] >= 3;
			}
		});
	}

	/** Waits until the last progress dialog is gone: the task that showed it has ended. */
	public static void progressGone() throws Exception {
		waitUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Runs the main looper until the condition holds, while the app's background tasks work. */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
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
