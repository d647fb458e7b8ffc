package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.creategroup.ChatListFragment;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat tab lists the user's chats, loaded from the server, each with its last message, the group applications in one row, which opens them to clear; a long press deletes one. */
@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

	@Test
	public void listsTheChatsWithTheirLastMessage() throws Exception {
		String[] alice = ChatTestSupport.startAs("13900000301", "Alice");
		String[] bob = ChatStandIn.addUser("13900000302", "Bob");
		String chatId = ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]);
		ChatStandIn.addMessage(chatId, bob[0], "see you at 8");
		ChatTestSupport.login("13900000301", alice);

		BaseMimiActivity host = Robolectric.buildActivity(BaseMimiActivity.class).setup().get();
		ChatListFragment fragment = new ChatListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final ListView list = (ListView) fragment.getView().findViewById(R.id.list);

		// below the header, a row a session (the system notices' session among them)
		waitFor(() -> rowTitled(list, "Climbers") != null);
		View row = rowTitled(list, "Climbers");
		assertEquals("see you at 8", ((TextView) row.findViewById(R.id.last_message)).getText().toString().trim());
	}

	@Test
	public void listsTheGroupApplicationsInOneRowThatOpensThemToClear() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		String[] carol = ChatStandIn.addUser(SecretTestSupport.phone(), "Carol");
		String group = ChatStandIn.addChat("GROUP", "Hikers", alice[0]);
		String bobs = ChatStandIn.addApplication(group, bob[0]);
		String carols = ChatStandIn.addApplication(group, carol[0]);
		ChatStandIn.addMessage(bobs, bob[0], "let me in");
		ChatStandIn.addMessage(carols, carol[0], "me too");
		ChatTestSupport.login(phone, alice);
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);

		// the chat tab of the main screen
		NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		ChatListFragment fragment = new ChatListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final ListView list = (ListView) fragment.getView().findViewById(R.id.list);

		waitFor(() -> rowTitled(list, host.getString(R.string.group_application_aggregate_title)) != null);
		rowTitled(list, host.getString(R.string.group_application_aggregate_title)).performClick();
		GroupApplicationChatListActivity applications = Robolectric.buildActivity(GroupApplicationChatListActivity.class,
				SignIn.awaitStarted(GroupApplicationChatListActivity.class)).setup().get();
		final ListView rows = (ListView) applications.findViewById(R.id.list);
		waitFor(() -> rows.getAdapter().getCount() == 2);
		// more menu, clear, confirm
		shadowOf(applications).clickMenuItem(R.id.action_clear);
		ChatScreens.confirm();

		waitFor(() -> rows.getAdapter().getCount() == 0 && ChatStandIn.chatStateFor(bobs, alice[0]).contains("removed=true")
				&& ChatStandIn.chatStateFor(carols, alice[0]).contains("removed=true"));
		assertTrue(ChatScreens.shows(rows.getEmptyView(), applications.getString(R.string.hint_empty_list_group_application)));
	}

	/** The group square, opened from the chat tab's header, opens the user's own groups from its "mine" entry. */
	@Test
	public void groupSquaresMineEntryOpensTheUsersOwnGroups() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		ChatTestSupport.login(phone, alice);

		BaseMimiActivity host = Robolectric.buildActivity(BaseMimiActivity.class).setup().get();
		ChatListFragment fragment = new ChatListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		list.getAdapter().getView(0, null, list).findViewById(R.id.group_chat).performClick();
		GroupChatSquareActivity square = Robolectric.buildActivity(GroupChatSquareActivity.class,
				shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
		TextView mine = (TextView) square.findViewById(R.id.group_chat_mine);
		assertEquals(square.getString(R.string.tab_title_mine), mine.getText().toString());
		mine.performClick();
		assertEquals(OwnerGroupChatListActivity.class.getName(), shadowOf(square).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deletesAChatByALongPress() throws Exception {
		String phone = SecretTestSupport.phone();
		final String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		final String chatId = ChatStandIn.addChat("GROUP", "Old friends", alice[0], bob[0]);
		ChatTestSupport.login(phone, alice);
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);

		// the chat tab of the main screen
		NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		ChatListFragment fragment = new ChatListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		final ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		waitFor(() -> rowTitled(list, "Old friends") != null);
		View row = rowTitled(list, "Old friends");
		// the screen reads the row's session from the row
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		ChatScreens.clickItem(host.getString(R.string.delete_chat));

		waitFor(() -> ChatStandIn.chatStateFor(chatId, alice[0]).contains("removed=true") && rowTitled(list, "Old friends") == null);
	}

	private static View rowTitled(ListView list, String title) {
		ListAdapter adapter = list.getAdapter();
		for (int i = list.getHeaderViewsCount(); i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				return row;
			}
		}
		return null;
	}
}
