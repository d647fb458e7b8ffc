package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.ui.activities.chat.ChatScreens;
import com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.model.domain.InviteMenuItem;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.stub.server.ChatStandIn;

import java.io.File;
import java.io.FileOutputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A group chat's info screens, opened as the chat screens open them: joining, leaving, setting a password. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoTest extends StandInTest {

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
		// the join button shows its words from the start; the group's name shows once the group has loaded
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SecretTestSupport.textShown(guest.getWindow().getDecorView(), "hikers");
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
				return ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
						&& ShadowAlertDialog.getLatestDialog().findViewById(R.id.passcode) != null;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.passcode)).setText("9999");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.getLatestToast() != null
						&& "wrong password".equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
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
		// the leave button shows its words from the start; the group's name shows once the group has loaded
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return SecretTestSupport.textShown(member.getWindow().getDecorView(), "hikers");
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

	private MobileGroupChat groupChat(String cid) throws Exception {
		return http.parse(http.get("chat", Collections.<String, Object>singletonMap("cid", cid)).get("data"), MobileGroupChat.class, "chat");
	}

	@Test
	public void ownerCreatesAGroupStepByStepAndEntersIt() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		final CreateGroupChatActivity create = Robolectric.buildActivity(CreateGroupChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateGroupChatActivity.class).putExtra(CreateGroupChatActivity.EXTRA_QUOTA, 3))
				.setup().get();
		((EditText) create.findViewById(R.id.name_et)).setText("climbers");
		((EditText) create.findViewById(R.id.desc_et)).setText("we climb");
		File icon = File.createTempFile("icon", ".png");
		FileOutputStream out = new FileOutputStream(icon);
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// the cropped photo that the icon's picker hands back
		create.onActivityResult(4, Activity.RESULT_OK, new Intent().putExtra("path", icon.getPath()));

		shadowOf(create).clickMenuItem(R.id.next_step);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return create.findViewById(R.id.name_et) == null;
			}
		});
		shadowOf(create).clickMenuItem(R.id.next_step);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return create.getMobileGroupChat() != null;
			}
		});
		assertEquals("climbers", groupChat(create.getMobileGroupChat().getChatId()).getName());
		assertTrue(http.get("chat/group/my", Collections.<String, Object>emptyMap()).toString().contains("climbers"));
		shadowOf(create).clickMenuItem(R.id.next_step);
		assertEquals(GroupChatActivity.class.getName(), shadowOf(create).getNextStartedActivity().getComponent().getClassName());
		assertTrue(create.isFinishing());
	}

	@Test
	public void ownerSetsAPasswordThroughThePermissionScreens() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		final String cid = http.post("chat/group", Collections.<String, Object>singletonMap("name", "readers"))
				.get("data").get("chat").get("chatId").asText();
		final SetGroupChatPermissionActivity permission = Robolectric.buildActivity(SetGroupChatPermissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SetGroupChatPermissionActivity.class).putExtra("chat", groupChat(cid)))
				.setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return permission.getSupportFragmentManager().findFragmentById(R.id.container) != null;
			}
		});
		permission.findViewById(R.id.item_password).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(permission).peekNextStartedActivityForResult() != null;
			}
		});
		org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(permission).getNextStartedActivityForResult();
		CreateGroupChatForPermissionActivity passwordScreen = Robolectric.buildActivity(CreateGroupChatForPermissionActivity.class, asked.intent)
				.setup().get();
		((EditText) passwordScreen.findViewById(R.id.password_et)).setText("4321");
		((EditText) passwordScreen.findViewById(R.id.password_prompt_et)).setText("year");
		shadowOf(passwordScreen).clickMenuItem(R.id.action_save);
		assertTrue(passwordScreen.isFinishing());
		shadowOf(permission).receiveResult(asked.intent, shadowOf(passwordScreen).getResultCode(), shadowOf(passwordScreen).getResultIntent());
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(permission).getResultCode() == Activity.RESULT_OK;
			}
		});
		assertEquals("4321", serverChat(cid).get("password").asText());
		assertEquals("year", serverChat(cid).get("passwordHint").asText());
	}

	/** Recreated (say, turned) while open, the password screen still returns the password typed. */
	@Test
	public void passwordScreenReturnsThePasswordAfterARotation() throws Exception {
		CreateGroupChatForPermissionActivity passwordScreen = Robolectric.buildActivity(CreateGroupChatForPermissionActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CreateGroupChatForPermissionActivity.class)
						.putExtra("extraPermissionType", CreateGroupChatForPermissionActivity.PermissionType.PASSWORD))
				.setup().recreate().get();
		((EditText) passwordScreen.findViewById(R.id.password_et)).setText("4321");
		shadowOf(passwordScreen).clickMenuItem(R.id.action_save);
		assertEquals("4321", shadowOf(passwordScreen).getResultIntent().getStringExtra("extra_password"));
	}

	@Test
	public void memberInvitesIntoAChatAndSendsTheGroupThere() throws Exception {
		String cid = group(null, true);
		GroupChatInfoInviteActivity invite = Robolectric.buildActivity(GroupChatInfoInviteActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoInviteActivity.class).putExtra("groupChat", groupChat(cid)))
				.setup().get();
		ViewGroup list = (ViewGroup) invite.findViewById(R.id.invite_list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).getTag() == InviteMenuItem.CHAT) {
				list.getChildAt(i).performClick();
			}
		}
		Intent share = shadowOf(invite).getNextStartedActivity();
		assertEquals(ShareToChatActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(cid, ((ShareInsideController.ShareInsideGroupChatItem) share.getSerializableExtra("chatShareItem")).getGroupChatId());
	}

	@Test
	public void memberSendsATextToTheGroup() throws Exception {
		final String cid = group(null, true);
		org.robolectric.android.controller.ActivityController<GroupChatActivity> screen = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), groupChat(cid))).setup();
		send(screen.get(), cid, "who walks on sunday?");
		screen.pause().stop().destroy();
	}

	/** A member likes another member's message as the older group chat's like item does; the server counts the like. */
	@Test
	public void memberLikesAnotherMembersMessage() throws Exception {
		String cid = group(null, true);
		String me = ChatStandIn.userId(users.getAppUserInfo().getPhoneNumber());
		String owner = ChatStandIn.members(cid).get(ChatStandIn.members(cid).get(0).equals(me) ? 1 : 0);
		String mid = ChatStandIn.addMessage(cid, owner, "lunch at one");
		org.robolectric.android.controller.ActivityController<GroupChatActivity> screen = openFromChatList(cid);
		com.qualeto.android.model.domain.ChatMessage[] message = new com.qualeto.android.model.domain.ChatMessage[1];
		StandIn.waitUntil(() -> {
			for (com.qualeto.android.model.domain.ChatMessage m : ChatMessageCenter.getInstance().getChatMessagesByChatId(cid)) {
				message[0] = mid.equals(m.getMsgId()) ? m : message[0];
			}
			return message[0] != null;
		});
		ManagerCenter.getInstance().getChatManager().likeMessage(message[0]);
		StandIn.waitUntil(() -> ChatStandIn.likers(cid, "lunch at one").contains(me));
		assertEquals(1, message[0].getLikedCount());
		screen.pause().stop().destroy();
	}

	/** The older group chat's notice of a member who joined shows its words beside the member's picture. */
	@Test
	public void joinedNoticeShowsItsWords() throws Exception {
		GroupChatActivity chat = openFromChatList(group(null, true)).get();
		TextView notice = SecretTestSupport.shownIn((ListView) chat.findViewById(R.id.list_view), chat.getString(R.string.group_member_joined));
		assertEquals(R.id.content, notice.getId());
		assertTrue(notice.isShown());
	}

	/** A member's identity part, opened from the avatar beside the box, offers the member's own identity only, not the owner's. */
	@Test
	public void membersIdentityPartOffersNoOwnerIdentity() throws Exception {
		String cid = group(null, true);
		final GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), groupChat(cid))).setup().get();
		// the part opens once the chat has loaded the user
		StandIn.waitUntil(() -> {
			((View) chat.findViewById(R.id.avatar).getParent()).performClick();
			return chat.findViewById(R.id.dest_avatar) != null;
		});
		assertTrue(chat.findViewById(R.id.dest_avatar).isShown());
		assertNull(chat.findViewById(R.id.source_avatar));
		StandIn.waitUntil(() -> ((ImageView) chat.findViewById(R.id.dest_avatar)).getDrawable() != null);
	}

	/** A member's morph counts the quota down and gives them a new identity, which the others see on their next text. */
	@Test
	public void memberMorphsIntoANewIdentity() throws Exception {
		String cid = group(null, true);
		GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), groupChat(cid))).setup().get();
		JsonNode before = send(chat, cid, "who walks?");
		// the pan, opened from the avatar beside the box once the chat has reloaded after the text
		StandIn.settle();
		chat.clickOnMorphPan(null);
		TextView count = (TextView) chat.findViewById(R.id.morph_countdown_text);
		((View) count.getParent()).findViewById(R.id.morph).performClick();
		StandIn.waitUntil(() -> chat.getString(R.string.morph_count, 4).equals(count.getText().toString()));
		JsonNode after = send(chat, cid, "me!");
		assertNotEquals(before.get("id"), after.get("id"));
		assertNotEquals(before.get("avatar"), after.get("avatar"));
		// another member's first morph is not pictured as this one's
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("chat/group/join", Collections.<String, Object>singletonMap("cid", cid));
		JsonNode other = http.post("chat/group/transfiguration", Collections.<String, Object>singletonMap("cid", cid)).get("data").get("user");
		assertFalse(java.util.Arrays.equals(new java.net.URL(after.get("avatar").asText()).openStream().readAllBytes(),
				new java.net.URL(other.get("avatar").asText()).openStream().readAllBytes()));
	}

	/** Opens the group's chat from the chat list, which holds the group's session. */
	private org.robolectric.android.controller.ActivityController<GroupChatActivity> openFromChatList(String cid) throws Exception {
		ChatManager chats = ManagerCenter.getInstance().getChatManager();
		chats.loadChatPreviews();
		StandIn.waitUntil(() -> chats.getChatSessionByChatId(cid) != null);
		return Robolectric.buildActivity(GroupChatActivity.class, GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), groupChat(cid))).setup();
	}

	/** Sends the text from the older group chat; returns the user it shows under, as the stand-in gives it to every member. */
	private JsonNode send(GroupChatActivity chat, String cid, String text) throws Exception {
		((EditText) chat.findViewById(R.id.edit_box)).setText(text);
		chat.clickOnSend(null);
		JsonNode[] user = new JsonNode[1];
		StandIn.waitUntil(() -> {
			for (JsonNode m : http.get("chat/new-messages", Collections.<String, Object>singletonMap("chatId", cid)).get("data").get("messages")) {
				user[0] = text.equals(m.path("content").asText().trim()) ? m.get("user") : user[0];
			}
			return user[0] != null;
		});
		return user[0];
	}

	/** Scrolled to the top, the group chat shows the messages older than the page it opened with. */
	@Test
	public void groupChatScrolledToTheTopShowsOlderMessages() throws Exception {
		String cid = group(null, true);
		String me = ChatStandIn.userId(users.getAppUserInfo().getPhoneNumber());
		for (int i = 1; i <= 40; i++) {
			ChatStandIn.addMessage(cid, me, "note " + i + ".");
		}
		org.robolectric.android.controller.ActivityController<GroupChatActivity> screen = openFromChatList(cid);
		ListView list = (ListView) screen.get().findViewById(R.id.list_view);
		StandIn.waitUntil(() -> ChatScreens.rowShowing(list, "note 40.") != null);
		assertTrue(ChatScreens.rowShowing(list, "note 1.") == null);
		list.setSelection(0);
		// the list at its top, its scroll ends there
		StandIn.waitUntil(() -> list.getFirstVisiblePosition() == 0);
		screen.get().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		ChatTestSupport.waitFor(() -> ChatScreens.rowShowing(list, "note 1.") != null);
		screen.pause().stop().destroy();
	}

	@Test
	public void calledUserWhoAcceptsJoinsAndEntersTheGroup() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		final String cid = http.post("chat/group", Collections.<String, Object>singletonMap("name", "singers")).get("data").get("chat").get("chatId").asText();
		Map<String, Object> summons = new HashMap<String, Object>();
		summons.put("chatId", cid);
		summons.put("content", "practice tonight");
		String mid = http.post("chat/summons", summons).get("data").get("message").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);

		CallMemberPromptActivity.startFrom(RuntimeEnvironment.getApplication(), groupChat(cid), mid, "the owner calls everyone", "practice tonight");
		org.robolectric.android.controller.ActivityController<CallMemberPromptActivity> prompt = Robolectric.buildActivity(
				CallMemberPromptActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		assertEquals("practice tonight", ((TextView) prompt.get().findViewById(R.id.content)).getText().toString());
		Thread.sleep(1100); // the screen answers only once it has been shown for a second
		prompt.get().clickOnAccept(null);
		prompt.pause().stop();
		assertEquals(GroupChatActivity.class.getName(), shadowOf(prompt.get()).getNextStartedActivity().getComponent().getClassName());
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return "JOINED".equals(serverChat(cid).get("status").asText());
			}
		});
	}
}
