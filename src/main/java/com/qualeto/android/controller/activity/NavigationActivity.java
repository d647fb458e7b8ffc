package com.qualeto.android.controller.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.NavigationTab;
import com.qualeto.android.controller.SingleChatInfoActivityFactory;
import com.qualeto.android.controller.fragment.ChatsFragment;
import com.qualeto.android.controller.fragment.DiscoverFragment;
import com.qualeto.android.controller.fragment.FeedsFragment;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.CheckUpdateTask;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.controller.task.LoadInvitationTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.LocationHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UnreadNotificationService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import android.support.v4.app.FragmentTabHost;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;
import com.qualeto.model.service.JacksonMapper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationActivity extends TrackedRoboFragmentActivity {

	private static final Logger logger = LoggerFactory
			.getLogger(NavigationActivity.class);

	public static final int LOAD_DATA_TYPE_DEFAULT = 0;
	public static final int LOAD_DATA_TYPE_REFRESH_LIST = 1;
	public static final int LOAD_DATA_TYPE_SCROLL_TO_SMALL_CIRCLE_ITEM = 2;

	public static final String EXTRA_LOAD_DATA_TYPE = "loadDataType";
	public static final String EXTRA_CHECK_UPDATE = "checkUpdate";
	public static final String EXTRA_AUTHENTICATION_INVALID = "authenticationInvalid";
	private static final String EXTRA_NAVIGATION_TAB_TAG = "navigationTabTag";

	@Inject
	private FileHelper fileHelper;
	@Inject
	private LocationHelper locationHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private UnreadNotificationService unreadNotificationService;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private UserService userService;

	private FragmentTabHost tabHost;
	private boolean useActionBarAsNavi = false;
	private ChatManager chatManager;
	private View postContainer;

	private NavigationTab feedTab;
	private NavigationTab chatTab;
	private NavigationTab discoverTab;

	private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
	private ScreenReceiver screenReceiver;

	public static Intent createIntent(Context context, int loadDataType) {
		Intent intent = new Intent(context, NavigationActivity.class);
		intent.putExtra(EXTRA_LOAD_DATA_TYPE, loadDataType);
		// NEW_TASK allows starting from a non-activity context. CLEAR_TOP removes activities
		// stacked above an existing instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static void startFrom(Context context, int loadDataType) {
		Intent intent = createIntent(context, loadDataType);
		context.startActivity(intent);
	}

	public static void startFrom(Context context, String tabTag) {
		context.startActivity(createIntent(context, tabTag));
	}

	public static void startFromImageShare(Context context, String imagePath) {
		Intent intent = createIntent(context, LOAD_DATA_TYPE_REFRESH_LIST);
		intent.putExtra("imagePath", imagePath);
		context.startActivity(intent);
	}

	public static void startFrom(Context context, boolean isNewUser) {
		Intent intent = createIntent(context, LOAD_DATA_TYPE_REFRESH_LIST);
		intent.putExtra("is_new_user", isNewUser);
		context.startActivity(intent);
	}

	public static void startFrom(Context context, MobileGroupChat groupChat,
			int flag) {
		Intent intent = createIntent(context,
				NavigationTab.NavigationTabType.CHAT.name());
		// The caller's flag is added on top of NEW_TASK and CLEAR_TOP.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | flag);
		intent.putExtra("chat", groupChat);
		context.startActivity(intent);
	}

	private static Intent createIntent(Context context, String tabTag) {
		Intent intent = createIntent(context, LOAD_DATA_TYPE_DEFAULT);
		intent.putExtra(EXTRA_NAVIGATION_TAB_TAG, tabTag);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On either logout path nothing below runs, so tabHost, chatTab and the listeners stay
		// null. unregisterReceivers and processTabExtra have to tolerate that.
		boolean isAuthenticated = userService.checkAuthentication(false);
		if (!isAuthenticated) {
			logout();
		} else {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null
					&& bundle.getBoolean(EXTRA_AUTHENTICATION_INVALID)) {
				logout();
			} else {
				initActionBar();
				this.setContentView(R.layout.activity_navigation);
				if (useActionBarAsNavi) {
					getActionBar().setBackgroundDrawable(null);
					getActionBar().hide();
				}

				chatManager = ManagerCenter.getInstance().getChatManager();
				setupTabHost();
				registerReceivers();

				locationHelper.requestLocation(true);

				if (isAuthenticated) {
					initExtra(bundle);
				}

				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				screenReceiver = new ScreenReceiver();
				registerReceiver(screenReceiver, filter);

				// Runs after setupTabHost, because it needs chatTab and tabHost.
				processTabExtra(getIntent());

			}
		}
	}

	/**
	 * Must run before setContentView, because Window.requestFeature is only accepted before
	 * content is added. It also sets useActionBarAsNavi, which setContentView's caller,
	 * setupTabHost and addTab all read.
	 */
	private void initActionBar() {
		// Action bar tabs are used only where ActionBar offers setTabsShowAtBottom
		Method setTabsShowAtBottom = null;
		try {
			setTabsShowAtBottom = Class.forName("android.app.ActionBar")
					.getMethod("setTabsShowAtBottom", boolean.class);
			useActionBarAsNavi = true;
		} catch (Exception e) {
			logger.warn("Ignore this warnning  ", e);
		}

		if (useActionBarAsNavi) {
			ActionBar bar = getActionBar();
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			bar.setDisplayHomeAsUpEnabled(false);
			bar.setDisplayShowTitleEnabled(false);
			bar.setDisplayShowHomeEnabled(false);
			try {
				setTabsShowAtBottom.invoke(bar, true);

				Method setBackButtonDrawable = Class
						.forName("android.app.ActionBar").getMethod(
								"setBackButtonDrawable", Drawable.class);
				setBackButtonDrawable.invoke(bar, getResources().getDrawable(
						R.drawable.ic_back));
			} catch (Exception e) {
				logger.warn("Ignore this warnning  ", e);
			}
		} else {
			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The branches are exclusive: EXTRA_CHECK_UPDATE is only read here when the load type is
		// neither refresh nor scroll. The refresh path still checks it through initExtra.
		// processTabExtra runs in every case.
		if (intent.getBooleanExtra(EXTRA_AUTHENTICATION_INVALID, false)) {
			logout();
		} else if (intent.getIntExtra(EXTRA_LOAD_DATA_TYPE,
				LOAD_DATA_TYPE_DEFAULT) == LOAD_DATA_TYPE_REFRESH_LIST) {
			FeedsFragment feedsFragment = getFeedsFragment();
			if (feedsFragment != null) {
				feedsFragment.loadData(LOAD_DATA_TYPE_REFRESH_LIST);
			}
			initExtra(intent.getExtras());
		} else if (intent.getIntExtra(EXTRA_LOAD_DATA_TYPE,
				LOAD_DATA_TYPE_DEFAULT) == LOAD_DATA_TYPE_SCROLL_TO_SMALL_CIRCLE_ITEM) {
			FeedsFragment feedsFragment = getFeedsFragment();
			if (feedsFragment != null) {
				feedsFragment
						.loadData(LOAD_DATA_TYPE_SCROLL_TO_SMALL_CIRCLE_ITEM);
			}
		} else if (intent.getBooleanExtra(EXTRA_CHECK_UPDATE, false)) {
			checkUpdate(false);
		}
		processTabExtra(intent);
	}

	/**
	 * Switches to the chat tab only when the tab-tag extra equals CHAT's name, and passes the
	 * intent on to the chats fragment. A non-empty "imagePath" opens the post chooser for that
	 * image. If setup never ran, it only logs.
	 */
	private void processTabExtra(Intent intent) {
		if (chatTab != null && chatTab.getTabType() != null) {
			if (StringUtils.equals(
					intent.getStringExtra(EXTRA_NAVIGATION_TAB_TAG), chatTab
							.getTabType().name())) {
				tabHost.setCurrentTab(NavigationTab.NavigationTabType.CHAT
						.ordinal());
				ChatsFragment chatsFragment = getChatsFragment();
				if (chatsFragment != null) {
					chatsFragment.onNewIntent(intent);
				}
			}
			if (StringUtils.isNotEmpty(intent.getStringExtra("imagePath"))) {
				showPostContainer(intent.getStringExtra("imagePath"), null,
						null);
			}
		} else if (chatTab == null) {
			logger.error("chatTab == null and tabHost = " + tabHost);
		} else {
			logger.error("chatTab.getTabType() == null and chatTab.getView() = "
					+ chatTab.getView());
		}
	}

	private void initExtra(Bundle bundle) {
		ChatsFragment chatsFragment = getChatsFragment();
		if (chatsFragment != null) {
			chatsFragment.loadChats();
		}

		new GetPushConfTask(this).execute();
		new LoadInvitationTask(this, true).execute((LoadInvitationTask.OnLoadInvitationTaskCallback) null);

		try {
			AccountManager accountManager = AccountManager.get(this);
			Account account = new Account(userService.getAppUserInfo()
					.getPhoneNumber(), Constants.ContactSync.TYPE);
			// addAccountExplicitly returns false when the account already exists, so sync settings
			// are enabled only when it is first added.
			if (accountManager.addAccountExplicitly(account, null, null)) {
				ContentResolver.setMasterSyncAutomatically(true);
				ContentResolver.setSyncAutomatically(account,
						"com.android.contacts", true);
			}
			if (PreferencesHelper.get("notify_upload_contacts", false)) {
				Utils.notifyUploadContacts(Constants.ContactsUploadType.NOTIFY, account, accountManager);
			} else if (!fileHelper.exists("contacts", true)) {
				Utils.notifyUploadContacts(Constants.ContactsUploadType.ALL, account, accountManager);
			}
		} catch (JacksonMapper.JacksonException e) {
			logger.error("Fail to add account for contacts sync. Exception: "
					+ e.getMessage());
		}

		if (bundle != null && bundle.getBoolean(EXTRA_CHECK_UPDATE)) {
			checkUpdate(false);
		} else if (Utils.beforeYesterday(prefHelper.getPublic(long.class,
				"last_check_update_date", 0L))) {
			checkUpdate(true);
		}

		unreadNotificationService.schedule();

		if (bundle != null && bundle.getBoolean("is_new_user")) {
			loadBeginnerGuidanceData();
		}

		if (prefHelper.getPrivate(boolean.class, "shareSmallCircle", true)) {
			new LoadInvitationTask(this, true).execute((LoadInvitationTask.OnLoadInvitationTaskCallback) null);
		}
	}

	private void checkUpdate(boolean updateSelf) {
		new CheckUpdateTask(this, updateSelf).execute();
	}

	private void registerReceivers() {
		// Maps each changed preference key to the tab badge it feeds. The listener is kept in a
		// field so unregisterReceivers can remove the same instance.
		sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				if ("unread_friend_feed_count".equals(key)
						|| "unread_organization_feed_count".equals(key)
						|| "unread_notification_count".equals(key)) {
					updateFeedTabBadgeOrRedDot();
				} else if ("unread_chat_message_count_from_service"
						.equals(key)) {
					// A missing key reads as -1, which never equals a non-negative count, so chat
					// previews reload. Otherwise they reload only when the service count and the
					// manager's count differ.
					if (chatManager.getUnreadChatCount() != prefHelper
							.getPrivate(int.class, key, -1)) {
						chatManager.loadChatPreviews();
					}
				} else if ("unread_chat_message_count".equals(key)) {
					updateChatTabBadgeOrRedDot();
				} else if ("latest_version_name".equals(key)
						|| "unread_new_group_chat_Count".equals(key)
						|| "unread_new_red_envelope_count".equals(key)) {
					updateDiscoverTabBadgeOrRedDot();
				}
			}
		};

		prefHelper.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
	}

	/**
	 * findFragmentByTag returns null until a fragment with this tag exists, so callers check for
	 * null. feedTab must already be set by setupTabHost.
	 */
	public FeedsFragment getFeedsFragment() {
		return (FeedsFragment) getSupportFragmentManager().findFragmentByTag(
				feedTab.getTabType().name());
	}

	public ChatsFragment getChatsFragment() {
		return (ChatsFragment) getSupportFragmentManager().findFragmentByTag(
				chatTab.getTabType().name());
	}

	public DiscoverFragment getDiscoverFragment() {
		return (DiscoverFragment) getSupportFragmentManager()
				.findFragmentByTag(discoverTab.getTabType().name());
	}

	private void setupTabHost() {
		tabHost = (FragmentTabHost) this.findViewById(android.R.id.tabhost);
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

		// Tabs are added in NavigationTabType order, so a tab's index equals its enum ordinal.
		// setCurrentTab(type.ordinal()) and the tab.getPosition() checks rely on this, so
		// reordering these calls changes which tab they act on.
		feedTab = addTab(NavigationTab.NavigationTabType.FEED);
		chatTab = addTab(NavigationTab.NavigationTabType.CHAT);
		discoverTab = addTab(NavigationTab.NavigationTabType.DISCOVER);
		if (useActionBarAsNavi) {
			tabHost.setVisibility(View.GONE);
			findViewById(R.id.line).setVisibility(View.GONE);
		} else {
			// Tapping the current tab refreshes its list. Tapping another tab switches to it and
			// refreshes only if needed. The fragment is looked up before the switch, so it can be
			// null on the first visit.
			feedTab.getView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					FeedsFragment feedsFragment = getFeedsFragment();
					if (tabHost.getCurrentTab() == feedTab.getTabType()
							.ordinal()) {
						if (feedsFragment != null) {
							feedsFragment.loadData(LOAD_DATA_TYPE_REFRESH_LIST);
						}
					} else {
						tabHost.setCurrentTab(feedTab.getTabType().ordinal());
						if (feedsFragment != null) {
							feedsFragment.refreshIfNeed();
						}
					}
				}
			});

			chatTab.getView().setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					ChatsFragment chatsFragment = getChatsFragment();
					if (tabHost.getCurrentTab() == chatTab.getTabType()
							.ordinal()) {
						if (chatsFragment != null) {
							chatsFragment.locateUnreadChat();
						}
					} else {
						tabHost.setCurrentTab(chatTab.getTabType().ordinal());
						if (chatsFragment != null) {
							chatsFragment.refreshIfNeed();
						}
					}
				}
			});
		}

		// Pending guidances left from loadBeginnerGuidanceData are shown whenever FEED becomes
		// current, until a click or back press clears them.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (NavigationTab.NavigationTabType.FEED.name().equals(tabId)
						&& !Utils.isEmpty(beginnerPostSecretGuidances)) {
					showBeginnerPostSecretGuidance(beginnerPostSecretGuidances);
				}
			}
		});

		updateFeedTabBadgeOrRedDot();
		updateChatTabBadgeOrRedDot();
		updateDiscoverTabBadgeOrRedDot();
	}

	private NavigationTab addTab(
			NavigationTab.NavigationTabType navigationTabType) {

		NavigationTab navigationTab = new NavigationTab(navigationTabType);
		View view = null;

		if (useActionBarAsNavi) {
			// In action bar mode the action bar tabs drive the hidden tabHost by position. A
			// tabHost tab is still added for each type so fragments are created under the type's
			// name as tag.
			ActionBar.Tab tab = getActionBar()
					.newTab()
					.setCustomView(R.layout.main_action_bar_navigation_tab)
					.setTabListener(new ActionBar.TabListener() {
						public void onTabSelected(ActionBar.Tab tab,
								FragmentTransaction ft) {
							tabHost.setCurrentTab(tab.getPosition());
						}

						public void onTabUnselected(ActionBar.Tab tab,
								FragmentTransaction ft) {

						}

						public void onTabReselected(ActionBar.Tab tab,
								FragmentTransaction ft) {
							if (tab.getPosition() == NavigationTab.NavigationTabType.FEED
									.ordinal()) {
								FeedsFragment feedsFragment = getFeedsFragment();
								if (feedsFragment != null) {
									feedsFragment
											.loadData(LOAD_DATA_TYPE_REFRESH_LIST);
								}
							}
							if (tab.getPosition() == NavigationTab.NavigationTabType.CHAT
									.ordinal()) {
								ChatsFragment chatFragment = getChatsFragment();
								if (chatFragment != null) {
									getChatsFragment().locateUnreadChat();
								}
							}

						}
					});

			view = tab.getCustomView();
			getActionBar().addTab(tab);

			tabHost.addTab(tabHost.newTabSpec(navigationTab.getTabType().name())
					.setIndicator(navigationTabType.name()),
					navigationTab.getTabType().getTabContentClass(), null);
		} else {
			view = LayoutInflater.from(this).inflate(
					R.layout.main_navigation_tab, null);
			tabHost.addTab(
					tabHost.newTabSpec(navigationTab.getTabType().name())
							.setIndicator(view),
					navigationTab.getTabType().getTabContentClass(), null);
		}

		navigationTab.setView(view, useActionBarAsNavi);

		return navigationTab;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is removed before the dialog is shown, so the message appears only once.
		if (prefHelper.getPublic(boolean.class, "close_password_lock", false)) {
			prefHelper.removePublic("close_password_lock");
			AlertDialogBuilder dialog = new AlertDialogBuilder(this,
					displayMetrics, eventManager);
			dialog.setMessage(R.string.dialog_message_closed_password_lock);
			dialog.setNeutralButton(R.string.default_negative_button_text_only,
					null);
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		tabHost = null;
		unreadNotificationService.stop();
		locationHelper.stopLocation();
		unregisterReceivers();
	}

	private void updateFeedTabBadgeOrRedDot() {

		int friendsFeedUnreadCount = prefHelper
				.getPrivate(int.class, "unread_friend_feed_count", 0);
		int organizationFeedUnreadCount = prefHelper
				.getPrivate(int.class, "unread_organization_feed_count", 0);
		int notificationUnreadCount = prefHelper.getPrivate(int.class,
				"unread_notification_count", 0);
		// The number shows unread notifications; the red dot marks unread friend or organization
		// feeds.
		feedTab.showBadgeOrRedDot(notificationUnreadCount,
				friendsFeedUnreadCount > 0 || organizationFeedUnreadCount > 0);

	}

	private void updateChatTabBadgeOrRedDot() {
		chatTab.showBadgeOrRedDot(chatManager.getUnreadChatCount(),
				chatManager.hasUnreadChat());
	}

	private void updateDiscoverTabBadgeOrRedDot() {
		boolean hasLatestVersion = prefHelper.getPublic(String.class,
				"latest_version_name", null) != null;
		// The badge is the sum of both counts, e.g. 2 new group chats + 1 red envelope = 3. Any
		// stored version name sets the dot.
		int discoverUnreadCount = prefHelper.getPrivate(int.class,
				"unread_new_group_chat_Count", 0)
				+ prefHelper.getPrivate(int.class,
						"unread_new_red_envelope_count", 0);

		discoverTab.showBadgeOrRedDot(discoverUnreadCount, hasLatestVersion);
	}

	private void showBeginnerPostSecretGuidance(
			final List<MobileGuidance> guidances) {
		MobclickAgent.onEvent(this, "beginner_post_secret_guidance",
				"首页新手引导浮层出现的次数");
		// After a ViewStub inflates, its id is no longer in the hierarchy and the inflated root
		// takes its place. So the inflated id is looked up first, and the stub only on the first
		// call.
		View tempView = findViewById(R.id.beginner_post_secret_guidance);
		if (tempView == null) {
			tempView = ((ViewStub) findViewById(R.id.beginner_guidance_stub))
					.inflate();
		}
		final View beginnerPostSecretGuidanceView = tempView;
		final View indicatorView = beginnerPostSecretGuidanceView
				.findViewById(R.id.indicator);
		final View newSecretView = findViewById(R.id.new_secret);

		final ImageView iconView = (ImageView) beginnerPostSecretGuidanceView
				.findViewById(R.id.icon);
		iconView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MobclickAgent.onEvent(NavigationActivity.this,
						"beginner_post_secret_guidance", "首页点击浮层+发布按钮的次数");
				Utils.startAnimation(beginnerPostSecretGuidanceView,
						AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.fade_out), View.GONE);
				PublishSecretActivity.startFrom(NavigationActivity.this, null,
						null, guidances, FeedType.CIRCLE);
				beginnerPostSecretGuidances.clear();
			}
		});

		final TextView contentView = (TextView) beginnerPostSecretGuidanceView
				.findViewById(R.id.content);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				iconView.performClick();
			}
		});

		// The 500 ms delay lets newSecretView and iconView be laid out first, since getWidth and
		// getLeft read 0 before layout. The indicator is centred over newSecretView, e.g. width
		// 120, icon 80, left 300 gives x = 20 + 300 = 320.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int x = (newSecretView.getWidth() - iconView.getWidth()) / 2
						+ newSecretView.getLeft();
				int y = (newSecretView.getHeight() - iconView.getHeight()) / 2
						+ newSecretView.getTop();
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) indicatorView
						.getLayoutParams();
				params.leftMargin = x;
				params.topMargin = y;
				indicatorView.requestLayout();
				Utils.startAnimation(beginnerPostSecretGuidanceView,
						AnimationUtils.loadAnimation(getApplicationContext(),
								R.anim.fade_in), View.VISIBLE);
			}
		}, 500L);
	}

	private void showPostContainer(final String imagePath,
			final MobileGuidance guidance, final List<MobileGuidance> guidances) {
		// The stub can be inflated only once, so the inflated view is cached here and reused on
		// later calls.
		if (postContainer == null) {
			postContainer = ((ViewStub) findViewById(R.id.post_secret_container_stub))
					.inflate();
		}
		Utils.setVisibility(postContainer, View.VISIBLE);

		Animation alphaAnimation = new AlphaAnimation(0.1F, 1.0F);
		alphaAnimation.setDuration(200);
		postContainer.startAnimation(alphaAnimation);

		// Rotates the close icon 45 degrees about its centre. Fill-after keeps it rotated after
		// the animation ends.
		Animation rotateAnimation = new RotateAnimation(0, 45,
				Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF,
				0.5F);
		rotateAnimation.setDuration(300);
		rotateAnimation.setFillAfter(true);
		postContainer.findViewById(R.id.post_close).startAnimation(
				rotateAnimation);

		Animation scaleAnimation = AnimationUtils.loadAnimation(this,
				R.anim.post_secret_scale_set);
		postContainer.findViewById(R.id.post_title)
				.startAnimation(scaleAnimation);
		postContainer.findViewById(R.id.post_friends_container)
				.startAnimation(scaleAnimation);
		postContainer.findViewById(R.id.post_organization_container)
				.startAnimation(scaleAnimation);

		if (userService.getMyOrganization() != null) {
			// The organization type is mapped by ordinal. Both enums must keep their constants in
			// the same order.
			OrganizationType orgType = OrganizationType.values()[userService
					.getMyOrganization().getType().ordinal()];
			((TextView) postContainer.findViewById(R.id.post_organization_name))
					.setText(orgType.getOrgTypeText(getResources()));
			postContainer
					.findViewById(R.id.ic_post_organization)
					.setBackgroundResource(
							orgType == OrganizationType.COMPANY ? R.drawable.ic_post_company
									: R.drawable.ic_post_school);
		} else {
			postContainer.findViewById(R.id.ic_post_organization)
					.setBackgroundResource(R.drawable.ic_post_unknown);
		}

		postContainer.findViewById(R.id.ic_post_friends).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PublishSecretActivity.startFrom(
								NavigationActivity.this, imagePath, guidance,
								guidances, FeedType.CIRCLE);
						// The container is hidden 500 ms later, after the publish screen has been
						// started.
						ThreadUtils.postDelayed(new Runnable() {
							@Override
							public void run() {
								Utils.setVisibility(postContainer, View.GONE);
							}
						}, 500L);
					}
				});

		postContainer.findViewById(R.id.ic_post_organization)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Without an organization, the user is first sent to OrgInfoActivity
						// carrying the publish intent. Request 31 in onActivityResult starts a
						// returned "postSecretIntent" with request code 0.
						if (userService.getMyOrganization() == null) {
							OrgInfoActivity.startFromPostSecret(
									NavigationActivity.this,
									PublishSecretActivity.createIntent(
											NavigationActivity.this, imagePath,
											guidance, FeedType.ORGANIZATION));
						} else {
							PublishSecretActivity.startFrom(
									NavigationActivity.this, imagePath,
									guidance, guidances, FeedType.ORGANIZATION);
						}
						ThreadUtils.postDelayed(new Runnable() {
							@Override
							public void run() {
								Utils.setVisibility(postContainer, View.GONE);
							}
						}, 500L);
					}
				});
	}

	private void hidePostContainer() {
		Animation alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
		alphaAnimation.setDuration(300);
		alphaAnimation.setInterpolator(new AccelerateInterpolator());
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Utils.setVisibility(postContainer, View.GONE);
			}
		});
		postContainer.startAnimation(alphaAnimation);
	}

	/**
	 * This and the other clickOn methods are layout click handlers. Most pass the click on to the
	 * current feeds or chats fragment.
	 */
	public void clickOnPublishAnonymously(View v) {
		showPostContainer(null, null, null);
	}

	public void clickOnClosePost(View v) {
		hidePostContainer();
	}

	public void clickOnPublishSecretByGuidance(View v) {
		showPostContainer(null, (MobileGuidance) v.getTag(), null);
	}

	public void clickOnNotification(View v) {
		getFeedsFragment().clickOnNotification();
	}

	public void clickOnAnswerByFriend(View v) {
		getFeedsFragment().clickOnAnswerByFriend(v);
	}

	public void clickOnRefreshGuidanceCard(View v) {
		getFeedsFragment().clickOnRefreshGuidanceCard(v);
	}

	public void clickOnRepairContactUnauthorized(View v) {
		WebViewActivity.startForResultWithPath(this, "contacts");
	}

	public void clickOnCloseNearbyCard(View v) {
		getFeedsFragment().clickOnCloseNearbyCard();
	}

	public void clickOnCloseOrgCard(View v) {
		getFeedsFragment().clickOnCloseOrgCard();
	}

	public void clickOnEnableNearby(View v) {
		getFeedsFragment().clickOnEnableNearby(v);
	}

	public void clickOnEnableAccessLocationAuth(View v) {
		WebViewActivity.startWithPath(this, "location");
	}

	public void clickOnEnableOrg(View v) {
		getFeedsFragment().clickOnEnableOrg(v);
	}

	public void clickOnLikeSecret(View v) {
		getFeedsFragment().clickOnLikeSecret(v);
	}

	public void clickOnUnlock(View v) {
		getFeedsFragment().clickOnUnlock(v);
	}

	public void clickOnCloseGuidance(View v) {
		getFeedsFragment().clickOnCloseGuidance(v);
	}

	public void clickOnInviteFriends(View v) {
		clickOnCloseShareSmallCircleCard(v);
		InviteActivity.startFrom(this);
	}

	public void clickOnCloseShareSmallCircleCard(View v) {
		getFeedsFragment().clickOnCloseShareSmallCircleCard();
	}

	public void clickOnNewChat(View v) {
		((ChatsFragment) getSupportFragmentManager().findFragmentByTag(
				chatTab.getTabType().name())).showChatOptionsPopup(v);
	}

	public void clickOnChatInfo(View v) {
		ChatSession chatSession = (ChatSession) v
				.getTag(R.id.chat_preview_tag);
		if (chatSession != null) {
			switch (chatSession.getChatSessionType()) {
			case ChatSession.ChatSessionType.CHAT:
			case ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT:
				MobileChat chat = chatSession.getChat();
				if (chat instanceof MobileSecretChat) {
					String secretId = (String) v.getTag();
					SecretActivity
							.startActivityForResult(this, secretId, null, false);
				} else if (chat instanceof MobileGroupSingleChat) {
					SingleChatInfoActivityFactory.startFrom(this,
							(MobileSingleChat) chat);
				} else if (chat instanceof MobileGroupChat) {
					GroupChatInfoMemberActivity.startFrom(this,
							(MobileGroupChat) chat);
				}
				break;
			case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
				KnockChatListActivity.startFrom(this);
				break;
			default:
				break;
			}
		}
	}

	public void clickOnChat(View v) {
		ChatSession chatSession = (ChatSession) v
				.getTag(R.id.chat_preview_tag);
		// Session types 0 and 1 open the chat by its class, 2 the knock list, 3 system
		// notifications; other values do nothing. The chat is marked unread when its unread count
		// is non-zero.
		switch (chatSession.getChatSessionType()) {
		case ChatSession.ChatSessionType.CHAT:
		case ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT:
			MobileChat chat = chatSession.getChat();
			if (chat instanceof MobileSingleChat) {
				SingleChatActivity.startFrom(this, (MobileSingleChat) chat,
						chatSession.getUnreadCount() != 0L);
			} else if (chat instanceof MobileGroupChat) {
				GroupChatActivity.startFrom(this, (MobileGroupChat) chat);
			}
			break;
		case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
			KnockChatListActivity.startFrom(this);
			break;
		case ChatSession.ChatSessionType.SYS_NOTIFICATION:
			SysNotificationActivity.startFrom(this);
			break;
		default:
			break;
		}
	}

	/**
	 * The push service is stopped by starting it with the MQTT stop extra.
	 */
	private void clearUserStateAndStopPushService() {
		userService.logoutAndClean();
		Intent i = new Intent(this, PushService.class);
		i.putExtra(PushService.MQTT_STOP_INTENT, true);
		startService(i);
	}

	/**
	 * Clears user state, stops background services, opens account guidance and finishes this
	 * activity.
	 */
	private void logout() {
		clearUserStateAndStopPushService();
		unreadNotificationService.stop();
		AccountGuidanceActivity.start(this);
		finish();
	}

	private void unregisterReceivers() {
		// Both null checks cover the logout path in onCreate, where nothing was registered.
		if (sharedPreferenceChangeListener != null) {
			prefHelper.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
			sharedPreferenceChangeListener = null;
		}

		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			FeedsFragment feedsFragment = getFeedsFragment();
			switch (requestCode) {
			case Constants.RequestCode.SECRET_ACTIVITY:
				if (feedsFragment != null) {
					feedsFragment.refreshFeedList(false);
				}
				break;
			case Constants.RequestCode.SETTINGS_ACTIVITY:
				if (feedsFragment != null) {
					feedsFragment.setNeedRefresh();
				}
				break;
			case Constants.RequestCode.ORG_INFO_ACTIVITY:
				if (userService.getMyOrganization() != null) {
					if (feedsFragment != null) {
						feedsFragment.updateOrganizationTab();
						feedsFragment.setTabByFeedType(
								FeedType.ORGANIZATION, true);
					}
					if (data != null) {
						if (data.getParcelableExtra("postSecretIntent") != null) {
							startActivityForResult(
									(Intent) data
											.getParcelableExtra("postSecretIntent"),
									Constants.RequestCode.PUBLISH_SECRET_ACTIVITY);
						}
					}
				}
				break;
			case Constants.RequestCode.PUBLISH_SECRET_ACTIVITY:
				if (feedsFragment != null) {
					FeedType postToFeedType = null;
					if (data != null) {
						postToFeedType = (FeedType) data
								.getSerializableExtra("postToFeedType");
					}
					// A result without "postToFeedType" counts as a CIRCLE post.
					if (postToFeedType == null) {
						postToFeedType = FeedType.CIRCLE;
					}
					feedsFragment.publishedSecret(postToFeedType);
				}
				break;
			case Constants.RequestCode.SEND_ANONYMOUS_LETTER_ACTIVITY:
				ChatsFragment chatsFragment = getChatsFragment();
				if (chatsFragment != null) {
					chatsFragment.loadChats();
				}
				break;
			case Constants.RequestCode.WEB_VIEW_ACTIVITY:
				if (feedsFragment != null) {
					feedsFragment.uploadContact();
				}
			default:
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		View beginnerPostSecretGuidanceView = findViewById(R.id.beginner_post_secret_guidance);
		if (beginnerPostSecretGuidanceView != null
				&& beginnerPostSecretGuidanceView.isShown()) {
			MobclickAgent.onEvent(this, "beginner_post_secret_guidance",
					"首页点击取消的次数");
			Utils.startAnimation(beginnerPostSecretGuidanceView,
					AnimationUtils.loadAnimation(getApplicationContext(),
							R.anim.fade_out), View.GONE);
			beginnerPostSecretGuidances.clear();
		} else if (postContainer != null && postContainer.isShown()) {
			hidePostContainer();
		} else {
			super.onBackPressed();
		}
	}

	private List<MobileGuidance> beginnerPostSecretGuidances;

	/**
	 * The guidance list is stored even when isDisplay is false, so a later switch to FEED still
	 * shows it. The overlay is posted with runOnUiThread and shown now only if FEED is current.
	 */
	private void loadBeginnerGuidanceData() {
		new HttpAsyncTask(this, true) {
			@Override
			public JsonNode call() throws Exception {
				JsonNode response = httpHelper.get("guidance/newbie",
						Collections.emptyMap());
				JsonNode ret = getResponseData(response);
				final boolean isDisplay = httpHelper.parse(ret, boolean.class,
						"isDisplay");
				final List<MobileGuidance> guidances = httpHelper
						.parse(ret,
								new TypeReference<List<MobileGuidance>>() {
								}, "guidances");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						beginnerPostSecretGuidances = guidances;
						if (isDisplay
								&& !Utils.isEmpty(beginnerPostSecretGuidances)
								&& tabHost != null
								&& tabHost.getCurrentTab() == NavigationTab.NavigationTabType.FEED
										.ordinal()) {
							showBeginnerPostSecretGuidance(beginnerPostSecretGuidances);
						}
					}
				});
				return null;
			}
		}.execute();
	}

	/**
	 * Registered at runtime in onCreate, as SCREEN_OFF is not delivered to manifest receivers. It
	 * opens the lock screen only if the app is in the foreground, the user is authenticated and a
	 * lock password is stored.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				if (MainApplication.isActive()
						&& Utils.isAppOnForeground(getApplicationContext())) {
					boolean isAuthenticated = userService
							.checkAuthentication(false);
					boolean isPasswordLockValid = prefHelper.getPublic(
							String.class, "lock_password", null) != null;
					if (isAuthenticated && isPasswordLockValid) {
						PasswordLockActivity
								.startFromApplication(
										getApplicationContext(),
										PasswordLockActivity.PasswordOperationType.VALID);
					}
				}
			}
		}
	}
}
