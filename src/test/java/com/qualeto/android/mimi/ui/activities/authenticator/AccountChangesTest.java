package com.qualeto.android.mimi.ui.activities.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the password and the phone number of a signed-in account. */
@RunWith(RobolectricTestRunner.class)
public class AccountChangesTest {

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	private static String phone() {
		return "137" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	private static <T extends Activity> T open(Class<T> cls) {
		return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	private static String toast() {
		return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void passwordIsChangedAndTheNewSessionKept() throws Exception {
		String phone = phone();
		SignIn.as(phone);
		String cookie = AppModels.getInstance().getUserService().getAppUserInfo().getCookie();
		ChangePasswordActivity change = open(ChangePasswordActivity.class);
		type(change, R.id.current_password, "secret");
		type(change, R.id.new_password, "abcde");
		type(change, R.id.new_password_confirmation, "abcde");
		change.findViewById(R.id.commit).performClick();
		assertEquals(change.getString(R.string.toast_input_new_password_too_short), toast());

		type(change, R.id.new_password, " newpass1 ");
		type(change, R.id.new_password_confirmation, "newpass1");
		change.findViewById(R.id.commit).performClick();
		ChatTestSupport.waitFor(change::isFinishing);
		assertEquals("newpass1", ChatStandIn.passwordOf(phone));
		assertTrue(!cookie.equals(AppModels.getInstance().getUserService().getAppUserInfo().getCookie()));
	}

	@Test
	public void wrongCurrentPasswordOffersTheReset() throws Exception {
		String phone = phone();
		SignIn.as(phone);
		ChangePasswordActivity change = open(ChangePasswordActivity.class);
		type(change, R.id.current_password, "wrong1");
		type(change, R.id.new_password, "newpass1");
		type(change, R.id.new_password_confirmation, "newpass1");
		change.findViewById(R.id.commit).performClick();
		ChatTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(change.getString(R.string.reset_password_message), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SignIn.awaitStarted(ForgotPasswordActivity.class);
		assertEquals("secret", ChatStandIn.passwordOf(phone));
	}

	@Test
	public void wrongPasswordOnPhoneChangeOffersTheResetForTheCurrentNumber() throws Exception {
		String phone = phone();
		SignIn.as(phone);
		ChangePhoneNumberActivity change = open(ChangePhoneNumberActivity.class);
		type(change, R.id.phone_number, phone());
		type(change, R.id.verification_code, "1234");
		type(change, R.id.password, "wrong1");
		change.findViewById(R.id.commit).performClick();
		ChatTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(change.getString(R.string.error_password_message), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(SignIn.awaitStarted(ForgotPasswordActivity.class).getStringExtra("phoneNumber").endsWith(phone));
	}

	@Test
	public void phoneNumberIsChangedWithTheCodeSentToTheNewNumber() throws Exception {
		String phone = phone();
		String newPhone = phone();
		SignIn.as(phone);
		ChangePhoneNumberActivity change = open(ChangePhoneNumberActivity.class);
		type(change, R.id.phone_number, newPhone);
		change.findViewById(R.id.request_verification_code).performClick();
		ChatTestSupport.waitFor(() -> ChatStandIn.verificationCode(newPhone) != null
				&& change.getString(R.string.toast_quest_verification_code_succeeded).equals(toast()));
		type(change, R.id.verification_code, ChatStandIn.verificationCode(newPhone));
		type(change, R.id.password, "secret");
		change.findViewById(R.id.commit).performClick();
		ChatTestSupport.waitFor(change::isFinishing);
		assertNull(ChatStandIn.passwordOf(phone));
		assertEquals("secret", ChatStandIn.passwordOf(newPhone));
		assertTrue(AppModels.getInstance().getUserService().getAppUserInfo().getPhoneNumber().endsWith(newPhone));
	}
}
