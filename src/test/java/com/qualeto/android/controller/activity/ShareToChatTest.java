package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.qualeto.android.controller.ShareInsideController;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.mimi.models.entities.ContactSectionMap;
import com.qualeto.android.mimi.ui.apdaters.contact.MultiSelectSectionAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A secret shared into one of the user's chats, as the share dialog opens it, is sent there on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareToChatTest extends StandInTest {

	@Test
	public void sharedSecretIsSentToTheChosenChat() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> letter = new HashMap<String, Object>();
		letter.put("pno", users.getAppUserInfo().getPhoneNumber());
		letter.put("content", "hello");
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("chat/message", letter);
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "worth sharing"))
				.get("data").get("secret").get("id").asText();

		// the chat list loaded earlier, as the app has it before anything is shared
		final ChatManager chats = ManagerCenter.getInstance().getChatManager();
		chats.loadChatPreviews();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !chats.getChatSessions().isEmpty();
			}
		});

		ShareToChatActivity share = Robolectric.buildActivity(ShareToChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareToChatActivity.class).putExtra("chatShareItem",
						new ShareInsideController.ShareInsideSecrectItem(sid, "worth sharing", null))).setup().get();
		ListView list = (ListView) share.findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).performClick();
		Intent chat = shadowOf(share).getNextStartedActivity();
		assertEquals(SingleChatActivity.class.getName(), chat.getComponent().getClassName());

		Robolectric.buildActivity(SingleChatActivity.class, chat).setup();
		final Map<String, Object> params = Collections.<String, Object>singletonMap("pno", letter.get("pno"));
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return http.get("chat/messages", params).toString().contains("MobileChatSecretMessage");
			}
		});
	}

	/** Opened before the chat list has loaded, the share screen lists the chats once they arrive. */
	@Test
	public void chatsLoadedAfterTheShareScreenOpensAreListed() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		Map<String, Object> letter = new HashMap<String, Object>();
		letter.put("pno", users.getAppUserInfo().getPhoneNumber());
		letter.put("content", "hello");
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("chat/message", letter);

		ShareToChatActivity share = Robolectric.buildActivity(ShareToChatActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareToChatActivity.class).putExtra("chatShareItem",
						new ShareInsideController.ShareInsideSecrectItem("sid", "worth sharing", null))).setup().get();
		final ListView list = (ListView) share.findViewById(R.id.list);
		StandIn.waitUntil(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void contactListWithoutContactsOffersToRepairThePermission() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		ShareSecretContactListActivity share = Robolectric.buildActivity(ShareSecretContactListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareSecretContactListActivity.class).putExtra("secret",
						new com.qualeto.android.model.entity.Secret("1"))).setup().get();
		StandIn.settle();
		assertEquals(share.getString(R.string.toast_no_contacts),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void secretSharedToAContactIsSentAsALetter() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		final String contact = users.getAppUserInfo().getPhoneNumber();
		StandIn.signIn();
		users.checkAuthentication(true);
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "for a friend"))
				.get("data").get("secret").get("id").asText();

		final ShareSecretContactListActivity share = Robolectric.buildActivity(ShareSecretContactListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShareSecretContactListActivity.class).putExtra("secret",
						new com.qualeto.android.model.entity.Secret(sid))).setup().get();
		// a row of the contact list, which carries its contact
		View row = new View(share);
		row.setTag(new Contact("1", "Lin", contact));
		share.clickOnReceiver(row);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return share.isFinishing();
			}
		});
		assertEquals(SingleChatActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
		assertTrue(http.get("chat/messages", Collections.<String, Object>singletonMap("pno", contact)).toString().contains("MobileChatSecretMessage"));
		StandIn.progressGone();
	}

	/** "Select all" on the share contact list keeps the contacts already checked and checks the rest. */
	@Test
	public void selectAllKeepsTheContactsAlreadySelected() {
		List<Contact> contacts = Arrays.asList(new Contact("1", "Lin", "13900000001"),
				new Contact("2", "Mei", "13900000002"), new Contact("3", "Tao", "13900000003"));
		Set<Contact> selected = new HashSet<Contact>(contacts.subList(0, 1));
		MultiSelectSectionAdapter adapter = new MultiSelectSectionAdapter(RuntimeEnvironment.getApplication(),
				new ContactSectionMap(contacts, null), selected);
		adapter.selectAll();
		assertEquals(new HashSet<Contact>(contacts), adapter.getSelected());
	}
}
