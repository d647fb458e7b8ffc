package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A group chat shows a message another member sent, and a tap on its like mark likes it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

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

	private View row;

	/** Opens a group chat as Alice with Bob's message in it; waits for its row; returns {id, cookie, chatId}. */
	private String[] openWithBobsMessage(String phone, final String text) throws Exception {
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(phone + "2", "Bob");
		String chatId = ChatStandIn.addChat("GROUP", "Climbers", alice[0], bob[0]);
		ChatStandIn.addMessage(chatId, bob[0], text);
		ChatTestSupport.login(phone, alice);

		GroupChatActivity activity = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), chatId)).setup().get();

		final ListView list = (ListView) activity.findViewById(R.id.list_view);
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
