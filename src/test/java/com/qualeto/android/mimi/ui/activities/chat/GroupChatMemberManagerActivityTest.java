package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On the owner's member screen, removing the inactive members takes them out of the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatMemberManagerActivityTest {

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

		// the second tab lists the inactive members; remove-all is enabled once they are loaded
		final int pager = activity.findViewById(R.id.viewpager).getId();
		waitFor(() -> {
			Fragment tab = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1");
			return tab != null && tab.getView() != null && tab.getView().findViewById(R.id.remove_all).isEnabled();
		});
		View removeAll = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager + ":1")
				.getView().findViewById(R.id.remove_all);
		removeAll.performClick();

		waitFor(() -> !ChatStandIn.members(chatId).contains(bob[0]));
	}
}
