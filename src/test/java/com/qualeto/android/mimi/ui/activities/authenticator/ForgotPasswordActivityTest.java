package com.qualeto.android.mimi.ui.activities.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.stub.server.ChatStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Setting a new password with a code sent by text, then signing in with it. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void newPasswordSetWithTheCodeSignsIn() throws Exception {
		SignIn.as("13900000031");
		AppModels.getInstance().getUserService().logout();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class);
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup().get();
		type(forgot, R.id.phone_number, "13900000031");
		forgot.findViewById(R.id.request_verification_code).performClick();
		assertTrue("no code sent", waitFor(() -> ChatStandIn.verificationCode("13900000031") != null));
		type(forgot, R.id.verification_code, ChatStandIn.verificationCode("13900000031"));
		forgot.findViewById(R.id.next_step).performClick();
		assertTrue("no new password step", waitFor(() -> forgot.findViewById(R.id.new_password) != null));

		type(forgot, R.id.new_password, "newpass1");
		type(forgot, R.id.repeat_new_password, "newpass1");
		forgot.findViewById(R.id.submit).performClick();
		assertTrue("not reset", waitFor(forgot::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());

		AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class,
				AuthenticatorActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
		type(signIn, R.id.phone_number, "13900000031");
		type(signIn, R.id.password, "newpass1");
		signIn.findViewById(R.id.commit).performClick();
		assertTrue("not signed in", waitFor(() -> AppModels.getInstance().getUserService().isLoggedIn()));
		assertNotNull(SignIn.awaitStarted(NavigationActivity.class));
	}

	@Test
	public void newPasswordStepStaysWhenTheScreenIsRecreated() throws Exception {
		SignIn.as("13900000038");
		AppModels.getInstance().getUserService().logout();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ForgotPasswordActivity.class);
		ActivityController<ForgotPasswordActivity> screen = Robolectric.buildActivity(ForgotPasswordActivity.class, intent).setup();
		ForgotPasswordActivity forgot = screen.get();
		type(forgot, R.id.phone_number, "13900000038");
		forgot.findViewById(R.id.request_verification_code).performClick();
		assertTrue("no code sent", waitFor(() -> ChatStandIn.verificationCode("13900000038") != null));
		type(forgot, R.id.verification_code, ChatStandIn.verificationCode("13900000038"));
		forgot.findViewById(R.id.next_step).performClick();
		assertTrue("no new password step", waitFor(() -> forgot.findViewById(R.id.new_password) != null));

		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("back at the first step", screen.get().findViewById(R.id.new_password));
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
