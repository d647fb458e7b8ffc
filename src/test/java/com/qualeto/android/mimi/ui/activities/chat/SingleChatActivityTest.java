package com.qualeto.android.mimi.ui.activities.chat;

import static com.qualeto.android.mimi.ui.activities.chat.ChatTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.chat.SessionCache;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.activities.SignIn;
import com.qualeto.android.mimi.ui.activities.secret.SecretTestSupport;
import com.qualeto.android.mimi.ui.creategroup.ChatListFragment;
import com.qualeto.stub.server.ChatStandIn;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A text typed in the box of an existing single chat reaches the server stand-in as a message of that
 * chat, and a tap on its avatar says the identity cannot change; a knock of a nearby user is listed,
 * marked read and answered in its nearby chat; a new chat's identity, picked before its first message,
 * is the one the other side sees, its name and picture.
 */
@RunWith(RobolectricTestRunner.class)
public class SingleChatActivityTest {

	/** Waits for the work the test set off, so none of it outlives the test. */
	@After
	public void settle() throws Exception {
		SecretTestSupport.settle();
	}

	@Test
	public void typedTextIsSentToTheChat() throws Exception {
		String[] alice = ChatTestSupport.startAs("13900000101", "Alice");
		String[] bob = ChatStandIn.addUser("13900000102", "Bob");
		final String chatId = ChatStandIn.addChat("ANONYMOUS_LETTER", null, alice[0], bob[0]);
		ChatStandIn.addMessage(chatId, bob[0], "hi Alice");
		ChatTestSupport.login("13900000101", alice);
		AppModels.getInstance().getUserSettingsCache().setCompleteUserGuide(true);

		// the existing chat, opened from its row on the chat tab of the main screen
		SingleChatActivity activity = openFromTheChatTab("hi Alice");

		// typed as the keyboard does (setText goes through the box's emoticon factory, which
		// appends a space), into a box on screen
		EditText box = (EditText) activity.findViewById(R.id.edit_box);
		assertTrue(box.isShown());
		box.getText().append("hello Bob");
		activity.findViewById(R.id.send).performClick();

		waitFor(() -> ChatStandIn.messages(chatId).contains("hello Bob"));

		// the letter's identity is fixed: a tap on the avatar beside the box says it cannot change
		((View) activity.avatarView.getParent()).performClick();
		assertEquals(activity.getString(R.string.dialog_message_warning_can_not_change_avatar_in_single_chat, "匿名"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void knockIsListedReadAndAnsweredInItsNearbyChat() throws Exception {
		String phone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(SecretTestSupport.phone(), "Bob");
		// Bob, nearby, knocked on Alice
		final String chatId = ChatStandIn.addChat("NEARBY", null, bob[0], alice[0]);
		ChatStandIn.addMessage(chatId, bob[0], "hi neighbour");
		ChatTestSupport.login(phone, alice);
		ChatScreens.loadPreviews(chatId);

		final KnockChatListActivity knocks = Robolectric.buildActivity(KnockChatListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), KnockChatListActivity.class)).setup().get();
		final ListView list = (ListView) knocks.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		final SessionCache sessions = AppModels.getInstance().getSessionCache();
		assertEquals(1, sessions.getSession(chatId).getUnreadCount());
		shadowOf(knocks).clickMenuItem(R.id.action_read_all);
		waitFor(() -> sessions.getSession(chatId).getUnreadCount() == 0);

		knocks.clickOnChat(list.getAdapter().getView(0, null, list));
		Intent nearby = shadowOf(knocks).getNextStartedActivity();
		assertTrue(((SingleChatBase) nearby.getSerializableExtra("chat")) instanceof NearbySingleChat);
		SingleChatActivity activity = Robolectric.buildActivity(SingleChatActivity.class, nearby).setup().get();
		((EditText) activity.findViewById(R.id.edit_box)).getText().append("hello Bob");
		activity.findViewById(R.id.send).performClick();

		waitFor(() -> ChatStandIn.messages(chatId).contains("hello Bob"));
	}

	/** Drawn natively, so the picture the other side's row loads has real pixels. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void identityPickedForANewChatIsTheOneTheOtherSideSees() throws Exception {
		String phone = SecretTestSupport.phone(), bobPhone = SecretTestSupport.phone();
		String[] alice = ChatTestSupport.startAs(phone, "Alice");
		String[] bob = ChatStandIn.addUser(bobPhone, "Bob");
		String groupId = ChatStandIn.addChat("GROUP", "Climbers", bob[0], alice[0]);
		ChatStandIn.addMessage(groupId, bob[0], "who climbs?");
		// Alice's named identity, bound with a blue picture
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		SecretTestSupport.post("weixin/binding", alice[1], "name", "Kite", "avatar", ChatStandIn.addImage(png.toByteArray()));
		// signed in afresh, so the profile with the named identity is Alice's, not a former test's user's
		AppModels.getInstance().getUserService().logout();
		ChatTestSupport.login(phone, alice);
		GroupChatActivity group = Robolectric.buildActivity(GroupChatActivity.class,
				GroupChatActivity.createIntent(RuntimeEnvironment.getApplication(), groupId)).setup().get();
		ListView rows = (ListView) group.findViewById(R.id.list_view);
		waitFor(() -> ChatScreens.rowShowing(rows, "who climbs?") != null);
		group.clickOnAvatar(ChatScreens.find(ChatScreens.rowShowing(rows, "who climbs?"), v -> v.getTag() instanceof ChatMessage));
		ActivityController<SingleChatActivity> screen = Robolectric.buildActivity(SingleChatActivity.class, shadowOf(group).getNextStartedActivity()).setup();
		SingleChatActivity chat = screen.get();

		// no chat with Bob yet: the identity part shows, Alice picks her name in it and sends
		waitFor(() -> chat.morphView.isShown());
		((View) chat.avatarView.getParent()).performClick();
		chat.findViewById(R.id.name_user_avatar).performClick();
		chat.editBox.getText().append("hello Bob");
		chat.findViewById(R.id.send).performClick();
		waitFor(() -> !chat.morphView.isShown());
		SecretTestSupport.settle();

		// Alice signs out (her screens close); Bob, signed in, opens the chat from his chat tab: the message is from Kite
		AppModels.getInstance().getUserService().logout();
		screen.pause().stop().destroy();
		ChatTestSupport.login(bobPhone, bob);
		SingleChatActivity bobs = openFromTheChatTab("hello Bob");
		ListView messages = (ListView) bobs.findViewById(R.id.list_view);
		waitFor(() -> ChatScreens.rowShowing(messages, "hello Bob") != null);
		assertTrue(ChatScreens.shows(ChatScreens.rowShowing(messages, "hello Bob"), "Kite"));
		// with Kite's picture
		waitFor(() -> ((ImageView) ChatScreens.rowShowing(messages, "hello Bob").findViewById(R.id.avatar)).getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
		Drawable avatar = ((ImageView) ChatScreens.rowShowing(messages, "hello Bob").findViewById(R.id.avatar)).getDrawable();
		Bitmap shown = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		avatar.setBounds(0, 0, 40, 40);
		avatar.draw(new Canvas(shown));
		assertEquals(Color.BLUE, shown.getPixel(20, 20));
	}

	/** Opens the chat whose row shows the text from the chat tab of the main screen. */
	private static SingleChatActivity openFromTheChatTab(String text) throws Exception {
		NavigationActivity host = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		ChatListFragment fragment = new ChatListFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		ListView list = (ListView) fragment.getView().findViewById(R.id.list);
		waitFor(() -> ChatScreens.rowShowing(list, text) != null);
		ChatScreens.rowShowing(list, text).performClick();
		return Robolectric.buildActivity(SingleChatActivity.class, SignIn.awaitStarted(SingleChatActivity.class)).setup().get();
	}
}
