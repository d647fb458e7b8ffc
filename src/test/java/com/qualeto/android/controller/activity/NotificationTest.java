package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

import roboguice.RoboGuice;

/** The notifications screen lists the comment notification that the server stand-in holds for a secret's author. */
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
}
