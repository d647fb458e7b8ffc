package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.qualeto.android.controller.manager.GroupListManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.model.domain.GroupChatListType;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.view.GroupChatListCustomListView;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;
import com.qualeto.stub.server.ChatStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older lists of chats, opened as their callers open them, show what the server stand-in holds and open a chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatListsTest extends StandInTest {

	private String signInAndCreateGroup(String name) throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		return http.post("chat/group", Collections.<String, Object>singletonMap("name", name)).get("data").get("chat").get("chatId").asText();
	}

	/** The row of the list whose tag (under tagKey) passes the test, as the list draws it. */
	private static View row(ListView list, int tagKey, String id) {
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View v = adapter.getView(i, null, list);
			Object tag = v.getTag(tagKey);
			String tagId = tag instanceof MobileGroupChat ? ((MobileGroupChat) tag).getChatId()
					: tag instanceof com.qualeto.android.model.entity.ChatSession
							? ((com.qualeto.android.model.entity.ChatSession) tag).getChat().getChatId() : null;
			if (id.equals(tagId)) {
				return v;
			}
		}
		return null;
	}

	/** The view in the tree that carries the group (under group_chat_tag). */
	private static View groupView(View v, String cid) {
		Object tag = v.getTag(R.id.group_chat_tag);
		if (tag instanceof MobileGroupChat && cid.equals(((MobileGroupChat) tag).getChatId())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = groupView(((ViewGroup) v).getChildAt(i), cid);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void joinableGroupsAreListedAndOpenTheirGuestInfo() throws Exception {
		final String cid = signInAndCreateGroup("painters");
		StandIn.signIn();
		users.checkAuthentication(true);
		final FriendGroupChatListActivity activity = Robolectric.buildActivity(FriendGroupChatListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FriendGroupChatListActivity.class)
						.putExtra(FriendGroupChatListActivity.EXTRA_TAB_INDEX, FriendGroupChatListActivity.TAB_JOINABLE)).setup().get();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return groupView(activity.getWindow().getDecorView(), cid) != null;
			}
		});
		groupView(activity.getWindow().getDecorView(), cid).performClick();
		Intent guest = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupChatInfoGuestActivity.class.getName(), guest.getComponent().getClassName());
		assertEquals(cid, ((MobileGroupChat) guest.getSerializableExtra("chat")).getChatId());
	}

	/** With no groups, the friends page's empty view leads to the square. */
	@Test
	public void emptyFriendsPageLeadsToTheSquare() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		final FriendGroupChatListActivity activity = Robolectric.buildActivity(FriendGroupChatListActivity.class).setup().visible().get();
		StandIn.waitUntil(() -> activity.findViewById(R.id.empty_desc) != null && activity.findViewById(R.id.empty_desc).getGlobalVisibleRect(new Rect()));
		TextView desc = (TextView) activity.findViewById(R.id.empty_desc);
		assertEquals(activity.getString(R.string.tab_square), desc.getText().toString());
		shadowOf(desc).checkedPerformClick();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void olderJoinableListShowsTheGroups() throws Exception {
		final String cid = signInAndCreateGroup("sketchers");
		StandIn.signIn();
		users.checkAuthentication(true);
		final GroupChatListActivity activity = Robolectric.buildActivity(GroupChatListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GroupChatListActivity.class)
						.putExtra("groupChatListType", GroupChatListType.FRIEND)).setup().get();
		StandIn.waitUntil(() -> groupView(activity.getWindow().getDecorView(), cid) != null);
	}

	@Test
	public void ownersListShowsOwnedAndJoinedGroupsAndOpensOne() throws Exception {
		final String joined = signInAndCreateGroup("walkers");
		final String owned = signInAndCreateGroup("readers");
		http.post("chat/group/join", Collections.<String, Object>singletonMap("cid", joined));

		OwnerGroupChatListActivity activity = Robolectric.buildActivity(OwnerGroupChatListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OwnerGroupChatListActivity.class)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.list_view);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter() != null && row(list, R.id.group_chat_tag, owned) != null
						&& row(list, R.id.group_chat_tag, joined) != null;
			}
		});
		row(list, R.id.group_chat_tag, joined).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(joined, ((MobileGroupChat) chat.getSerializableExtra("chat")).getChatId());
	}

	/** The older main screen's chat tab: its new chat button opens the chat options, whose first opens the remarked chats. */
	@Test
	public void newChatButtonOpensTheChatOptions() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		NavigationActivity main = Robolectric.buildActivity(NavigationActivity.class).setup().visible().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		View newChat = main.findViewById(R.id.new_chat);
		assertTrue(newChat.isShown() && newChat.getWidth() > 0);
		newChat.performClick();
		PopupWindow options = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(options.isShowing());
		ListView list = (ListView) options.getContentView();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals(RemarkedChatListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void remarkedListShowsOnlyRemarkedChatsAndOpensOne() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String first = users.getAppUserInfo().getPhoneNumber();
		StandIn.signIn();
		users.checkAuthentication(true);
		String second = users.getAppUserInfo().getPhoneNumber();
		StandIn.signIn();
		users.checkAuthentication(true);
		final String[] cids = new String[2];
		String[] phones = { first, second };
		for (int i = 0; i < 2; i++) {
			Map<String, Object> letter = new HashMap<String, Object>();
			letter.put("pno", phones[i]);
			letter.put("content", "hello there");
			http.post("chat/message", letter);
			cids[i] = http.get("chat/messages", Collections.<String, Object>singletonMap("pno", phones[i])).get("data").get("chat").get("chatId").asText();
		}
		Map<String, Object> remark = new HashMap<String, Object>();
		remark.put("cid", cids[0]);
		remark.put("remark", "the poet");
		http.post("chat", remark);

		RemarkedChatListActivity activity = Robolectric.buildActivity(RemarkedChatListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RemarkedChatListActivity.class)).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.chat_list);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return row(list, R.id.chat_preview_tag, cids[0]) != null;
			}
		});
		assertEquals(1, list.getAdapter().getCount());
		row(list, R.id.chat_preview_tag, cids[0]).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(cids[0], ((MobileSingleChat) chat.getSerializableExtra("chat")).getChatId());
	}

	/** "More" under a category of the groups list shows that whole category as last fetched, and opens a group's guest info. */
	@Test
	public void moreGroupsListShowsTheCategoryAndOpensAGroup() throws Exception {
		final String cid = signInAndCreateGroup("swimmers");
		StandIn.signIn();
		users.checkAuthentication(true);
		final GroupListManager groups = ManagerCenter.getInstance().getGroupListManager();
		groups.getAllGroup();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return groups.getAllGroupListResult() != null;
			}
		});
		android.app.Activity caller = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		MoreGroupChatListActivity.startFrom(caller, GroupListResult.CategoryType.CREATED);
		MoreGroupChatListActivity activity = Robolectric.buildActivity(MoreGroupChatListActivity.class,
				shadowOf(caller).getNextStartedActivity()).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.org_listview);
		row(list, R.id.group_chat_tag, cid).performClick();
		Intent guest = shadowOf(activity).getNextStartedActivity();
		assertEquals(GroupChatInfoGuestActivity.class.getName(), guest.getComponent().getClassName());
		assertEquals(cid, ((MobileGroupChat) guest.getSerializableExtra("chat")).getChatId());
	}

	/** A chat removed from a groups list takes its row along, so updating a chat listed after it refreshes that chat's own row. */
	@Test
	public void groupsListUpdatesTheRightRowAfterARemoval() throws Exception {
		List<MobileGroupChat> chats = new ArrayList<MobileGroupChat>(Arrays.asList(new MobileGroupChat("a"), new MobileGroupChat("b"), new MobileGroupChat("c")));
		GroupChatListCustomListView list = new GroupChatListCustomListView(RuntimeEnvironment.getApplication(), 5, false);
		list.setContentView(chats);
		list.getView();
		list.remove(chats.get(1));
		list.update(new MobileGroupChat("c"));
		String rows = "";
		for (int i = 0; i < list.getChildCount(); i++) {
			rows += ((MobileGroupChat) list.getChildAt(i).getTag(R.id.group_chat_tag)).getChatId();
		}
		assertEquals("ac", rows);
	}

	/** A groups list given no chats keeps its rows and their chats, so a chat can still be removed with its row. */
	@Test
	public void groupsListGivenNoChatsStillRemovesAShownChat() throws Exception {
		GroupChatListCustomListView list = new GroupChatListCustomListView(RuntimeEnvironment.getApplication(), 5, false);
		list.setContentView(new ArrayList<MobileGroupChat>(Arrays.asList(new MobileGroupChat("a"), new MobileGroupChat("b"))));
		list.getView();
		list.setContentView(null);
		list.remove(new MobileGroupChat("a"));
		assertEquals(1, list.getChildCount());
		assertEquals("b", ((MobileGroupChat) list.getChildAt(0).getTag(R.id.group_chat_tag)).getChatId());
	}

	/** The rows of the older main screen's chat tab, as it opens with the chats the app holds, before the server's answer. */
	private static ListView chatTab(NavigationActivity main) {
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		main.getSupportFragmentManager().executePendingTransactions();
		return (ListView) main.getChatsFragment().getView().findViewById(R.id.list);
	}

	/** A signs out from the older settings, E signs in on the newer screens: E's older chat list holds none of A's chats. */
	@Test
	public void nextAccountsChatListHoldsNoneOfThePreviousAccounts() throws Exception {
		String a = StandIn.newPhone();
		SignIn.as(a);
		String other = ChatStandIn.addUser(StandIn.newPhone(), "Other")[0];
		final String cid = ChatStandIn.addChat("ANONYMOUS_LETTER", null, ChatStandIn.userId(a), other);
		ChatStandIn.addMessage(cid, other, "hello");
		final ListView chats = chatTab(Robolectric.buildActivity(NavigationActivity.class).setup().get());
		StandIn.waitUntil(() -> row(chats, R.id.chat_preview_tag, cid) != null);
		StandIn.settle();
		SignIn.outFromOlderSettings();

		SignIn.as(StandIn.newPhone());
		assertNull(row(chatTab(Robolectric.buildActivity(NavigationActivity.class).setup().get()), R.id.chat_preview_tag, cid));
	}

	/** A nearby user's knock reaches the knock list with the previews, and opens that chat. */
	@Test
	public void knockFromANearbyUserIsListedAndOpensItsChat() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String nid = http.post("nearby/user", Collections.<String, Object>singletonMap("discoverable", true)).get("data").get("loginUser").get("id").asText();
		String me = http.getCookie();
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> knock = new HashMap<String, Object>();
		knock.put("nid", nid);
		knock.put("content", "anyone home?");
		http.post("chat/message", knock);
		final String cid = http.get("chat/messages", Collections.<String, Object>singletonMap("nid", nid)).get("data").get("chat").get("chatId").asText();
		http.setCookie(me);

		final com.qualeto.android.controller.manager.ChatManager chats = ManagerCenter.getInstance().getChatManager();
		chats.loadChatPreviews();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !chats.getNearbyChatSessions().isEmpty();
			}
		});
		android.app.Activity navigation = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		KnockChatListActivity.startFrom(navigation);
		KnockChatListActivity activity = Robolectric.buildActivity(KnockChatListActivity.class,
				shadowOf(navigation).getNextStartedActivity()).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		row(list, R.id.chat_preview_tag, cid).performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(cid, ((MobileSingleChat) chat.getSerializableExtra("chat")).getChatId());
	}
}
