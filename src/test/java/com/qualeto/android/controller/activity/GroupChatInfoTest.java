package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import roboguice.RoboGuice;

/** A group chat's info screens, opened as the chat screens open them: joining, leaving, setting a password. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoTest {

	private HttpHelper http;
	private UserService users;

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void freshManagers() throws Exception {
		StandIn.freshManagers();
		http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
		users = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class);
	}

	/** A group made by a new user, with the given password (or none); the signed-in user is then another new user. */
	private String group(String password, boolean join) throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("name", "hikers");
		params.put("description", "we walk");
		if (password != null) {
			params.put("password", password);
		}
		String cid = http.post("chat/group", params).get("data").get("chat").get("chatId").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		if (join) {
			http.post("chat/group/join", Collections.<String, Object>singletonMap("cid", cid));
		}
		return cid;
	}

	private JsonNode serverChat(String cid) throws Exception {
		return http.get("chat", Collections.<String, Object>singletonMap("cid", cid)).get("data").get("chat");
	}

	private static GroupChatInfoGuestActivity guest(String cid) throws Exception {
		final GroupChatInfoGuestActivity guest = Robolectric.buildActivity(GroupChatInfoGuestActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoGuestActivity.class).putExtra("chatId", cid)).setup().get();
		final TextView join = (TextView) guest.findViewById(R.id.join);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return guest.getString(R.string.join_group_chat).equals(join.getText().toString());
			}
		});
		return guest;
	}

	@Test
	public void guestJoinsAndTheChatOpens() throws Exception {
		String cid = group(null, false);
		final GroupChatInfoGuestActivity guest = guest(cid);
		guest.clickOnJoin(null);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return guest.isFinishing();
			}
		});
		assertEquals(GroupChatActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		assertEquals("JOINED", serverChat(cid).get("status").asText());
	}

	@Test
	public void wrongPasswordIsRefusedWithTheServersWords() throws Exception {
		String cid = group("1234", false);
		final GroupChatInfoGuestActivity guest = guest(cid);
		guest.clickOnJoin(null);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestDialog() != null;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.passcode)).setText("9999");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "wrong password".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(guest.isFinishing());
		assertEquals("NOTJOINED", serverChat(cid).get("status").asText());
	}

	@Test
	public void memberLeavesTheGroup() throws Exception {
		String cid = group(null, true);
		final GroupChatInfoMemberActivity member = Robolectric.buildActivity(GroupChatInfoMemberActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoMemberActivity.class).putExtra("chatId", cid)).setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((TextView) member.findViewById(R.id.button)).getText().length() > 0;
			}
		});
		member.clickOnLogout(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return member.isFinishing();
			}
		});
		assertEquals("QUITED", serverChat(cid).get("status").asText());
	}
}
