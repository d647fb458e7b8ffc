package com.qualeto.android.mimi.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/** The app started from its launcher while signed out; what its screen shows goes to target/start-screen.*. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** The account state is process-wide: a test before this one may have left a user signed in. */
	@Before
	public void signedOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void signedOutStartLeadsToGuidanceWhoseButtonsOpenSignInAndSignUp() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertNotNull("no launcher activity", launch);
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, launch).create().get();
		Intent guidanceIntent = shadowOf(navigation).getNextStartedActivity();
		assertEquals(AccountGuidanceActivity.class.getName(), guidanceIntent.getComponent().getClassName());

		AccountGuidanceActivity guidance = Robolectric.buildActivity(AccountGuidanceActivity.class, guidanceIntent).setup().visible().get();
		writeScreen(guidance.getWindow().getDecorView());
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

	private static void writeScreen(View root) throws Exception {
		try (PrintWriter out = new PrintWriter("target/start-screen.txt", "UTF-8")) {
			writeViews(root, "", out);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
	}

	private static void writeViews(View view, String indent, PrintWriter out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		out.println(indent + view.getClass().getSimpleName()
				+ (view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : ""));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeViews(((ViewGroup) view).getChildAt(i), indent + "  ", out);
			}
		}
	}
}
