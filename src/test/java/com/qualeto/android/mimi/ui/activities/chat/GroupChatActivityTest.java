package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupMember;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.push.MessageReceiver;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.stub.server.ChatStandIn;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A group chat shows a message another member sent, a tap on its like mark likes it, a call summons
 * the members; a user called accepts and joins; a member's avatar starts a single chat of the group;
 * the ban of a member without an avatar shows with the server's default one; the identity part marks
 * the identity picked, offers a member no owner identity and lets them pick the anonymous one; the
 * members read each message under the identity it was sent with; an anonymous row's avatar starts a
 * single chat of the group, and the owner's kick from it removes the member from that group only; the
 * others see the kick under that row's picture, and its notice and a join's show the member's picture
 * beside the words; each identity of a member chatted to from its row has a single chat of its own,
 * under that identity.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

	/** Waits for the work the test set off, so none of it outlives the test. */
	@After
	public void settle() throws Exception {
		SecretTestSupport.settle();
	}

	@Test
	public void showsAMessageAnotherMemberSent() throws Exception {
		openWithBobsMessage("13900000501", "rope at eight");
	}

	@Test
	public void likesAMessage() throws Exception {
		final String[] alice = openWithBobsMessage("13900000511", "summit at noon");
		row.findViewById(R.id.like_container).performClick();

		waitFor(() -> ChatStandIn.likers(alice[2], "summit at noon").contains(alice[0]));
	}

	@Test
	public void callsTheMembers() throws Exception {
		final String[] alice = openWithBobsMessage("13900000521", "anyone free?");
		activity.clickOnCallMember(null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.topic)).getText().append("climb tonight");
		ChatScreens.confirm();

		waitFor(() -> ChatStandIn.messages(alice[2]).contains("climb tonight")
				&& ChatStandIn.kinds(alice[2]).contains("summons"));
	}

	@Test
	public void calledUserAcceptsAndJoins() throws Exception {
		String phone = SecretTestSupport.phone();
		final String[] carol = ChatTestSupport.startAs(phone, "Carol");
		String[] alice = ChatStandIn.addUser(SecretTestSupport.phone(), "Alice");
		final String groupId = ChatStandIn.addChat("GROUP", "Climbers", alice[0]);
		String summons = ChatStandIn.addMessage(groupId, alice[0], "climb tonight");
		ChatTestSupport.login(phone, carol);

		// the server's push of the call
		String push = "{\"TRACK_ID\":\"t-sm\",\"TYPE\":\"SM\",\"MID\":\"" + summons + "\",\"DETAIL\":true}";
		Application app = RuntimeEnvironment.getApplication();
		new MessageReceiver().onReceive(app, new Intent(AppConstants.Actions.pushMsgRecvdAction)
				.putExtra(PushService.MESSAGE_EXTRA, push.getBytes(StandardCharsets.UTF_8)));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ActivityController<CallMemberPromptActivity> prompt = Robolectric.buildActivity(CallMemberPromptActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		assertTrue(ChatScreens.shows(prompt.get().getWindow().getDecorView(), "climb tonight"));

		// the answer goes when the prompt leaves the screen after a second on it
		Thread.sleep(1100);
		prompt.get().findViewById(R.id.accept).performClick();
		prompt.pause().stop();

		waitFor(() -> ChatStandIn.members(groupId).contains(carol[0]));
	}

	/** A call shown without its details, for a group the phone has not cached, opens that group when accepted. */
	@Test
	public void acceptedCallWithoutDetailsOpensItsGroup() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] carol = ChatTestSupport.startAs(phone, "Carol");
		ChatTestSupport.login(phone, carol);
		Application app = RuntimeEnvironment.getApplication();
		CallMemberPromptActivity.launch(app, "uncached-group", "m-1", null, null, false);
		CallMemberPromptActivity prompt = Robolectric.buildActivity(CallMemberPromptActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		prompt.findViewById(R.id.accept).performClick();

		Intent open = shadowOf(prompt).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("uncached-group", open.getStringExtra("chatId"));
	}

	@Test
	public void memberAvatarStartsTheGroupsSingleChat() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]);
		ChatStandIn.addMessage(groupId, bob[0], "who climbs?");
		ListView list = openGroup(phone, alice, groupId);
		waitFor(() -> ChatScreens.rowShowing(list, "who climbs?") != null);

		activity.clickOnAvatar(ChatScreens.find(ChatScreens.rowShowing(list, "who climbs?"), v -> v.getTag() instanceof ChatMessage));
		writesInTheGroupsSingleChat();
	}

	@Test
	public void anonymousRowStartsTheGroupsSingleChat() throws Exception {
		ownerPicksOnAnAnonymousRow(R.string.group_chat_action_chat);
		writesInTheGroupsSingleChat();
	}

	@Test
	public void eachIdentityOfAMemberHasAPrivateChatOfItsOwn() throws Exception {
		String[] phones = { SecretTestSupport.phone(), SecretTestSupport.phone() };
		String[] bob = ChatTestSupport.startAs(phones[0], "Bob");
		String[] alice = ChatStandIn.addUser(phones[1], "Alice");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]);
		send(phones[1], alice, groupId, R.id.anonymous_member_avatar, "running late");
		ChatStandIn.addMessage(groupId, alice[0], "on my way");
		ListView list = openGroup(phones[0], bob, groupId);
		waitFor(() -> ChatScreens.rowShowing(list, "running late") != null && ChatScreens.rowShowing(list, "on my way") != null);

		// Bob writes from Alice's anonymous row, she answers by name; then he writes from her named row
		activity.clickOnAvatar(ChatScreens.find(ChatScreens.rowShowing(list, "running late"), v -> v.getTag() instanceof ChatMessage));
		ChatScreens.clickItem(activity.getString(R.string.group_chat_action_chat));
		writesInTheGroupsSingleChat();
		SecretTestSupport.post("chat/message", alice[1], "chatId", groupSingleChats(alice[1]).get(0).get("chat").get("chatId").asText(),
				"content", "see you there", "senderRole", "NAMED_USER");
		activity.clickOnAvatar(ChatScreens.find(ChatScreens.rowShowing(list, "on my way"), v -> v.getTag() instanceof ChatMessage));
		ChatScreens.clickItem(activity.getString(R.string.group_chat_action_chat));
		writesInTheGroupsSingleChat();

		List<String> chats = new ArrayList<String>();
		for (JsonNode preview : groupSingleChats(bob[1])) {
			chats.add(preview.get("chat").get("converser").get("name").asText() + " " + preview.get("latestMessages").findValuesAsText("content"));
		}
		assertEquals(Arrays.asList("Anonymous [hi, see you there]", "Alice [hi]"), chats);
	}

	@Test
	public void ownerKicksFromAnAnonymousRowOutOfThatGroupOnly() throws Exception {
		String[] ids = ownerPicksOnAnAnonymousRow(R.string.group_chat_action_kick);
		waitFor(() -> !ChatStandIn.members(ids[1]).contains(ids[0]));
		assertTrue(ChatStandIn.members(ids[2]).contains(ids[0]));
	}

	@Test
	public void othersSeeTheKickOfAnAnonymousRowUnderItsPicture() throws Exception {
		String[] ids = ownerPicksOnAnAnonymousRow(R.string.group_chat_action_kick);
		waitFor(() -> !ChatStandIn.members(ids[1]).contains(ids[0]));
		// Alice's name has a picture of its own; Carol joins and opens the group
		String named = ChatStandIn.addImage(new byte[] { 1 });
		SecretTestSupport.post("weixin/binding", ids[3], "name", "Alice", "avatar", named);
		String phone = SecretTestSupport.phone();
		String[] carol = ChatStandIn.addUser(phone, "Carol");
		SecretTestSupport.post("chat/group/join", carol[1], "cid", ids[1]);
		ListView list = openGroup(phone, carol, ids[1]);
		ChatMsgGroupMember[] kick = new ChatMsgGroupMember[1];
		waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				ChatMsgGroupMember notice = item instanceof ChatMessage && ((ChatMessage) item).isGroupMember()
						? (ChatMsgGroupMember) ((ChatMessage) item).getChatMsgItem() : null;
				if (notice != null && notice.getStatus() == GroupMemberStatus.KICKED) {
					kick[0] = notice;
				}
			}
			return kick[0] != null && ChatScreens.rowShowing(list, "running late") != null;
		});

		// the notice shows the picture of the anonymous row that was kicked, not the name's
		ChatMessage text = (ChatMessage) ChatScreens.find(ChatScreens.rowShowing(list, "running late"), v -> v.getTag() instanceof ChatMessage).getTag();
		assertEquals(text.getUser().getAvatar(), kick[0].getMemberAvatar());
		assertNotEquals(named, kick[0].getMemberAvatar());

		// the kick's and Carol's join notice, as the list lays them out, show the loaded picture at the notices' avatar size beside the words
		int size = activity.getResources().getDimensionPixelSize(R.dimen.chat_system_message_item_avatar_size);
		for (String words : new String[] { "被群主踢出群聊", "新成员加入" }) {
			View[] notice = new View[1];
			waitFor(() -> (notice[0] = ChatScreens.find(list, v -> v.getParent() == list && ChatScreens.shows(v, words))) != null
					&& ((ImageView) notice[0].findViewById(R.id.image1)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
			shadowOf(Looper.getMainLooper()).idle();
			View picture = notice[0].findViewById(R.id.image1);
			assertTrue(picture.isShown() && ChatScreens.find(notice[0], v -> v.isShown() && ChatScreens.shows(v, words) && v instanceof TextView) != null);
			assertEquals(size + "x" + size, picture.getMeasuredWidth() + "x" + picture.getMeasuredHeight());
		}
	}

	@Test
	public void showsTheBanOfAMemberWithoutAnAvatar() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]);
		ChatStandIn.addBan(groupId, bob[0]);
		ListView list = openGroup(phone, alice, groupId);
		String banned = activity.getString(R.string.banned_by_reports, "");
		waitFor(() -> ChatScreens.rowShowing(list, banned) != null);

		// the member's avatar, once loaded, covers the default one in the text
		TextView tip = (TextView) ChatScreens.find(ChatScreens.rowShowing(list, banned),
				v -> v instanceof TextView && ((TextView) v).getText().toString().contains(banned));
		waitFor(() -> Arrays.stream(((Spanned) tip.getText()).getSpans(0, tip.length(), ImageSpan.class))
				.anyMatch(span -> span.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable));
	}

	@Test
	public void identityPartMarksTheIdentityPicked() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		SecretTestSupport.post("named/user", alice[1], "nickname", "Kite");
		// signed in afresh, so the profile with the named identity is Alice's
		AppModels.getInstance().getUserService().logout();
		openGroup(phone, alice, ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]));
		waitFor(() -> activity.currentUser != null);

		// the owner opens the identity part from the avatar beside the box and picks her name
		((View) activity.avatarView.getParent()).performClick();
		activity.findViewById(R.id.name_user_avatar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ImageView mark = (ImageView) activity.findViewById(R.id.name_user_avatar_selected);
		assertTrue(mark.isShown() && mark.getDrawable() != null && mark.getWidth() > 0 && mark.getHeight() > 0);
		assertFalse(activity.findViewById(R.id.owner_avatar_selected).isShown());
	}

	/** A change of the user's settings while the identity part is shown keeps the group's owner and member names on it. */
	@Test
	public void identityPartKeepsTheGroupsNamesWhenTheSettingsChange() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		openGroup(phone, alice, ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]));
		waitFor(() -> activity.currentUser != null);
		SecretTestSupport.settle();
		((View) activity.avatarView.getParent()).performClick();

		UserService users = AppModels.getInstance().getUserService();
		users.getUserSettings().setNearbyEnabled(!users.getUserSettings().isNearbyEnabled());
		users.saveUserSettings();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.anonymous_group_owner), ((TextView) activity.findViewById(R.id.owner_name)).getText().toString());
		assertEquals(activity.getString(R.string.anonymous_group_member), ((TextView) activity.findViewById(R.id.anonymous_member_name)).getText().toString());
	}

	@Test
	public void memberIsOfferedNoOwnerIdentity() throws Exception {
		openAsMember();
		((View) activity.avatarView.getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.name_user_avatar).isShown());
		assertFalse(activity.findViewById(R.id.owner_avatar).isShown());
	}

	@Test
	public void memberPicksTheAnonymousIdentity() throws Exception {
		openAsMember();
		((View) activity.avatarView.getParent()).performClick();
		activity.findViewById(R.id.anonymous_member_avatar).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.anonymous_member_avatar_selected).isShown());
	}

	@Test
	public void membersReadEachMessageUnderTheIdentityItWasSentWith() throws Exception {
		String[] phones = { SecretTestSupport.phone(), SecretTestSupport.phone(), SecretTestSupport.phone() };
		String[] bob = ChatTestSupport.startAs(phones[0], "Bob");
		String[] alice = ChatStandIn.addUser(phones[1], "Alice");
		String[] carol = ChatStandIn.addUser(phones[2], "Carol");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0], carol[0]);
		send(phones[0], bob, groupId, R.id.owner_avatar, "rope at eight");
		send(phones[1], alice, groupId, R.id.anonymous_member_avatar, "running late");
		ListView list = openGroup(phones[2], carol, groupId);
		waitFor(() -> ChatScreens.rowShowing(list, "running late") != null && ChatScreens.rowShowing(list, "rope at eight") != null);

		View anonymous = ChatScreens.rowShowing(list, "running late");
		assertTrue(ChatScreens.shows(anonymous, "Anonymous") && !ChatScreens.shows(anonymous, "Alice"));
		assertTrue(ChatScreens.shows(ChatScreens.rowShowing(list, "rope at eight"), "Bob"));
	}

	private View row;
	private GroupChatActivity activity;

	/** Alice, in two of Bob's groups, writes in the second as its anonymous member; Bob opens it and picks the action on her
	 * row's avatar. Returns {Alice's id, that group, the other group, Alice's cookie}. */
	private String[] ownerPicksOnAnAnonymousRow(int action) throws Exception {
		String[] phones = { SecretTestSupport.phone(), SecretTestSupport.phone() };
		String[] bob = ChatTestSupport.startAs(phones[0], "Bob");
		String[] alice = ChatStandIn.addUser(phones[1], "Alice");
		String other = ChatStandIn.addChat("GROUP", "Hikers", bob[0], alice[0]);
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]);
		send(phones[1], alice, groupId, R.id.anonymous_member_avatar, "running late");
		ListView list = openGroup(phones[0], bob, groupId);
		waitFor(() -> ChatScreens.rowShowing(list, "running late") != null);
		activity.clickOnAvatar(ChatScreens.find(ChatScreens.rowShowing(list, "running late"), v -> v.getTag() instanceof ChatMessage));
		ChatScreens.clickItem(activity.getString(action));
		return new String[] { alice[0], groupId, other, alice[1] };
	}

	/** Writes in the single chat that the avatar started (it starts with its first message); its info is a group single chat's. */
	private void writesInTheGroupsSingleChat() throws Exception {
		SingleChatActivity chat = Robolectric.buildActivity(SingleChatActivity.class, shadowOf(activity).getNextStartedActivity())
				.setup().get();
		// what an earlier step started (the feed, when a lone screen closed on signing out) is not the info's
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		chat.editBox.getText().append("hi");
		chat.findViewById(R.id.send).performClick();
		waitFor(() -> {
			shadowOf(chat).clickMenuItem(R.id.action_info);
			return shadowOf(chat).peekNextStartedActivity() != null;
		});
		assertEquals(GroupSingleChatInfoActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
	}

	/** The previews of the user's private chats in groups, as the chat tab loads them. */
	private static List<JsonNode> groupSingleChats(String cookie) throws Exception {
		List<JsonNode> chats = new ArrayList<JsonNode>();
		for (JsonNode preview : SecretTestSupport.get("chat/previews", cookie).get("data").get("previews")) {
			if (".MobileGroupSingleChat".equals(preview.path("chat").path("@c").asText())) {
				chats.add(preview);
			}
		}
		return chats;
	}

	/** Signs the user in, opens the group's chat, sends the text under the identity picked, signs out once the stand-in has it. */
	private void send(String phone, String[] user, String groupId, int identity, String text) throws Exception {
		openGroup(phone, user, groupId);
		waitFor(() -> activity.currentUser != null);
		SecretTestSupport.settle();
		((View) activity.avatarView.getParent()).performClick();
		activity.findViewById(identity).performClick();
		activity.editBox.getText().append(text);
		activity.findViewById(R.id.send).performClick();
		waitFor(() -> ChatStandIn.messages(groupId).contains(text));
		SecretTestSupport.settle();
		AppModels.getInstance().getUserService().logout();
	}

	/** Signs Alice in as a member of Bob's group and opens its chat, with its detail loaded. */
	private void openAsMember() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		openGroup(phone, alice, ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]));
		waitFor(() -> activity.currentUser != null);
		SecretTestSupport.settle();
	}

	/** Signs the user in and opens the group's chat; returns its message list. */
	private ListView openGroup(String phone, String[] user, String groupId) {
		ChatTestSupport.login(phone, user);
		activity = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).setup().get();
		return (ListView) activity.findViewById(R.id.list_view);
	}

	/** Opens a group chat as Alice with Bob's message in it; waits for its row; returns {id, cookie, chatId}. */
	private String[] openWithBobsMessage(String phone, final String text) throws Exception {
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(phone + "2", "Bob");
		String chatId = ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]);
		ChatStandIn.addMessage(chatId, bob[0], text);
		final ListView list = openGroup(phone, alice, chatId);
		waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				row = list.getAdapter().getView(i, null, list);
				if (shows(row, text)) {
					return true;
				}
			}
			return false;
		});
		return new String[] { alice[0], alice[1], chatId };
	}

	private static boolean shows(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
