package com.qualeto.android.mimi.ui.activities.sysnotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.NotificationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.stub.server.ChatStandIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notifications of a signed-in user: on their secrets, and the system's (listed, sent to the user, read in detail, cleared). */
@RunWith(RobolectricTestRunner.class)
public class SysNotificationActivityTest {

	@After
	public void signOut() throws Exception {
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	@Test
	public void notificationsAreListedReadInDetailAndCleared() throws Exception {
		SignIn.as("13900000051");
		SysNotificationActivity notifications = Robolectric.buildActivity(SysNotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SysNotificationActivity.class)).setup().get();
		ListView list = (ListView) notifications.findViewById(R.id.notification_list);
		assertTrue("nothing listed", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		list.measure(0, 0);
		list.layout(0, 0, 320, 480);
		assertEquals("Welcome", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		shadowOf(list).performItemClick(0);
		SysNotificationDetailActivity detail = Robolectric.buildActivity(SysNotificationDetailActivity.class,
				shadowOf(notifications).getNextStartedActivityForResult().intent).setup().get();
		WebView page = (WebView) detail.findViewById(R.id.web_view);
		assertTrue("no detail", waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null));
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to Mimi."));

		shadowOf(notifications).clickMenuItem(R.id.action_clear);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("not cleared", waitFor(() -> list.getAdapter().getCount() == 0));
	}

	@Test
	public void notificationSentToTheUserIsListed() throws Exception {
		String phone = SecretTestSupport.phone();
		SignIn.as(phone);
		SecretTestSupport.post("admin/sys-notification", "", "title", "Maintenance", "content", "Tonight at ten.", "phone", phone);
		SysNotificationActivity notifications = Robolectric.buildActivity(SysNotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SysNotificationActivity.class)).setup().get();
		ListView list = (ListView) notifications.findViewById(R.id.notification_list);
		assertTrue("not listed", waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
				&& SecretTestSupport.textView(list.getAdapter().getView(0, null, list), "Maintenance") != null));
	}

	@Test
	public void commentOnMySecretIsListedAndOpensTheSecret() throws Exception {
		String[] other = ChatStandIn.addUser(SecretTestSupport.phone(), "Other");
		SignIn.as(SecretTestSupport.phone());
		String sid = SecretTestSupport.secret(AppModels.getInstance().getUserService().getAppUserInfo().getCookie(), "My own secret");
		SecretTestSupport.post("comment/create", other[1], "sid", sid, "content", "nice one");

		Activity feed = Robolectric.buildActivity(Activity.class).setup().get();
		NotificationActivity.start(feed, true);
		NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class,
				shadowOf(feed).getNextStartedActivity()).setup().get();
		ListView list = (ListView) notifications.findViewById(R.id.list);
		assertTrue("nothing listed", waitFor(() -> {
			list.measure(0, 0);
			list.layout(0, 0, 480, 1600);
			return SecretTestSupport.textView(list, "My own secret") != null;
		}));
		View row = SecretTestSupport.textView(list, "My own secret");
		while (row.getTag(R.id.item_tag) == null) {
			row = (View) row.getParent();
		}
		row.performClick();
		Intent opened = shadowOf(notifications).getNextStartedActivity();
		assertEquals("com.qualeto.android.mimi.ui.activities.secret.SecretActivity", opened.getComponent().getClassName());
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
