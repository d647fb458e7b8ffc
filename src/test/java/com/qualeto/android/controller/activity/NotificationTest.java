package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.qualeto.android.controller.adapter.NotificationAdapter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import roboguice.RoboGuice;

/** The notifications screens: comments on the user's secrets, and the system's notifications, from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void freshManagers() throws Exception {
		StandIn.freshManagers();
	}

	@Test
	public void commentOnMySecretIsListed() throws Exception {
		HttpHelper http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
		UserService users = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class);
		StandIn.signIn();
		users.checkAuthentication(true);
		UserService.AppUserInfo author = users.getAppUserInfo();
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "my secret"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> comment = new HashMap<String, Object>();
		comment.put("sid", sid);
		comment.put("content", "nice one");
		http.post("comment/create", comment);
		users.persistentUserInfo(author);
		users.checkAuthentication(false);

		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NotificationActivity.class).putExtra("refresh", true)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		final NotificationAdapter adapter = (NotificationAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.getNotifications() != null && !adapter.getNotifications().isEmpty();
			}
		});
		assertEquals(sid, adapter.getNotifications().get(0).getSecret().getId());
	}

	@Test
	public void systemNotificationIsReadInDetailThenCleared() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		final SysNotificationActivity activity = Robolectric.buildActivity(SysNotificationActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SysNotificationActivity.class)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.notification_list);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 0;
			}
		});
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		final SysNotificationDetailActivity detail = Robolectric.buildActivity(SysNotificationDetailActivity.class,
				opened.intent).setup().get();
		final WebView page = (WebView) detail.findViewById(R.id.web_view);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(detail).getResultIntent() != null;
			}
		});
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Welcome to Mimi."));
		assertEquals(opened.intent.getStringExtra(SysNotificationDetailActivity.EXTRA_SYS_NOTIFICATION_ID),
				shadowOf(detail).getResultIntent().getStringExtra(SysNotificationDetailActivity.EXTRA_SYS_NOTIFICATION_ID));

		shadowOf(activity).clickMenuItem(R.id.action_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		StandIn.settle();
	}
}
