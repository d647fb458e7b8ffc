/*
 * Keeps one process-wide registry that builds and holds a single instance of each API handler.
 * Every getter follows the same pattern: its field is null until the first call, which constructs
 * the handler, and later calls return that same object. reset drops only the static registry
 * reference. The next getInstance builds a new registry with all handler fields null, so each
 * getter constructs a fresh handler on its next call.
 */
package com.qualeto.android.mimi.api;

/**
 * Creates each handler lazily, on its getter's first call. Handler constructors register their
 * URLs with RequestManager, so a handler's responses are dispatched only after its getter has been
 * called once.
 */
public class HandlerRegistry {
	/**
	 * Set on the first getInstance call and cleared again by reset.
	 */
	private static HandlerRegistry INSTANCE = null;
	
	private AuthController authController;
	private SecretFeedHandler2 secretFeedHandler2;
	private SecretFeedHandler secretFeedHandler;
	private ChatMessageManager chatMessageManager;
	private NotificationHandler notificationHandler;
	private GroupChatHandler groupChatHandler;
	private GroupChatListHandler groupChatListHandler;
	private CircleApi circleApi;
	private ChatBanHandler chatBanHandler;
	private StatisticsReporter statisticsReporter;
	private OrgValidationApi orgValidationApi;
	private LabelSecretsHandler labelSecretsHandler;
	private SurveyApi surveyApi;
	private CommentApi commentApi;
	
	/**
	 * The check-then-create has no locking; it returns the same registry until reset is called.
	 */
	public static HandlerRegistry getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new HandlerRegistry();
		}
		return INSTANCE;
	}
	
	/**
	 * Private, so getInstance is the only way to obtain a registry.
	 */
	private HandlerRegistry() {
		
	}
	
	/**
	 * The handler is constructed on the first call only; because construction registers its URLs,
	 * responses for them are dispatched from then on.
	 */
	public AuthController getAuthController() {
		if (authController == null) {
			authController = new AuthController();
		}
		return authController;
	}
	
	public SecretFeedHandler2 getSecretFeedHandler2() {
		if (secretFeedHandler2 == null) {
			secretFeedHandler2 = new SecretFeedHandler2();
		}
		return secretFeedHandler2;
	}

	public SecretFeedHandler getSecretFeedHandler() {
		if (secretFeedHandler == null) {
			secretFeedHandler = new SecretFeedHandler();
		}
		return secretFeedHandler;
	}

	public ChatMessageManager getChatMessageManager() {
		if (chatMessageManager == null) {
			chatMessageManager = new ChatMessageManager();
		}
		return chatMessageManager;
	}

	public NotificationHandler getNotificationHandler() {
		if (notificationHandler == null) {
			notificationHandler = new NotificationHandler();
		}
		return notificationHandler;
	}
	
	public GroupChatHandler getGroupChatHandler() {
		if (groupChatHandler == null) {
			groupChatHandler = new GroupChatHandler();
		}
		return groupChatHandler;
	}
	
	public GroupChatListHandler getGroupChatListHandler() {
		if (groupChatListHandler == null) {
			groupChatListHandler = new GroupChatListHandler();
		}
		return groupChatListHandler;
	}

	public CircleApi getCircleApi() {
		if (circleApi == null) {
			circleApi = new CircleApi();
		}
		return circleApi;
	}
	
	public ChatBanHandler getChatBanHandler() {
		if (chatBanHandler == null) {
			chatBanHandler = new ChatBanHandler();
		}
		return chatBanHandler;
	}
	
	public StatisticsReporter getStatisticsReporter() {
		if (statisticsReporter == null) {
			statisticsReporter = new StatisticsReporter();
		}
		return statisticsReporter;
	}
	
	public OrgValidationApi getOrgValidationApi() {
		if (orgValidationApi == null) {
			orgValidationApi = new OrgValidationApi();
		}
		return orgValidationApi;
	}
	
	public LabelSecretsHandler getLabelSecretsHandler() {
		if (labelSecretsHandler == null) {
			labelSecretsHandler = new LabelSecretsHandler();
		}
		return labelSecretsHandler;
	}
	
	public SurveyApi getSurveyApi() {
		if (surveyApi == null) {
			surveyApi = new SurveyApi();
		}
		return surveyApi;
	}
	
	public CommentApi getCommentApi() {
		if (commentApi == null) {
			commentApi = new CommentApi();
		}
		return commentApi;
	}
	
	/**
	 * Only the static reference is cleared; fields of this registry object are not touched, and
	 * anyone still holding it keeps its handlers.
	 */
	public void reset() {
		INSTANCE = null;
	}
}
