package com.qualeto.android.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.ChatMessageCenter;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.datacenter.ChatDataCenter;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.CommentListType;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.domain.Sort;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.model.entity.Notification;
import com.qualeto.android.model.entity.OrgSecret;
import com.qualeto.android.model.entity.Organization;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.model.service.ChatService;
import com.qualeto.android.model.service.CommentService;
import com.qualeto.android.model.service.DiscoverTopicService;
import com.qualeto.android.model.service.NotificationService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysMessage;
import com.qualeto.mimi.model.domain.mobile.MobilePreview;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotificationPreview;
import com.qualeto.mimi.model.domain.mobile.MobileChatPreview;
import com.qualeto.mimi.model.domain.mobile.MobileComment;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileScopedUser;
import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import com.google.inject.Injector;
import com.qualeto.android.controller.activity.StandIn;
import com.qualeto.android.controller.manager.DiscoverManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.DiscoverSecretService;
import com.qualeto.stub.server.ChatStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * The older SQLite stores, reached through the services and centres that the app's managers call,
 * in the signed-in user's database that the application's start opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OlderStoresTest {

	@BeforeClass
	public static void startStandIn() throws Exception {
		StandIn.start();
	}

	@Before
	public void signedIn() throws Exception {
		StandIn.freshManagers();
		Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
		String phone = StandIn.newPhone();
		String[] user = ChatStandIn.addUser(phone, "me");
		injector.getInstance(UserService.class).persistentUserInfo(new UserService.AppUserInfo(phone, user[1]));
		injector.getInstance(AppStateService.class).check();
		assertEquals(phone, MainApplication.dbConn.getCurrentUserId());
		ChatService.getInstance().clear();
		NotificationService.getInstance().clear();
		DiscoverTopicService.getInstance().clear();
		DiscoverSecretService.getInstance().clear();
		ChatMessageCenter.getInstance().clear();
	}

	@Test
	public void chatSessionsAreReadBackIntoTheirListsWithTheirUnreadCounts() {
		MobileGroupChat group = new MobileGroupChat("g1");
		group.setNotifyNewMessage(true);
		ChatService.getInstance().updateChatSession(new ChatSession(ChatSession.ChatSessionType.CHAT, group, 3, 100));
		ChatService.getInstance().updateChatSession(new ChatSession(ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT, new MobileGroupChat("k1"), 2, 200));
		ChatService.getInstance().updateChatSession(new ChatSession(ChatSession.ChatSessionType.KNOCK_AGGREGATE, 2, 300));
		ChatService.getInstance().setChatSessionRead("k1");

		ChatService.getInstance().clear();
		ChatService chats = ChatService.getInstance();
		assertEquals(2, chats.getChatSessions().size());
		assertEquals("k1", chats.getNearbyChatSessions().get(0).getChatId());
		assertEquals(0, chats.getUnreadMsgCountByChatId("k1"));
		assertEquals(0, chats.getKnockChatSession().getUnreadCount());
		assertEquals(3, chats.getUnreadChatCount());
		assertTrue(chats.getChatSessionByChatId("g1").getChat() instanceof MobileGroupChat);
	}

	@Test
	public void chatMessagesComeBackOldestFirstWithFailedSendsAfterThem() {
		ChatMessageCenter.getInstance().addChatMessage(message("c1", "m2", 20, ChatMessage.STATUS_NORMAL, "second"));
		ChatMessageCenter.getInstance().addChatMessage(message("c1", "m1", 10, ChatMessage.STATUS_NORMAL, "first"));
		ChatMessageCenter.getInstance().addChatMessage(message("c1", "", 30, ChatMessage.STATUS_FAILED, "unsent"));
		ChatMessageCenter.getInstance().addChatMessage(message("c2", "m3", 15, ChatMessage.STATUS_NORMAL, "elsewhere"));

		ChatMessageCenter.getInstance().clear();
		List<ChatMessage> read = ChatMessageCenter.getInstance().getChatMessagesByChatId("c1");
		assertEquals(3, read.size());
		assertEquals("m1", read.get(0).getMsgId());
		assertEquals("second", ((ChatMsgText) read.get(1).getChatMsgItem()).getContent());
		assertEquals(ChatMessage.STATUS_FAILED, read.get(2).getStatus());
		assertEquals("m1", ChatMessageCenter.getInstance().getMinIdByChatId("c1"));
		assertEquals("m2", ChatMessageCenter.getInstance().getMaxIdByChatId("c1"));

		ChatMessageCenter.getInstance().deleteChatMessagesByChatId("c1");
		ChatMessageCenter.getInstance().clear();
		read = ChatMessageCenter.getInstance().getChatMessagesByChatId("c1");
		assertEquals(1, read.size());
		assertEquals(ChatMessage.STATUS_FAILED, read.get(0).getStatus());
	}

	@Test
	public void notificationsAreReadBackWithTheirSecrets() {
		Notification liked = notification("s1", "liked secret", true);
		Notification commented = notification("s2", "commented secret", false);
		NotificationService.getInstance().putNotifications(new ArrayList<Notification>(Arrays.asList(liked, commented)));
		assertTrue(NotificationService.getInstance().removeNotificationBySecretId("s2"));

		NotificationService.getInstance().clear();
		List<Notification> read = NotificationService.getInstance().getNotifications();
		assertEquals(1, read.size());
		assertEquals("liked secret", read.get(0).getSecret().getContent());
		assertTrue(read.get(0).isAboutLike());
		assertEquals(4, read.get(0).getNumAboutLike());

		Secret secret = read.get(0).getSecret();
		secret.setSubscribed(true);
		assertTrue(NotificationService.getInstance().updateNotificationWithSecret(secret, true));
		NotificationService.getInstance().clear();
		assertTrue(NotificationService.getInstance().getNotifications().get(0).isRead());
	}

	@Test
	public void aNewListOfTheSameSizeAndFirstSecretReplacesTheStoredNotifications() {
		NotificationService.getInstance().putNotifications(new ArrayList<Notification>(Arrays.asList(
				notification("s1", "liked secret", true), notification("s2", "commented secret", false))));
		NotificationService.getInstance().putNotifications(new ArrayList<Notification>(Arrays.asList(
				notification("s1", "liked secret", true), notification("s3", "another secret", false))));

		NotificationService.getInstance().clear();
		List<String> ids = new ArrayList<String>();
		for (Notification n : NotificationService.getInstance().getNotifications()) {
			ids.add(n.getSecret().getId());
		}
		Collections.sort(ids);
		assertEquals(Arrays.asList("s1", "s3"), ids);
	}

	@Test
	public void firstPageOfCommentsAndHotCommentsIsKeptForTheSecret() {
		List<MobileComment> all = new ArrayList<MobileComment>();
		for (int floor = 1; floor <= 3; floor++) {
			all.add(new MobileComment("c" + floor, "comment " + floor, new Date(floor * 1000L), floor,
					new MobileScopedUser("u" + floor, null), null));
		}
		CommentService.getInstance().put("s9", all, new ArrayList<MobileComment>(all.subList(2, 3)));
		CommentService.getInstance().save("s9", 1, Sort.ASC);
		CommentService.getInstance().put("s9", new HashMap<CommentListType, List<MobileComment>>());

		Map<CommentListType, List<MobileComment>> read = CommentService.getInstance().get("s9", Sort.ASC);
		assertEquals(3, read.get(CommentListType.COMMENT).size());
		assertEquals("comment 1", read.get(CommentListType.COMMENT).get(0).getContent());
		assertEquals("c3", read.get(CommentListType.HOT_COMMENT).get(0).getId());
		assertEquals("u2", read.get(CommentListType.COMMENT).get(1).getScopedUser().getId());
	}

	@Test
	public void topicsAreReplacedAsAWhole() {
		DiscoverTopicService.getInstance().saveTopics(new ArrayList<MobileTopic>(Arrays.asList(new MobileTopic("t1", "old", null))));
		DiscoverTopicService.getInstance().saveTopics(new ArrayList<MobileTopic>(Arrays.asList(new MobileTopic("t2", "music", "http://img/t2"), new MobileTopic("t3", "film", null))));

		DiscoverTopicService.getInstance().clear();
		assertEquals(2, DiscoverTopicService.getInstance().getTopics().size());
		assertEquals("music", DiscoverTopicService.getInstance().get("t2").getName());
		assertEquals(null, DiscoverTopicService.getInstance().get("t1"));
		assertFalse(DiscoverTopicService.getInstance().getTopics().isEmpty());
	}

	@Test
	public void hotSecretsAndTopicsLoadedFromTheServerAreKeptForTheNextStart() throws Exception {
		HttpHelper http = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(HttpHelper.class);
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "hot one"))
				.get("data").get("secret").get("id").asText();
		Map<String, Object> comment = new HashMap<String, Object>();
		comment.put("sid", sid);
		comment.put("content", "me too");
		http.post("comment/create", comment);

		final DiscoverManager discover = ManagerCenter.getInstance().getDiscoverManager(RuntimeEnvironment.getApplication());
		discover.loadTopics();
		discover.loadHotSecrets();
		StandIn.waitUntil(() -> !DiscoverSecretService.getInstance().getFeedModule(FeedType.HOT).getSecrets().isEmpty()
				&& !DiscoverTopicService.getInstance().getTopics().isEmpty());
		int topics = DiscoverTopicService.getInstance().getTopics().size();

		DiscoverSecretService.getInstance().clear();
		DiscoverTopicService.getInstance().clear();
		Secret hot = DiscoverSecretService.getInstance().getFeedModule(FeedType.HOT).getSecrets().get(0);
		assertEquals(sid, hot.getId());
		assertEquals("hot one", hot.getContent());
		assertEquals(1, hot.getCommentCounts());
		assertEquals(topics, DiscoverTopicService.getInstance().getTopics().size());
	}

	@Test
	public void orgSquareSecretsKeepTheirOrganizationsAndATopicKeepsOnlyItsLatestPage() {
		DiscoverSecretService discover = DiscoverSecretService.getInstance();
		BaseFeedModule square = discover.getFeedModule(FeedType.ORG_SQUARE);
		square.setSecrets(new ArrayList<Secret>(Arrays.asList(
				orgSecret("o1", new Organization("org1", "Campus", OrganizationType.SCHOOL)),
				orgSecret("o2", new Organization("org1", "Campus", OrganizationType.SCHOOL)),
				orgSecret("o3", new Organization("org2", "Office", OrganizationType.COMPANY)))));
		discover.saveFeedModule(square);
		discover.getCacheTopicFeedModule("t1").setSecrets(new ArrayList<Secret>(Arrays.asList(secret("a"), secret("b"))));
		discover.saveTopicFeedModule("t1", discover.getCacheTopicFeedModule("t1"));
		discover.getCacheTopicFeedModule("t1").setSecrets(new ArrayList<Secret>(Arrays.asList(secret("c"))));
		discover.saveTopicFeedModule("t1", discover.getCacheTopicFeedModule("t1"));

		DiscoverSecretService.getInstance().clear();
		Map<String, Organization> orgs = new HashMap<String, Organization>();
		for (Secret read : DiscoverSecretService.getInstance().getFeedModule(FeedType.ORG_SQUARE).getSecrets()) {
			orgs.put(read.getId(), ((OrgSecret) read).getOrganization());
		}
		assertEquals(3, orgs.size());
		assertEquals("Campus", orgs.get("o2").getName());
		assertEquals(OrganizationType.COMPANY, orgs.get("o3").getType());
		List<Secret> topic = DiscoverSecretService.getInstance().getCacheTopicFeedModule("t1").getSecrets();
		assertEquals(1, topic.size());
		assertEquals("c", topic.get(0).getId());
	}

	@Test
	public void chatPreviewsAreReloadedFromTheirFileWithTimeLeftCountedDown() throws Exception {
		MobileSecretChat timed = new MobileSecretChat("s1", "secret1", "content", null, false);
		timed.setRemainTimeInMs(60000L);
		MobileGroupChat muted = new MobileGroupChat("g1");
		muted.setNotifyNewMessage(false);
		ChatDataCenter.getInstance().clear();
		ChatDataCenter.getInstance().setChatPreviews(new ArrayList<MobilePreview>(Arrays.asList(
				new MobileChatPreview(timed, null, 3, null, false, new Date()),
				new MobileChatPreview(muted, null, 5, null, false, new Date()),
				new MobileSysNotificationPreview(new MobileSysNotification("n1", "news", "text", new Date()), 2))),
				System.currentTimeMillis() - 10000);
		ChatDataCenter.getInstance().updateMaxAsReadIdByChatId("g1", "m9");

		ChatDataCenter.getInstance().clear();
		ChatDataCenter.getInstance().loadChatPreviewsFromFile();
		StandIn.waitUntil(() -> ChatDataCenter.getInstance().getChatPreviews().size() == 3);
		ChatDataCenter chats = ChatDataCenter.getInstance();
		long left = ((MobileSecretChat) chats.getChatPreviewByChatId("s1").getChat()).getRemainTimeInMs();
		assertTrue(left + " left", left > 0 && left <= 50000);
		assertEquals(5, chats.getUnreadChatCount());
		assertTrue(chats.hasUnreadChat());
		assertEquals("m9", chats.getMaxAsReadMsgIds().get("g1"));
		assertEquals(Integer.valueOf(5), RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(PreferencesHelper.class)
				.getPrivate(Integer.class, "unread_chat_message_count", null));
	}

	@Test
	public void savingChatPreviewsLeavesTheirLatestMessagesInMemory() throws Exception {
		List<MobileChatMessage> latest = new ArrayList<MobileChatMessage>(Arrays.<MobileChatMessage>asList(new MobileChatSysMessage("m1", "hi", new Date())));
		MobileChatPreview preview = new MobileChatPreview(new MobileGroupChat("g2"), null, 1, latest, true, new Date());
		ChatDataCenter.getInstance().clear();
		ChatDataCenter.getInstance().setChatPreviews(new ArrayList<MobilePreview>(Arrays.<MobilePreview>asList(preview)), System.currentTimeMillis());
		ChatDataCenter.getInstance().setRead("g2");
		final CountDownLatch saved = new CountDownLatch(1);
		ThreadUtils.runInBackground(saved::countDown);
		assertTrue(saved.await(30, TimeUnit.SECONDS));
		assertEquals(1, preview.getLatestMessages().size());
	}

	@Test
	public void aChatMarkedReadWhileCachedPreviewsLoadStaysRead() throws Exception {
		ChatDataCenter.getInstance().clear();
		ChatDataCenter.getInstance().updateMaxAsReadIdByChatId("g1", "m1");
		ChatDataCenter.getInstance().clear();
		final CountDownLatch busy = new CountDownLatch(1);
		ThreadUtils.runInBackground(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		ChatDataCenter.getInstance().loadChatPreviewsFromFile();
		ChatDataCenter.getInstance().updateMaxAsReadIdByChatId("g2", "m2");
		busy.countDown();
		StandIn.waitUntil(() -> ChatDataCenter.getInstance().getMaxAsReadMsgIds().containsKey("g1"));
		assertEquals("m2", ChatDataCenter.getInstance().getMaxAsReadMsgIds().get("g2"));
	}

	private static Secret secret(String id) {
		Secret secret = new Secret();
		secret.setId(id);
		secret.setContent("secret " + id);
		return secret;
	}

	private static OrgSecret orgSecret(String id, Organization organization) {
		OrgSecret secret = new OrgSecret();
		secret.setId(id);
		secret.setContent("secret " + id);
		secret.setOrganization(organization);
		return secret;
	}

	private static ChatMessage message(String chatId, String msgId, long time, int status, String text) {
		ChatMessage message = ChatMessage.genDefaultInstance(chatId, "u1", null, true);
		message.setMsgId(msgId);
		message.setTime(time);
		message.setStatus(status);
		ChatMsgText item = new ChatMsgText();
		item.setContent(text);
		message.setChatMsgItem(item);
		return message;
	}

	private static Notification notification(String secretId, String content, boolean aboutLike) {
		Secret secret = new Secret();
		secret.setId(secretId);
		secret.setContent(content);
		Notification notification = new Notification();
		notification.setSecret(secret);
		notification.setAboutLike(aboutLike);
		notification.setAboutComment(!aboutLike);
		notification.setNumAboutLike(aboutLike ? 4 : 0);
		return notification;
	}
}
