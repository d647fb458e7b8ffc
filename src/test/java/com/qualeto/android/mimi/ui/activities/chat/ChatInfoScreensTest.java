package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.ui.activities.lab.AnonymousLetterSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.lab.FriendImpressionSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.activities.setting.PushNotificationActivity;
import com.qualeto.android.mimi.ui.widgets.SectionCheckBoxItemView;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.models.entities.share.InviteMenuItem;
import com.qualeto.android.mimi.push.MessageReceiver;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.util.AppConstants;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.stub.server.ChatStandIn;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXApiStandIn;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The info screens of a chat: a single chat's remark and block, those of each single chat type, leaving a group, inviting to it. */
@RunWith(RobolectricTestRunner.class)
public class ChatInfoScreensTest {

	/** Waits for the work the test set off, so none of it outlives the test. */
	@After
	public void settle() throws Exception {
		SecretTestSupport.settle();
	}

	@Test
	public void singleChatInfoSavesTheRemarkAndBlocksTheOther() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		final String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, alice[0], bob[0]);
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);

		// as ChatInfoLauncher opens it for an anonymous letter
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnonymousLetterSingleChatInfoActivity.class)
				.putExtra("chatId", chatId);
		AnonymousLetterSingleChatInfoActivity info = Robolectric.buildActivity(AnonymousLetterSingleChatInfoActivity.class,
				intent).setup().get();

		// the remark is edited on a screen of its own and saved from its menu
		info.findViewById(R.id.remark).performClick();
		ShadowActivity screen = shadowOf(info);
		final ChatInfoTextEditActivity edit = Robolectric.buildActivity(ChatInfoTextEditActivity.class,
				screen.getNextStartedActivity()).setup().get();
		((EditText) ChatScreens.find(edit.getWindow().getDecorView(), v -> v instanceof EditText)).getText().append("old friend");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor(() -> ChatStandIn.chatStateFor(chatId, alice[0]).contains("remark=old friend") && edit.isFinishing());

		View block = ChatScreens.find(info.findViewById(R.id.block_other), v -> v instanceof CheckBox);
		block.performClick();
		waitFor(() -> ChatStandIn.chatStateFor(chatId, alice[0]).contains("blocked=true"));
	}

	@Test
	public void chatsOfTheNewFriendInvitationAndImpressionTypesOpenTheirInfo() throws Exception {
		String phone = SecretTestSupport.phone(), bob = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		ChatStandIn.addUser(bob, "Bob");
		ChatTestSupport.login(phone, alice);
		String[][] types = { { "FRIEND_REG", NewFriendSingleChatInfoActivity.class.getName() },
				{ "SECRET_INVITATION", SecretInvitationSingleChatInfoActivity.class.getName() },
				{ "FRIEND_IMPRESSION", FriendImpressionSingleChatInfoActivity.class.getName() } };
		for (String[] type : types) {
			String chatId = SecretTestSupport.post("admin/chat", "", "type", type[0], "from", bob, "to", phone, "content", "hello")
					.get("data").get("chatId").asText();
			ChatScreens.loadPreviews(chatId);
			SingleChatBase chat = (SingleChatBase) AppModels.getInstance().getChatBaseCache().getBase(chatId);
			SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
					SingleChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, false, false)).setup().get();
			shadowOf(activity).clickMenuItem(R.id.action_info);
			assertEquals(type[1], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void ownerMemberAndGuestScreensShowTheirGroups() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		ChatTestSupport.login(phone, alice);
		for (String name : new String[] { "Climbers", "Runners" }) {
			String owned = ChatStandIn.addChat("GROUP", name + " of Alice", alice[0], bob[0]);
			String joined = ChatStandIn.addChat("GROUP", name + " of Bob", bob[0], alice[0]);
			String other = ChatStandIn.addChat("GROUP", name + " of Bob alone", bob[0]);
			ChatScreens.loadPreviews(owned);
			ChatScreens.loadPreviews(joined);

			showsGroup(infoOf(owned), name + " of Alice", 2);
			showsGroup(infoOf(joined), name + " of Bob", 2);
			showsGroup(Robolectric.buildActivity(GroupChatInfoGuestActivity.class,
					GroupChatInfoGuestActivity.createIntent(RuntimeEnvironment.getApplication(), other)).setup().get(), name + " of Bob alone", 1);
		}
	}

	@Test
	public void guestJoinsFromTheGuestScreen() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] carol = ChatTestSupport.startAs(phone, "Carol");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0]);
		ChatTestSupport.login(phone, carol);
		GroupChatInfoGuestActivity guest = Robolectric.buildActivity(GroupChatInfoGuestActivity.class,
				GroupChatInfoGuestActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).setup().get();
		showsGroup(guest, "Climbers", 1);

		guest.findViewById(R.id.join).performClick();
		waitFor(() -> ChatStandIn.members(groupId).contains(carol[0]) && guest.isFinishing());
	}

	/** Report, picked on the guest screen before the group has loaded, reports that group. */
	@Test
	public void guestReportsTheGroupBeforeItHasLoaded() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] carol = ChatTestSupport.startAs(phone, "Carol");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0]);
		ChatTestSupport.login(phone, carol);
		GroupChatInfoGuestActivity guest = Robolectric.buildActivity(GroupChatInfoGuestActivity.class,
				GroupChatInfoGuestActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).create().get();
		guest.onItemSelected(new ActionMenuItem("report", "report"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor(() -> !ChatStandIn.reportsBy(carol[0]).isEmpty());
		assertTrue(ChatStandIn.reportsBy(carol[0]).get(0).startsWith("chat/report " + groupId + " "));
	}

	/** A member's info screen is open while another user joins and the owner calls everyone: the call's prompt opens. */
	@Test
	public void callToEveryoneOpensItsPromptOverTheMemberScreen() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String[] carol = ChatStandIn.addUser(SecretTestSupport.phone(), "Carol");
		String chatId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]);
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);
		showsGroup(infoOf(chatId), "Climbers", 2);

		// Carol joins and Bob calls everyone; the server's pushes to Alice reach the app
		SecretTestSupport.post("chat/group/join", carol[1], "cid", chatId);
		push("{\"TRACK_ID\":\"t1\",\"TYPE\":\"CONVERSATION_MESSAGE\",\"CID\":\"" + chatId + "\",\"CHAT_TYPE\":\"GROUP\",\"MESSAGE\":\"JOINED\",\"NOTIFY\":true}");
		push("{\"TRACK_ID\":\"t2\",\"TYPE\":\"GROUP_CHAT_MEMBER_COUNT\",\"CID\":\"" + chatId + "\",\"CNT\":\"3\"}");
		promptOfCall(bob[1], chatId, alice[0], "climb tonight");
	}

	/** Bob calls everyone: with "notify on bar" on, Alice's prompt shows the group, his words and the call's line; switched off, only that a member calls. */
	@Test
	public void callPromptShowsItsDetailAsTheNotifyOnBarSettingSays() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String chatId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]);
		ChatTestSupport.login(phone, alice);
		assertEquals("Climbers|Bob calls everyone|climb tonight", promptOfCall(bob[1], chatId, alice[0], "climb tonight"));

		PushNotificationActivity settings = Robolectric.buildActivity(PushNotificationActivity.class).setup().get();
		SecretTestSupport.settle();
		((SectionCheckBoxItemView) settings.findViewById(R.id.notify_on_bar)).getCheckBox().performClick();
		SecretTestSupport.settle();
		assertEquals("|" + settings.getString(R.string.call_member_prompt_sub_title) + "|", promptOfCall(bob[1], chatId, alice[0], "run at six"));
	}

	/** The caller calls everyone and the stand-in's push reaches the user's app: the texts its prompt shows, "|"-joined. */
	private static String promptOfCall(String caller, String chatId, String userId, String words) throws Exception {
		SecretTestSupport.post("chat/summons", caller, "chatId", chatId, "content", words);
		push(ChatStandIn.lastPush(userId, "SM"));
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = { null };
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null
				&& CallMemberPromptActivity.class.getName().equals(next[0].getComponent().getClassName()));
		Activity prompt = Robolectric.buildActivity(CallMemberPromptActivity.class, next[0]).setup().get();
		String texts = "";
		for (int id : new int[] { R.id.title, R.id.sub_title, R.id.content }) {
			TextView view = (TextView) prompt.findViewById(id);
			texts += "|" + (view.getVisibility() == View.VISIBLE ? view.getText() : "");
		}
		return texts.substring(1);
	}

	private static void push(String payload) {
		new MessageReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(AppConstants.Actions.pushMsgRecvdAction)
				.putExtra(PushService.MESSAGE_EXTRA, payload.getBytes(StandardCharsets.UTF_8)));
	}

	/** The info screen that the group chat's info action opens. */
	private static Activity infoOf(String chatId) throws Exception {
		ActivityController<GroupChatActivity> chat = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), chatId)).setup();
		shadowOf(chat.get()).clickMenuItem(R.id.action_info);
		Intent info = shadowOf(chat.get()).getNextStartedActivity();
		chat.pause().stop();
		return Robolectric.buildActivity(Class.forName(info.getComponent().getClassName()).asSubclass(Activity.class), info).setup().get();
	}

	/** Waits for the info screen to show the group's name, its members and its permission setting. */
	private static void showsGroup(Activity info, String name, int members) throws Exception {
		waitFor(() -> name.equals(summary(info, R.id.topic))
				&& info.getString(R.string.group_chat_info_member_all, members).equals(summary(info, R.id.member))
				&& !summary(info, R.id.permission).isEmpty());
	}

	private static String summary(Activity info, int id) {
		return String.valueOf(((ChatInfoItemSummaryView) info.findViewById(id)).getSummaryText());
	}

	@Test
	public void memberLeavesTheGroup() throws Exception {
		String phone = SecretTestSupport.phone();
		final String[] bob = ChatTestSupport.startAs(phone, "Bob");
		String[] alice = ChatStandIn.addUser(SecretTestSupport.phone(), "Alice");
		final String chatId = ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]);
		ChatTestSupport.login(phone, bob);
		ChatScreens.loadPreviews(chatId);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoMemberActivity.class)
				.putExtra("chatId", chatId);
		final GroupChatInfoMemberActivity info = Robolectric.buildActivity(GroupChatInfoMemberActivity.class, intent)
				.setup().get();
		info.findViewById(R.id.logout).performClick();
		ChatScreens.confirm();

		waitFor(() -> !ChatStandIn.members(chatId).contains(bob[0]) && info.isFinishing());
	}

	@Test
	public void ownerInvitesToTheGroupThroughWeixin() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		final String chatId = ChatStandIn.addChat("GROUP", "Climbers", alice[0]);
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);
		PackageInfo weixin = new PackageInfo();
		weixin.packageName = WXApiStandIn.WEIXIN_PACKAGE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weixin);
		WXApiStandIn.lastRequest = null;

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoInviteActivity.class)
				.putExtra("chatId", chatId);
		GroupChatInfoInviteActivity invite = Robolectric.buildActivity(GroupChatInfoInviteActivity.class, intent).setup().get();
		invite.findViewById(R.id.invite_list).findViewWithTag(InviteMenuItem.WEIXIN_MESSAGE).performClick();

		waitFor(() -> WXApiStandIn.lastRequest != null);
		SendMessageToWX.Req sent = (SendMessageToWX.Req) WXApiStandIn.lastRequest;
		assertEquals(SendMessageToWX.Req.WXSceneSession, sent.scene);
		assertTrue(((WXWebpageObject) sent.message.mediaObject).webpageUrl.contains(chatId));
	}
}
