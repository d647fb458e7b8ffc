package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupBannedMember;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.apdaters.CustomTabAdapter.IndicatorTabView;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;
import com.viewpagerindicator.IcsLinearLayout;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The owner's management of a group: removing the inactive members, a ban's reports, lifting a ban or kicking the
 * banned member, approving a join application; a guest applying with an answer.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatMemberManagerActivityTest {

	/** Waits for the work the test set off, so none of it outlives the test. */
	@After
	public void settle() throws Exception {
		SecretTestSupport.settle();
	}

	@Test
	public void removesInactiveMembersFromTheGroup() throws Exception {
		String[] alice = ChatTestSupport.startAs("13900000601", "Alice");
		final String[] bob = ChatStandIn.addUser("13900000602", "Bob");
		final String chatId = ChatStandIn.addChat("GROUP", "Quiet ones", alice[0], bob[0]);
		ChatTestSupport.login("13900000601", alice);

		// the screen takes the group from the cache the chat tab fills
		HandlerRegistry.getInstance().getChatMessageManager().loadChatPreviews();
		waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(chatId) != null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatMemberManagerActivity.class);
		intent.putExtra("chatId", chatId);
		final GroupChatMemberManagerActivity activity = Robolectric.buildActivity(GroupChatMemberManagerActivity.class,
				intent).setup().get();
		// the tab strip shows the selected tab apart: its background draws, its title is green where the other's is grey
		IcsLinearLayout tabs = ((CustomTabPageIndicator) activity.findViewById(R.id.indicator)).getTabLayout();
		assertNotEquals(PixelFormat.TRANSPARENT, drawn(tabs.getChildAt(0)));
		assertEquals(PixelFormat.TRANSPARENT, drawn(tabs.getChildAt(1)));
		assertTrue(greenLead(tabs.getChildAt(0)) > 48);
		assertTrue(greenLead(tabs.getChildAt(1)) <= 0);

		// the second tab lists the inactive members; remove-all is enabled once they are loaded
		final int pager = activity.findViewById(R.id.viewpager).getId();
		waitFor(() -> {
			Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1");
			return tab != null && tab.getView() != null && tab.getView().findViewById(R.id.remove_all).isEnabled()
					&& ((ListView) tab.getView().findViewById(R.id.list)).getCount() > 0;
		});
		View removeAll = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1")
				.getView().findViewById(R.id.remove_all);
		removeAll.performClick();

		waitFor(() -> !ChatStandIn.members(chatId).contains(bob[0]));
	}

	/** What a tab's background draws in its current state; nothing when it has none. */
	private static int drawn(View tab) {
		Drawable background = tab.getBackground();
		return background == null ? PixelFormat.TRANSPARENT : background.getCurrent().getOpacity();
	}

	/** How far a tab title's green leads its red and blue. */
	private static int greenLead(View tab) {
		int color = ((IndicatorTabView) tab).getTitleLabel().getCurrentTextColor();
		return Color.green(color) - Math.max(Color.red(color), Color.blue(color));
	}

	@Test
	public void liftsABan() throws Exception {
		final String[] ban = openBan();
		banned.findViewById(R.id.unbanned).performClick();
		ChatScreens.confirm();

		waitFor(() -> "UNBANED_BY_OWNER".equals(ChatStandIn.banStatus(ban[0], ban[1])) && banned.isFinishing());
	}

	@Test
	public void kicksTheBannedMember() throws Exception {
		final String[] ban = openBan();
		banned.findViewById(R.id.kick_out).performClick();
		ChatScreens.confirm();

		waitFor(() -> !ChatStandIn.members(ban[0]).contains(ban[2]) && banned.isFinishing());
	}

	@Test
	public void banScreenMenuShowsTheBanRules() throws Exception {
		openBan();
		assertTrue(shadowOf(banned).getOptionsMenu().performIdentifierAction(R.id.action_banned_rule, 0));
		assertEquals(banned.getString(R.string.banned_rule_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void banListsTheReportsOfTheMessage() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[][] members = { ChatStandIn.addUser(SecretTestSupport.phone(), "Bob"), ChatStandIn.addUser(SecretTestSupport.phone(), "Carol"),
				ChatStandIn.addUser(SecretTestSupport.phone(), "Dave"), ChatStandIn.addUser(SecretTestSupport.phone(), "Eve") };
		String chatId = ChatStandIn.addChat("GROUP", "Loud ones", alice[0], members[0][0], members[1][0], members[2][0], members[3][0]);
		// Eve's anonymous text, reported by the three others: the stand-in bans her
		String mid = SecretTestSupport.post("chat/message", members[3][1], "chatId", chatId, "content", "rude words")
				.get("data").get("message").get("id").asText();
		String[] reasons = { "ad", "abuse", "privacy" };
		for (int i = 0; i < 3; i++) {
			SecretTestSupport.post("chat/report", members[i][1], "mid", mid, "type", reasons[i]);
		}
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);
		// the ban notice's link starts the screen
		waitFor(() -> AppModels.getInstance().getMessageCache().getMessages(chatId).stream()
				.anyMatch(m -> m.getChatMsgItem() instanceof ChatMsgGroupBannedMember));
		ChatMsgGroupBannedMember notice = (ChatMsgGroupBannedMember) AppModels.getInstance().getMessageCache().getMessages(chatId).stream()
				.filter(m -> m.getChatMsgItem() instanceof ChatMsgGroupBannedMember).findFirst().get().getChatMsgItem();
		startBanned(chatId, notice.getBanId(), notice.getMemberId());

		// a row for each report, with its reason and the reported text
		ListView list = (ListView) banned.findViewById(R.id.banned_list);
		waitFor(() -> list.getAdapter().getCount() == 3);
		for (String reason : reasons) {
			assertTrue(ChatScreens.shows(ChatScreens.rowShowing(list, banned.getString(R.string.report_reason, reason)), "rude words"));
		}
	}

	private GroupBannedActivity banned;

	/** Opens, as the owner, the ban of a member whose message was reported; returns {chatId, banId, memberId}. */
	private String[] openBan() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String chatId = ChatStandIn.addChat("GROUP", "Loud ones", alice[0], bob[0]);
		String banId = ChatStandIn.addBan(chatId, bob[0]);
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);
		startBanned(chatId, banId, bob[0]);
		return new String[] { chatId, banId, bob[0] };
	}

	/** Starts the ban screen as GroupBannedActivity.start builds it from the ban's message. */
	private void startBanned(String chatId, String banId, String userId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupBannedActivity.class)
				.putExtra("chatId", chatId).putExtra("banId", banId).putExtra("userId", userId);
		banned = Robolectric.buildActivity(GroupBannedActivity.class, intent).setup().get();
	}

	@Test
	public void approvesAJoinApplication() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		final String[] carol = ChatStandIn.addUser(SecretTestSupport.phone(), "Carol");
		final String groupId = ChatStandIn.addChat("GROUP", "Runners", alice[0]);
		final String applicationId = ChatStandIn.addApplication(groupId, carol[0]);
		ChatTestSupport.login(phone, alice);

		// the owner's list of applications loads them into the cache the screen is opened from
		HandlerRegistry.getInstance().getChatMessageManager().loadGroupApplicationPreviews();
		waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(applicationId) != null);
		GroupApplicationChat chat = (GroupApplicationChat) AppModels.getInstance().getChatBaseCache().getBase(applicationId);
		final GroupApplicationChatActivity activity = Robolectric.buildActivity(GroupApplicationChatActivity.class,
				GroupApplicationChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, true)).setup().get();

		waitFor(() -> activity.findViewById(R.id.group_applied_approve) != null);
		activity.findViewById(R.id.group_applied_approve).performClick();

		// the screen keeps the decision once the server took it
		waitFor(() -> ChatStandIn.members(groupId).contains(carol[0])
				&& ((GroupApplicationChat) AppModels.getInstance().getChatBaseCache().getBase(applicationId))
						.getApplicationStatus() == AppConfigModule.GroupChatApplicationStatus.APPROVED);
	}

	@Test
	public void guestAppliesWithAnAnswer() throws Exception {
		String phone = SecretTestSupport.phone();
		final String[] bob = ChatTestSupport.startAs(phone, "Bob");
		String[] alice = ChatStandIn.addUser(SecretTestSupport.phone(), "Alice");
		final String groupId = ChatStandIn.addChat("GROUP", "Runners", alice[0]);
		// an earlier applicant's application; the group asks "Why?"
		ChatStandIn.addApplication(groupId, ChatStandIn.addUser(SecretTestSupport.phone(), "Carol")[0]);
		ChatTestSupport.login(phone, bob);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoGuestActivity.class).putExtra("chatId", groupId);
		final GroupChatInfoGuestActivity guest = Robolectric.buildActivity(GroupChatInfoGuestActivity.class, intent).setup().get();
		waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(groupId) != null);
		guest.findViewById(R.id.join).performClick();
		waitFor(() -> shadowOf(guest).peekNextStartedActivity() != null);
		final GroupApplicationChatActivity application = Robolectric.buildActivity(GroupApplicationChatActivity.class,
				shadowOf(guest).getNextStartedActivity()).setup().get();

		// the screen asks for the application chat before the answer can go
		waitFor(() -> ChatStandIn.applicationOf(groupId, bob[0]) != null);
		SecretTestSupport.settle();
		((EditText) application.findViewById(R.id.edit_box)).getText().append("I run daily");
		application.findViewById(R.id.send).performClick();

		waitFor(() -> ChatStandIn.messages(ChatStandIn.applicationOf(groupId, bob[0])).contains("I run daily"));
	}

	/** A group that asks for an answer, its question not known here: the new application is asked for that group. */
	@Test
	public void newApplicationIsAskedForTheGroup() throws Exception {
		String phone = SecretTestSupport.phone();
		final String[] bob = ChatTestSupport.startAs(phone, "Bob");
		String[] alice = ChatStandIn.addUser(SecretTestSupport.phone(), "Alice");
		final String groupId = ChatStandIn.addChat("GROUP", "Runners", alice[0]);
		ChatStandIn.addApplication(groupId, ChatStandIn.addUser(SecretTestSupport.phone(), "Carol")[0]);
		ChatTestSupport.login(phone, bob);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoGuestActivity.class).putExtra("chatId", groupId);
		final GroupChatInfoGuestActivity guest = Robolectric.buildActivity(GroupChatInfoGuestActivity.class, intent).setup().get();
		waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(groupId) != null);
		// the question not known here, the guest is asked to apply without it
		((GroupChat) AppModels.getInstance().getChatBaseCache().getBase(groupId)).setValidationQuestion(null);
		guest.findViewById(R.id.join).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(guest.getString(R.string.dialog_message_join_group_need_validation),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ChatScreens.confirm();
		final GroupApplicationChatActivity application = Robolectric.buildActivity(GroupApplicationChatActivity.class,
				SignIn.awaitStarted(GroupApplicationChatActivity.class)).setup().get();

		// the screen gets the group's question to answer
		waitFor(() -> application.getMessageAdapter().getCount() == 1);
		assertEquals("Why?", ((ChatMsgText) ((ChatMessage) application.getMessageAdapter().getItem(0)).getChatMsgItem()).getContent());
		// and can answer it
		assertTrue(application.findViewById(R.id.edit_box).isEnabled());
	}

	/** The owner's application list: its menu turns the notifications of applications off and asks before clearing them. */
	@Test
	public void applicationListMenuSwitchesNotificationsAndAsksBeforeClearing() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String groupId = ChatStandIn.addChat("GROUP", "Runners", alice[0]);
		ChatStandIn.addApplication(groupId, ChatStandIn.addUser(SecretTestSupport.phone(), "Carol")[0]);
		ChatTestSupport.login(phone, alice);

		final GroupApplicationChatListActivity list = Robolectric.buildActivity(GroupApplicationChatListActivity.class).setup().get();
		final ListView rows = (ListView) list.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter().getCount() == 1);
		// the switch's title names what a tap would do: notifications are on, so "close"
		final MenuItem toggle = shadowOf(list).getOptionsMenu().findItem(R.id.action_toggle);
		waitFor(() -> list.getString(R.string.menu_close_group_application).equals(toggle.getTitle().toString()));
		assertTrue(shadowOf(list).getOptionsMenu().performIdentifierAction(R.id.action_toggle, 0));
		waitFor(() -> list.getString(R.string.menu_open_group_application).equals(toggle.getTitle().toString()));

		assertTrue(shadowOf(list).getOptionsMenu().performIdentifierAction(R.id.action_clear, 0));
		assertEquals(list.getString(R.string.dialog_message_clear_group_application),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
