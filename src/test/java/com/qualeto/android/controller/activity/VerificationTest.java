package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.qualeto.android.mimi.R;

import com.qualeto.android.model.service.UserService;
import com.qualeto.stub.server.ChatStandIn;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** Sign-up finished on the verification screen, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class VerificationTest extends StandInTest {

	@Test
	public void verifiedSignUpSignsInAndOpensTheMainScreen() throws Exception {
		String phone = StandIn.newPhone();
		final VerificationActivity verification = StandIn.signUp(phone);

		final Intent[] next = new Intent[1];
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				next[0] = shadowOf(verification).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(NavigationActivity.class.getName(), next[0].getComponent().getClassName());
		UserService userService = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class);
		assertTrue(userService.checkAuthentication(true));
		assertEquals(phone, userService.getAppUserInfo().getPhoneNumber());
	}

	/** The older change-password screen's Confirm changes the password on the stand-in. */
	@Test
	public void confirmChangesThePassword() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
		((EditText) change.findViewById(R.id.current_password)).setText("secret1");
		((EditText) change.findViewById(R.id.new_password)).setText("newpass1");
		((EditText) change.findViewById(R.id.new_password_confirmation)).setText("newpass1");
		change.findViewById(R.id.commit).performClick();
		StandIn.waitUntil(change::isFinishing);
		assertEquals("newpass1", ChatStandIn.passwordOf(users.getAppUserInfo().getPhoneNumber()));
	}
}
