package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;

import android.content.Intent;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The owner's info screen of a group chat loads the group and shows its name. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatInfoOwnerActivityTest {

	@Test
	public void showsTheGroupName() throws Exception {
		String[] alice = ChatTestSupport.startAs("13900000201", "Alice");
		String[] bob = ChatStandIn.addUser("13900000202", "Bob");
		String chatId = ChatStandIn.addChat("GROUP", "Hikers", alice[0], bob[0]);
		ChatTestSupport.login("13900000201", alice);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatInfoOwnerActivity.class);
		intent.putExtra("chatId", chatId);
		final GroupChatInfoOwnerActivity activity = Robolectric.buildActivity(GroupChatInfoOwnerActivity.class, intent)
				.setup().get();

		waitFor(() -> "Hikers".equals((
				((ChatInfoItemSummaryView) activity.findViewById(R.id.topic)).getSummaryText())));
	}
}
