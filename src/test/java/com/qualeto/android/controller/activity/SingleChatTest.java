package com.qualeto.android.controller.activity;

import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;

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

/** A chat with a secret's author, opened as a secret card opens it, sends a text to the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void freshManagers() throws Exception {
		StandIn.freshManagers();
	}

	@Test
	public void textSentToASecretsAuthorReachesTheServer() throws Exception {
		final HttpHelper http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
		UserService users = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class);
		StandIn.signIn();
		users.checkAuthentication(true);
		final String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "a secret to ask about"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);

		MobileSecretChat chat = new MobileSecretChat(null, sid, "a secret to ask about", null, null, false);
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
				SingleChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, false, true, false)).setup().get();
		((EditText) activity.findViewById(R.id.edit_box)).setText("who wrote this?");
		activity.clickOnSend(null);

		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("secretId", sid);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return http.get("chat/messages", params).toString().contains("who wrote this?");
			}
		});
	}
}
