package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;

import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.stub.server.ChatStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A text typed in a single chat reaches the server stand-in as a message of that chat. */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

	@Test
	public void typedTextIsSentToTheChat() throws Exception {
		String[] alice = ChatTestSupport.startAs("13900000101", "Alice");
		String[] bob = ChatStandIn.addUser("13900000102", "Bob");
		final String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, alice[0], bob[0]);
		ChatTestSupport.login("13900000101", alice);

		// the chat tab loads the previews, which put the chat in the cache it is opened from
		HandlerRegistry.getInstance().getChatMessageManager().loadChatPreviews();
		waitFor(() -> AppModels.getInstance().getChatBaseCache().getBase(chatId) != null);
		SingleChatBase chat = (SingleChatBase) AppModels.getInstance().getChatBaseCache().getBase(chatId);
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class,
				SingleChatActivity.createIntent(RuntimeEnvironment.getApplication(), chat, false, false)).setup().get();

		// typed as the keyboard does (setText goes through the box's emoticon factory, which
		// appends a space)
		((EditText) activity.findViewById(R.id.edit_box)).getText().append("hello Bob");
		activity.findViewById(R.id.send).performClick();

		waitFor(() -> ChatStandIn.messages(chatId).contains("hello Bob"));
	}
}
