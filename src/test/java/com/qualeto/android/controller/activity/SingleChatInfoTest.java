package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** The info screen of a chat about a secret, opened as the chat screen opens it: remark and block, kept on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatInfoTest {

	private HttpHelper http;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void freshManagers() throws Exception {
		StandIn.freshManagers();
		http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
	}

	/** A chat with the author of a new secret, as the signed-in user's side of it. */
	private MobileSecretChat secretChat() throws Exception {
		UserService users = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class);
		StandIn.signIn();
		users.checkAuthentication(true);
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "ask me"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		JsonNode data = http.get("chat/messages", Collections.<String, Object>singletonMap("secretId", sid)).get("data");
		return (MobileSecretChat) http.parse(data, MobileChat.class, "chat");
	}

	private JsonNode serverChat(String cid) throws Exception {
		return http.get("chat", Collections.<String, Object>singletonMap("cid", cid)).get("data").get("chat");
	}

	private static SecretSingleChatInfoActivity open(MobileSecretChat chat) {
		return Robolectric.buildActivity(SecretSingleChatInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SecretSingleChatInfoActivity.class).putExtra("chat", chat)).setup().get();
	}

	private static CheckBox checkBox(View item) {
		ViewGroup group = (ViewGroup) item;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			View found = child instanceof CheckBox ? child : child instanceof ViewGroup ? checkBox(child) : null;
			if (found != null) {
				return (CheckBox) found;
			}
		}
		return null;
	}

	@Test
	public void blockingTheConverserIsKeptAndHandedBack() throws Exception {
		final MobileSecretChat chat = secretChat();
		final SecretSingleChatInfoActivity info = open(chat);
		checkBox(info.findViewById(R.id.block_other)).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return shadowOf(info).getResultCode() == Activity.RESULT_OK;
			}
		});
		assertTrue(serverChat(chat.getChatId()).get("blockedByLoginUser").asBoolean());
		assertTrue(((MobileSecretChat) shadowOf(info).getResultIntent().getSerializableExtra("chat")).isBlockedByLoginUser());
	}

	@Test
	public void refusedBlockUnticksTheBoxAgain() throws Exception {
		MobileSecretChat chat = secretChat();
		final SecretSingleChatInfoActivity info = open(new MobileSecretChat("no-such-chat", chat.getSecretId(), "ask me", null, false));
		final CheckBox box = checkBox(info.findViewById(R.id.block_other));
		box.performClick();
		assertTrue(box.isChecked());
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !box.isChecked();
			}
		});
		assertFalse(info.isFinishing());
	}

	@Test
	public void remarkEditedOnItsScreenIsSavedAndShown() throws Exception {
		final MobileSecretChat chat = secretChat();
		SecretSingleChatInfoActivity info = open(chat);
		info.findViewById(R.id.remark).performClick();
		Intent edit = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(ChatInfoTextEditActivity.class.getName(), edit.getComponent().getClassName());

		final ChatInfoTextEditActivity editor = Robolectric.buildActivity(ChatInfoTextEditActivity.class, edit).setup().get();
		findEdit(editor.findViewById(android.R.id.content)).setText("  the poet ");
		shadowOf(editor).clickMenuItem(R.id.action_save);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		assertEquals("the poet", serverChat(chat.getChatId()).get("remark").asText());

		shadowOf(info).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		assertEquals("the poet", ((ChatInfoItemSummaryView) info.findViewById(R.id.remark)).getSummaryText());
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
	}

	private static EditText findEdit(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = findEdit(((ViewGroup) v).getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
