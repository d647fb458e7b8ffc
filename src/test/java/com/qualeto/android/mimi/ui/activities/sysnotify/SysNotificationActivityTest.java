package com.qualeto.android.mimi.ui.activities.sysnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.SignIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The system notifications of a signed-in user: loaded from the server, then cleared. */
@RunWith(RobolectricTestRunner.class)
public class SysNotificationActivityTest {

	@After
	public void signOut() {
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void notificationsAreListedAndCleared() throws Exception {
		SignIn.as("13900000051");
		SysNotificationActivity notifications = Robolectric.buildActivity(SysNotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SysNotificationActivity.class)).setup().get();
		ListView list = (ListView) notifications.findViewById(R.id.notification_list);
		assertTrue("nothing listed", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		list.measure(0, 0);
		list.layout(0, 0, 320, 480);
		assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		shadowOf(notifications).clickMenuItem(R.id.action_clear);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("not cleared", waitFor(() -> list.getAdapter().getCount() == 0));
	}

	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}
}
