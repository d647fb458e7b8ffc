package com.qualeto.android.mimi.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.notification.CircleChangeNotification;
import com.qualeto.android.mimi.models.entities.notification.Notification;
import com.qualeto.android.mimi.models.entities.notification.SecretNotification;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.mimi.model.domain.mobile.MobileCircleChangeNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The signed-in user's stores (chats, messages, secrets, notifications, feed pages) are kept in
 * that user's SQLite database: what one run of the app saves, the next one reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelStoresTest {
	private static int users;
	private AppModels models;
	private String phone;

	@Before
	public void signIn() {
		models = AppModels.getInstance();
		phone = "1380000" + (1000 + ++users);
		models.setPhoneNumber(phone);
	}

	/** Another user's storage is opened in between, so the caches are built again from the database. */
	private void restart() {
		models.setPhoneNumber(phone + "9");
		models.setPhoneNumber(phone);
	}

	@Test
	public void chatMessageIsReadBackWithItsTextAndSender() {
		ChatMessage message = new ChatMessage();
		message.setChatId("chat1");
		message.setMsgId("m1");
		message.setUniSeq(1);
		message.setTime(1000);
		message.setUser(new ScopedUser("u1", "http://a/1.png", "Bob", true));
		ChatMsgText text = new ChatMsgText();
		text.setContent("hello");
		message.setChatMsgItem(text);
		models.getMessageCache().addMessage(message);

		restart();

		List<ChatMessage> messages = models.getMessageCache().getMessages("chat1");
		assertEquals(1, messages.size());
		assertEquals("hello", ((ChatMsgText) messages.get(0).getChatMsgItem()).getContent());
		assertEquals("u1", messages.get(0).getUser().getId());
	}

	@Test
	public void sessionsKeepTheirUnreadCountAndComeNewestFirst() {
		models.getSessionCache().saveSession(session("old", 100));
		models.getSessionCache().saveSession(session("new", 200));
		models.getSessionCache().setUnreadCount("old", 3);

		restart();

		List<ChatSession> sessions = models.getSessionCache().getSessionsByFlag(session("x", 0).getPageFlag());
		assertEquals("new", sessions.get(0).getSessionId());
		assertEquals(3, models.getSessionCache().getSession("old").getUnreadCount());
	}

	@Test
	public void secretNotificationIsReadBackWithItsSecret() {
		Secret secret = new Secret();
		secret.setId("s1");
		secret.setContent("a secret");
		secret.setLikedCount(7);
		SecretNotification notification = new SecretNotification();
		notification.setSecret(secret);
		notification.setNumAboutLike(2);
		models.getNotificationCache().saveNotifications(Arrays.<Notification>asList(notification));

		restart();

		List<Notification> notifications = models.getNotificationCache().getNotifications();
		assertEquals(1, notifications.size());
		SecretNotification read = (SecretNotification) notifications.get(0);
		assertEquals(2, read.getNumAboutLike());
		assertEquals("a secret", read.getSecret().getContent());
		assertEquals(7, models.getSecretCache().getSecret("s1").getLikedCount());
	}

	@Test
	public void circleChangeNotificationKeepsItsCircleWhenSavedBack() {
		MobileCircleChangeNotification change = new MobileCircleChangeNotification("c1");
		change.addMessage("renamed");
		models.getNotificationCache().saveNotifications(Arrays.<Notification>asList(CircleChangeNotification.parse(change)));
		restart();
		models.getNotificationCache().saveNotifications(models.getNotificationCache().getNotifications());

		restart();

		List<Notification> notifications = models.getNotificationCache().getNotifications();
		assertEquals(1, notifications.size());
		assertEquals("c1", ((CircleChangeNotification) notifications.get(0)).getCircleId());
		assertEquals("renamed", ((CircleChangeNotification) notifications.get(0)).getMessages().get(0));
	}

	@Test
	public void latestSystemNoticeIsTheNewest() {
		models.getSysNotificationCache().saveNotification(new SysNotification("n1", "t1", "first", false, 1000));
		models.getSysNotificationCache().saveNotification(new SysNotification("n2", "t2", "second", false, 2000));

		restart();

		assertEquals("second", models.getSysNotificationCache().getLatestNotification().getContent());
	}

	@Test
	public void feedPageKeepsWhichCardGuidancesWereShown() {
		FeedModule module = models.getFeedModuleCache().getFeedModule(FeedType.ALL, null);
		module.setMaxTime(500);
		module.getHomeExtra().markGuidanceShown(0);
		models.getFeedModuleCache().saveFeedModule(module);

		restart();

		FeedModule read = models.getFeedModuleCache().getFeedModule(FeedType.ALL, null);
		assertEquals(500, read.getMaxTime());
		assertFalse(read.getHomeExtra().isAllCardGuidancesShown());
		read.getHomeExtra().markGuidanceShown(1);
		assertTrue(read.getHomeExtra().isAllCardGuidancesShown());
	}

	private static ChatSession session(String id, long lastUpdate) {
		ChatSession session = new ChatSession();
		session.setSessionId(id);
		session.setLastUpdateTime(lastUpdate);
		return session;
	}
}
