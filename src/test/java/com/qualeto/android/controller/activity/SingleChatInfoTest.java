package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.exp.impression.FriendImpressionActivity;
import com.qualeto.android.controller.exp.impression.FriendImpressionSingleChatInfoActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendImpressionChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The info screens of single chats, opened as the chat screen opens them: remark and block, kept on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatInfoTest extends StandInTest {

	/** A chat with the author of a new secret, as the signed-in user's side of it. */
	private MobileSecretChat secretChat() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "ask me"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		return (MobileSecretChat) started("secretId", sid);
	}

	/** The chat that a first message sent with the key (secretId, nid or pno) starts, as the signed-in user's side of it. */
	private MobileChat started(String key, String value) throws Exception {
		Map<String, Object> message = new HashMap<String, Object>();
		message.put(key, value);
		message.put("content", "hello");
		http.post("chat/message", message);
		return http.parse(http.get("chat/messages", Collections.<String, Object>singletonMap(key, value)).get("data"), MobileChat.class, "chat");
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

	/** The secret's text lies on its picture, laid out at a size that can be read (drawn natively: legacy text has one height at any size). */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void secretsTextShowsOnItsPictureAtAHeightThatCanBeRead() throws Exception {
		SecretSingleChatInfoActivity info = open(secretChat());
		TextView content = (TextView) info.findViewById(R.id.secret_content);
		assertEquals("ask me", content.getText().toString());
		assertTrue(String.valueOf(content.getHeight()), content.getHeight() >= 12);
		Rect picture = new Rect();
		Rect text = new Rect();
		info.findViewById(R.id.secret_image).getHitRect(picture);
		content.getHitRect(text);
		assertTrue(picture + " " + text, picture.contains(text));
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

	@Test
	public void secondRemarkEditIsTheOneHandedBack() throws Exception {
		MobileSecretChat chat = secretChat();
		SecretSingleChatInfoActivity info = open(chat);
		for (String remark : new String[] {"first", "second"}) {
			MobileSecretChat edited = new MobileSecretChat(chat.getChatId(), chat.getSecretId(), "ask me", null, false);
			edited.setRemark(remark);
			info.findViewById(R.id.remark).performClick();
			shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("chat", edited));
		}
		assertEquals("second", ((MobileSecretChat) shadowOf(info).getResultIntent().getSerializableExtra("chat")).getRemark());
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

	/** A chat of the given kind ("nid" or "pno") opened with a new user, as the signed-in user's side of it. */
	private String otherParty;

	private MobileChat chatWithNewUser(String key) throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		otherParty = users.getAppUserInfo().getPhoneNumber();
		String other = "nid".equals(key) ? http.post("nearby/user", Collections.<String, Object>singletonMap("discoverable", true))
				.get("data").get("loginUser").get("id").asText() : otherParty;
		StandIn.signIn();
		users.checkAuthentication(true);
		return started(key, other);
	}

	@Test
	public void nearbyInfoMakesTheUserDiscoverable() throws Exception {
		final MobileNearbyChat chat = (MobileNearbyChat) chatWithNewUser("nid");
		final NearbySingleChatInfoActivity info = Robolectric.buildActivity(NearbySingleChatInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NearbySingleChatInfoActivity.class).putExtra("chat", chat)).setup().get();
		checkBox(info.findViewById(R.id.accept_nearby)).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return shadowOf(info).getResultCode() == Activity.RESULT_OK;
			}
		});
		assertTrue(serverChat(chat.getChatId()).get("nearbyDiscoverable").asBoolean());
		StandIn.progressGone();
	}

	/** The row that an older info screen shows in the given words, tapped: the screen it opens. */
	private static String tapRow(Activity info, int words) {
		TextView row = SecretTestSupport.textView(info.getWindow().getDecorView(), info.getString(words));
		assertTrue(row.isShown());
		row.performClick();
		return shadowOf(info).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void nearbyInfoRowOpensTheNearbyScreens() throws Exception {
		NearbySingleChatInfoActivity info = Robolectric.buildActivity(NearbySingleChatInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NearbySingleChatInfoActivity.class).putExtra("chat", chatWithNewUser("nid"))).setup().get();
		assertEquals(NearbyInfoSettingActivity.class.getName(), tapRow(info, R.string.single_chat_info_item_from_nearby));
	}

	@Test
	public void friendImpressionInfoRowOpensFriendImpression() throws Exception {
		FriendImpressionSingleChatInfoActivity info = Robolectric.buildActivity(FriendImpressionSingleChatInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FriendImpressionSingleChatInfoActivity.class)
						.putExtra("chat", new MobileFriendImpressionChat("c3", false))).setup().get();
		assertEquals(FriendImpressionActivity.class.getName(), tapRow(info, R.string.single_chat_info_item_from_friend_impression));
	}

	@Test
	public void friendImpressionRecreatedStillOpensTheWriteQuestion() throws Exception {
		ActivityController<FriendImpressionActivity> screen = Robolectric.buildActivity(FriendImpressionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FriendImpressionActivity.class)).setup();
		screen.recreate();
		screen.get().findViewById(R.id.write_question).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.get().findViewById(R.id.question) != null);
	}

	@Test
	public void anonymousLetterReachesTheChosenReceiver() throws Exception {
		chatWithNewUser("pno");
		String receiver = otherParty;
		Intent letter = new Intent(RuntimeEnvironment.getApplication(), SendAnonymousLetterActivity.class);
		final SendAnonymousLetterActivity send = Robolectric.buildActivity(SendAnonymousLetterActivity.class, letter).setup().get();
		// the contact that the receivers' list hands back
		send.onActivityResult(0x1d, Activity.RESULT_OK, SendAnonymousLetterActivity.createResultIntent(new Contact("1", "Lin", receiver)));
		((EditText) send.findViewById(R.id.edit_box)).setText("I have long wanted to tell you");
		shadowOf(send).clickMenuItem(R.id.action_send_anonymous_letter);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return send.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		StandIn.progressGone();
		assertTrue(http.get("chat/messages", Collections.<String, Object>singletonMap("pno", receiver)).toString()
				.contains("I have long wanted to tell you"));
	}

	@Test
	public void chatStartedFromAGroupMemberIsTheGroupsSingleChat() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String cid = http.post("chat/group", Collections.<String, Object>singletonMap("name", "hikers")).get("data").get("chat").get("chatId").asText();
		Map<String, Object> message = new HashMap<String, Object>();
		message.put("chatId", cid);
		message.put("content", "anyone?");
		http.post("chat/message", message);
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("chat/group/join", Collections.<String, Object>singletonMap("cid", cid));
		// the member as the group's messages name them, which the group screen hands to the chat
		JsonNode data = http.get("chat/messages/v2", Collections.<String, Object>singletonMap("chatId", cid)).get("data");
		String member = data.get("messages").get(0).get("user").get("id").asText();
		Activity group = Robolectric.buildActivity(Activity.class).setup().get();
		SingleChatActivity.startFrom(group, new MobileGroupSingleChat(null, (MobileGroupChat) http.parse(data, MobileChat.class, "chat")), member);
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
		// the chat starts with its first message
		((EditText) chat.findViewById(R.id.edit_box)).setText("hi");
		chat.clickOnSend(null);
		StandIn.waitUntil(() -> http.get("chat/previews", Collections.<String, Object>emptyMap()).toString().contains("MobileGroupSingleChat"));
		StandIn.settle();

		shadowOf(chat).clickMenuItem(R.id.action_info);
		assertEquals(GroupSingleChatInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void groupMemberInfoOpensTheGroupAndNewFriendInfoOpensInvitations() throws Exception {
		MobileGroupChat group = new MobileGroupChat("g1");
		GroupSingleChatInfoActivity info = Robolectric.buildActivity(GroupSingleChatInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupSingleChatInfoActivity.class)
						.putExtra("chat", new MobileGroupSingleChat("c1", group))).setup().get();
		info.clickOnGroupChatIcon(null);
		Intent opened = shadowOf(info).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("g1", ((MobileGroupChat) opened.getSerializableExtra("chat")).getChatId());

		NewFriendSingleChatInfoActivity friend = Robolectric.buildActivity(NewFriendSingleChatInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NewFriendSingleChatInfoActivity.class)
						.putExtra("chat", new MobileFriendRegChat("c2", false))).setup().get();
		friend.clickOnAddFriend(null);
		assertEquals(InviteActivity.class.getName(), shadowOf(friend).getNextStartedActivity().getComponent().getClassName());
	}
}
