/*
 * Hosts the main screen, a four-tab host for feed, discover, chat and mine whose fragments are
 * found by the tab enum's name, and first runs start-up checks that may send the user to another
 * screen. onCreate works in a fixed order: login check, onboarding and upgrade redirects,
 * action-bar probe, layout, tabs, preference listener, initial data load, then routing of the
 * launching intent. onNewIntent repeats the loading and routing for intents delivered to the
 * running instance. Badges on the feed, chat and mine tabs are recomputed whenever settingsStore
 * reports a change to a watched key. The initialized flag records that set-up finished, and
 * onDestroy tears down only in that case.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.ActionBar.TabListener;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewStub;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TabWidget;
import android.widget.TextView;
import android.support.v4.app.FragmentTabHost;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ChatMessageManager;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.domain.GuidanceNewbieResp;
import com.qualeto.android.mimi.push.PushService;
import com.qualeto.android.mimi.services.UnreadCountPoller;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.task.AppUpdateCheckRequest;
import com.qualeto.android.mimi.task.InvitationCheckTask;
import com.qualeto.android.mimi.task.PushSyncRequest;
import com.qualeto.android.mimi.task.ResumeHelper;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.ChatInfoLauncher;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.authenticator.AccountGuidanceActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupApplicationChatListActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatInfoMemberActivity;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatInfoOwnerActivity;
import com.qualeto.android.mimi.ui.activities.chat.KnockChatListActivity;
import com.qualeto.android.mimi.ui.activities.chat.SingleChatActivity;
import com.qualeto.android.mimi.ui.activities.circle.CircleSplitsActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgGuideActivity;
import com.qualeto.android.mimi.ui.activities.publish.PublishSecretActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.activities.sysnotify.SysNotificationActivity;
import com.qualeto.android.mimi.ui.apdaters.DialogFactory;
import com.qualeto.android.mimi.ui.apdaters.circle.GuessOrgInfoActivity;
import com.qualeto.android.mimi.ui.creategroup.ChatListFragment;
import com.qualeto.android.mimi.ui.fragments.discover.DiscoverFragment;
import com.qualeto.android.mimi.ui.feeds.HomeFeedsFragment;
import com.qualeto.android.mimi.ui.widgets.CircleSelectorPopup;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.MainTabItem;
import com.qualeto.android.mimi.ui.widgets.MainTabItem.MainNaviTab;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CacheUpgrader;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.EventReporter.TrackEvent;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every static start helper builds its intent through createIntent, so each launch carries a
 * loadDataType extra and the NEW_TASK and CLEAR_TOP flags.
 */
public class NavigationActivity extends BaseMimiActivity {
    private static final Logger logger = LoggerFactory.getLogger(NavigationActivity.class);

    /**
     * Wrappers for the four tab views, each built by createTab during initTabs; the tab enum's
     * name is also the fragment tag used by the getFeedFragment, getChatFragment and
     * getDiscoverFragment lookups.
     */
    private MainTabItem feedTab;
    private MainTabItem discoverTab;
    private MainTabItem chatTab;
    private MainTabItem mineTab;

    private LocationHelper locationHelper;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Set in setupActionBar when setTabsShowAtBottom is found by reflection; when true, tabs are
     * shown by the action bar and tabHost's own widget is hidden, but tabHost still does the
     * fragment switching.
     */
    private boolean actionBarTabsSupported;
    /**
     * The circle selector opened by showPublishDialog; onBackPressed hides it instead of leaving
     * the screen while it is showing.
     */
    private CircleSelectorPopup publishPopup;

    private UnreadCountPoller unreadCountPoller;
    private FragmentTabHost tabHost;
    /**
     * True only once onCreate has reached its end; onDestroy uses it to skip teardown of objects
     * that an early return never set up.
     */
    private boolean initialized;
    /**
     * Newbie guidance items stored by fetchNewbieGuidance; the feed tab's change listener shows
     * the overlay while this list is non-empty, and using or dismissing the overlay clears it.
     */
    private List<Guidance> guidances;
    private ChatMessageManager chatMessageManager;
    /**
     * Created on the first onResume and reused on every later resume.
     */
    private ResumeHelper resumeHelper;

    /**
     * onNewIntent reads loadDataType: 1 refreshes the feed and reruns loadInitialData, 2 only
     * passes action 2 to the feed, and 0, the default, does neither. The flags start a new task
     * when needed and clear activities stacked above an existing instance.
     */
    public static Intent createIntent(Context context, int loadDataType) {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("loadDataType", loadDataType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public static void startWithLoadType(Context context, int loadType) {
        context.startActivity(createIntent(context, loadType));
    }

    /**
     * handleNavigationIntent compares the tag with the CHAT enum name; any other tag selects no
     * tab.
     */
    public static void startWithTab(Context context, String tabTag) {
        context.startActivity(createTabIntent(context, tabTag));
    }

    /**
     * Load type 1 also refreshes the feed; handleNavigationIntent then sees the non-empty
     * imagePath and opens the publish selector for it.
     */
    public static void startWithImage(Context context, String path) {
        Intent intent = createIntent(context, 1);
        intent.putExtra("imagePath", path);

        context.startActivity(intent);
    }

    /**
     * is_new_user makes loadInitialData fetch newbie guidance; guide_setting_organization makes
     * redirectToGuideIfNeeded, during onCreate, start GuessOrgInfoActivity and finish this screen
     * before any UI is built.
     */
    public static void startWithGuide(Context context, boolean guideSettingOrganization, boolean isNewUser) {
        Intent intent = createIntent(context, 1);
        intent.putExtra("is_new_user", isNewUser);
        intent.putExtra("guide_setting_organization", guideSettingOrganization);

        context.startActivity(intent);
    }

    private static Intent createTabIntent(Context context, String tabTag) {
        Intent intent = createIntent(context, 0);
        intent.putExtra("navigationTabTag", tabTag);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned before anything else because exitToAccountGuidance, which the next check may
        // call, stops this poller.
        unreadCountPoller = AppModels.getInstance().getUnreadCountPoller();
        boolean loggedIn = userService.isLoggedIn();
        Bundle bundle = getIntent().getExtras();

        // Leaves before any UI, tabs or services are set up. initialized stays false, so onDestroy
        // skips stopping unreadCountPoller and locationHelper; locationHelper is never assigned on this path.
        if (!loggedIn || (bundle != null && bundle.getBoolean("authenticationInvalid"))) {

            exitToAccountGuidance();
            return;
        }

        // A redirect target has already been started; finishing here leaves that screen in front
        // and skips all set-up below, so initialized stays false.
        if (redirectToGuideIfNeeded()) {
            finish();
            return;
        }

        // Must come before setContentView, because the non-action-bar branch calls requestFeature,
        // which the platform accepts only before content is set.
        setupActionBar();

        setContentView(R.layout.activity_navigation);
        // In action-bar tab mode the bar's background is cleared and the bar is hidden; createTab
        // still adds its tabs to it later.
        if (actionBarTabsSupported) {
            getActionBar().setBackgroundDrawable(null);
            getActionBar().hide();
        }

        // Fetched before initTabs because initTabs ends with updateChatBadge, which calls into
        // this manager.
        chatMessageManager = HandlerRegistry.getInstance().getChatMessageManager();

        // initTabs must run before loadInitialData and handleNavigationIntent, since both reach
        // fragments through the tab wrappers and use tabHost.
        initTabs();
        registerPreferenceListener();

        if (loggedIn) {

            loadInitialData(bundle);
        }
        IntentFilter screenOffIntentFilter = new IntentFilter();
        screenOffIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        handleNavigationIntent(getIntent());
        // Assigned only on the full set-up path; onDestroy stops it only when initialized is true.
        locationHelper = AppModels.getInstance().getLocationHelper();
        initialized = true;
    }

    /**
     * Returns true after starting another screen, and onCreate then finishes this one. Checks run
     * in this priority: onboarding contact-upload step, organization setup and circle following
     * (all three only while the user guide is incomplete), then a pending cache upgrade, then the
     * guide_setting_organization extra. Returns false when none applies.
     */
    private boolean redirectToGuideIfNeeded() {
        if (!appContainer.getUserSettingsCache().isCompleteUserGuide()) {
            int onboardStep = appContainer.getUserSettingsCache().getGuideContactUploadMode();
            // The friend-circle step applies only when the step is not 3, the user is new and that
            // screen was not skipped. Example: step 1 for a new user who did not skip starts
            // EnableFriendCircleActivity1.
            if (!((onboardStep == 3) ||
                    (!appContainer.getUserSettingsCache().isNewUser() || appContainer.getUserSettingsCache()
                            .isSkipEnableFriendCircleActivity()))) {

                if (onboardStep == 0) {
                    EnableFriendCircleActivity.start(this);
                } else if (onboardStep == 1) {
                    EnableFriendCircleActivity1.start(this);
                } else if (onboardStep == 2) {
                    EnableFriendCircleActivity2.start(this);
                }

                return true;
            }

            // Organization setup is offered only when the profile has no organization, no
            // organization appeal is pending, and the post-register setup was not skipped.
            UserProfile profile = userService.getUserSettings().getProfile();
            if (profile.getAppOrganizationV2() == null &&
                    !profile.isAppealingOrganization() &&
                    !appContainer.getUserSettingsCache().isSkipSetOrgAfterRegisterActivity()) {
                SetOrgGuideActivity.start(this);
                return true;
            }

            // Circle following is offered when the profile subscribes to no circles and that
            // screen has not been flagged in the settings cache.
            if (AppUtils.isCollectionEmpty(userService.getUserSettings().getProfile().getSubscribedCircles()) &&
                    !appContainer.getUserSettingsCache().isFollowCircleActivity()) {
                FollowCircleActivity.start(this);
                return true;
            }
        }

        if (CacheUpgrader.needsUpgrade()) {
            DataUpgradeActivity.start(this);
            return true;
        }

        Bundle bundle = getIntent().getExtras();
        if (null != bundle && bundle.getBoolean("guide_setting_organization")) {
            GuessOrgInfoActivity.start(this);
            return true;
        }

        return false;
    }

    /**
     * Probes by reflection for setTabsShowAtBottom; when the lookup fails the exception is only
     * logged and actionBarTabsSupported stays false.
     */
    @SuppressWarnings("unchecked")
    private void setupActionBar() {
        Method m = null;
        try {

            Class c = Class.forName("android.app.ActionBar");
            m = c.getMethod("setTabsShowAtBottom", boolean.class);
            actionBarTabsSupported = true;
        } catch (Exception e) {
            logger.warn("Ignore this warnning  ", e);
        }

        if (actionBarTabsSupported) {
            ActionBar ab = getActionBar();

            ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(false);

            // The back-button drawable is set inside the same try, so if invoking
            // setTabsShowAtBottom throws, that step is skipped too; tab mode stays on either way.
            try {
                m.invoke(ab, true);

                Class c = Class.forName("android.app.ActionBar");
                m = c.getMethod("setBackButtonDrawable", Drawable.class);

                m.invoke(ab, getResources().getDrawable(R.drawable.ic_back));
            } catch (Exception e) {
                logger.warn("Ignore this warnning  ", e);
            }
        } else {
            // Without action-bar tabs the window title is removed and tabHost's own tab widget is
            // used.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
    }

    /**
     * For an intent delivered to this instance, authenticationInvalid logs out and leaves;
     * otherwise at most one of load type 1, load type 2 or checkUpdate is acted on, in that
     * priority. Load type 1 reruns loadInitialData with the new extras, so the background requests
     * and the poller start again. Navigation routing runs after every branch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("authenticationInvalid", false)) {
            exitToAccountGuidance();
        } else if (intent.getIntExtra("loadDataType", 0) == 1) {
            HomeFeedsFragment fragment = getFeedFragment();
            if (fragment != null) {
                fragment.handleFeedAction(1);
            }

            loadInitialData(intent.getExtras());
        } else if (intent.getIntExtra("loadDataType", 0) == 2) {
            HomeFeedsFragment fragment = getFeedFragment();
            if (fragment != null) {
                fragment.handleFeedAction(2);
            }

        } else if (intent.getBooleanExtra("checkUpdate", false)) {
            checkAppUpdate(false);
        }

        handleNavigationIntent(intent);
    }

    /**
     * Only a navigationTabTag equal to the CHAT name selects a tab; it does so by enum ordinal,
     * which relies on that ordinal matching the position at which initTabs added the tab. The chat
     * fragment then receives the intent. A non-empty imagePath opens the publish selector whatever
     * the tag. When the chat wrapper or its enum value is missing, this only logs.
     */
    private void handleNavigationIntent(Intent intent) {
        if (chatTab != null && chatTab.getTab() != null) {

            if (StringUtils.equals(intent.getStringExtra("navigationTabTag"), chatTab.getTab().name())) {
                tabHost.setCurrentTab(MainTabItem.MainNaviTab.CHAT.ordinal());
                ChatListFragment fragment = getChatFragment();
                if (fragment != null) {
                    fragment.handleNewIntent(intent);
                }
            }

            if (StringUtils.isNotEmpty(intent.getStringExtra("imagePath"))) {
                showPublishDialog(intent.getStringExtra("imagePath"));
            }
        } else if (chatTab == null) {
            logger.error("chatTab == null and tabHost = " + tabHost);

        } else {
            logger.error("chatTab.getTabType() == null and chatTab.getView() = " + chatTab.getView());
        }
    }

    /**
     * Starts the per-login background work: chat sessions (only if the chat fragment already
     * exists), push sync, invitation check, contact sync, an update check, the unread poller, and
     * for new users the guidance fetch.
     */
    private void loadInitialData(Bundle bundle) {
        ChatListFragment fragment = getChatFragment();
        if (fragment != null) {
            fragment.loadSessions();
        }

        new PushSyncRequest(this).execute();
        new InvitationCheckTask(this, true).start(null);
        syncContactUpdates();
        // An explicit checkUpdate extra runs a check that may prompt; without it a silent check
        // runs only when no contacts are pending, so with pending contacts and no extra no check
        // runs here.
        if (bundle != null && bundle.getBoolean("checkUpdate")) {
            checkAppUpdate(false);
        } else if (AppUtils.isCollectionEmpty(appContainer.getFeedModuleCache().getPendingContacts())) {
            checkAppUpdate(true);
        }
        unreadCountPoller.start();

        if (bundle != null && bundle.getBoolean("is_new_user")) {
            fetchNewbieGuidance();
        }
    }

    /**
     * Picks at most one contact upload type and uploads only after the user confirms the
     * permission prompt. After a relogin it only clears the relogin flag. Otherwise the priority
     * is: notify flag gives NOTIFY, unauthorized flag gives ALL, a full sync older than a week
     * gives ALL, a partial sync older than a day gives PART. Example: both flags false, full sync
     * three days ago and partial sync two days ago: the week test fails, the day test passes, and
     * PART is offered.
     */
    private void syncContactUpdates() {
        if (appContainer.getUserSettingsCache().isRelogin()) {
            appContainer.getUserSettingsCache().setRelogin(false);
        } else {
            ContactUploader.UploadType selectedType = null;
            // The notify and unauthorized flags are cleared as soon as they are chosen, so a
            // declined prompt does not bring them back.
            if (appContainer.getUserSettingsCache().isNotifyUploadContacts()) {
                selectedType = ContactUploader.UploadType.NOTIFY;
                appContainer.getUserSettingsCache().setNotifyUploadContacts(false);
            } else if (appContainer.getUserSettingsCache().isContactUnauthorized()) {
                selectedType = ContactUploader.UploadType.ALL;
                appContainer.getUserSettingsCache().setContactUnauthorized(false);
            } else if (AppUtils.isOlderThanOneWeek(PreferenceStore.getLong("last_update_contact_all_time", 0L))) {
                selectedType = ContactUploader.UploadType.ALL;
            } else if (AppUtils.isOlderThanOneDay(PreferenceStore.getLong("last_update_contact_part_time", 0L))) {
                selectedType = ContactUploader.UploadType.PART;
            }

            if (selectedType != null) {
                // Copied into a final local so the anonymous callback can capture it.
                final ContactUploader.UploadType tmpType = selectedType;
                PrePermissionHelper.showContactPrompt(this, displayMetrics, getEventBus(), new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onPositive() {
                        ContactUploader.getInstance().upload(tmpType);
                    }

                    @Override
                    public void onNegative() {
                        // do nothing
                    }
                });
            }
        }
    }

    private void checkAppUpdate(boolean noPrompt) {
        new AppUpdateCheckRequest(this, noPrompt).execute();
    }

    /**
     * Maps settingsStore keys to screen updates: the notification count refreshes the feed badge,
     * the chat and group-chat counts the chat badge, and the version and organization keys the
     * mine badge. Keys not listed are ignored.
     */
    private void registerPreferenceListener() {
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("unread_notification_count".equals(key)) {
                    updateFeedBadge();
                } else if ("unread_chat_message_count_from_service".equals(key)) {
                    // The service's count is compared with the manager's own count, and previews
                    // reload only when they differ; the -1 default differs from any count of zero
                    // or more, so a missing value also triggers a reload.
                    if (chatMessageManager.countUnreadMessages() != settingsStore.getUserValue(Integer.TYPE, key, -1)) {
                        chatMessageManager.loadChatPreviews();
                    }
                } else if ("unread_chat_message_count".equals(key)
                        || "unread_new_friend_group_chat_count".equals(key)
                        || "unread_new_organization_group_chat_count".equals(key)
                        || "unread_new_crowd_croup_chat_count".equals(key)) {

                    updateChatBadge();
                } else if ("latest_version_name".equals(key)
                        || "organization_splits".equals(key)
                        || "organizationValidationNeeded".equals(key)
                        || "first_organization_need_validation_reddot".equals(key)) {
                    updateMineBadge();
                } else if ("unread_group_application_chat_message_count_from_service".equals(key)) {
                    // The group-application count from the service is copied into the session
                    // cache under that fixed local session id, then a refresh event lets listeners
                    // redraw.
                    appContainer.getSessionCache().setUnreadCount("local_session_id_group_application",
                            settingsStore.getUserValue(Long.TYPE, key, 0L));
                    chatMessageManager.postRefreshEvent();
                } else if ("update_profile".equals(key)) {
                    // Reloads the profile only when the flag reads true; a change to false does
                    // nothing.
                    boolean isUpdated = settingsStore.getUserValue(Boolean.TYPE, "update_profile", false);
                    if (isUpdated) {
                        UserProfileLoader.getInstance().reloadProfile(NavigationActivity.this);
                    }
                }
            }
        };
        // The listener is kept in a field so unregisterPreferenceListener can remove the same
        // instance.
        settingsStore.addListener(preferenceListener);
    }

    /**
     * Finds the fragment by the enum name that createTab used as the tab spec tag; returns null
     * before tabHost has created it, and needs initTabs to have run because feedTab is
     * dereferenced.
     */
    public HomeFeedsFragment getFeedFragment() {
        return (HomeFeedsFragment) getSupportFragmentManager().findFragmentByTag(feedTab.getTab().name());
    }

    public ChatListFragment getChatFragment() {
        return (ChatListFragment) getSupportFragmentManager().findFragmentByTag(chatTab.getTab().name());
    }

    public DiscoverFragment getDiscoverFragment() {
        return (DiscoverFragment) getSupportFragmentManager().findFragmentByTag(discoverTab.getTab().name());
    }

    /**
     * Left empty, so a call to this from the base class does nothing on this screen.
     */
    @Override
    protected void navigateToFeed() {
    }

    /**
     * Adds the tabs in the order feed, discover, chat, mine; tab indexes elsewhere are compared
     * with enum ordinals, which assumes the enum uses this same order.
     */
    private void initTabs() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        tabHost.getTabWidget().setShowDividers(TabWidget.SHOW_DIVIDER_NONE);

        feedTab = createTab(MainTabItem.MainNaviTab.FEED);
        discoverTab = createTab(MainTabItem.MainNaviTab.DISCOVER);
        chatTab = createTab(MainTabItem.MainNaviTab.CHAT);
        mineTab = createTab(MainTabItem.MainNaviTab.MINE);

        // In action-bar mode selection comes from the action bar's TabListener, so the click
        // listeners below are set only on tabHost's own indicators.
        if (actionBarTabsSupported) {
            tabHost.setVisibility(View.GONE);
        } else {
            // Each indicator replaces the default tab click: tapping the current tab acts on its
            // fragment (feed action 1, discover refresh, chat scroll to unread, nothing for mine),
            // and tapping another tab switches to it and, for discover, chat and mine, reports a
            // navigation event.
            feedTab.getView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    HomeFeedsFragment fragment = getFeedFragment();
                    if (tabHost.getCurrentTab() == feedTab.getTab().ordinal()) {
                        if (fragment != null) {
                            fragment.handleFeedAction(1);
                        }
                    } else {
                        tabHost.setCurrentTab(feedTab.getTab().ordinal());
                    }
                }
            });

            discoverTab.getView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DiscoverFragment fragment = getDiscoverFragment();
                    if (tabHost.getCurrentTab() == discoverTab.getTab().ordinal()) {
                        if (fragment != null) {
                            fragment.refreshCurrentTab();
                        }
                    } else {
                        EventReporter.reportEvent(TrackEvent.NAVIGATION_DISCOVER);
                        tabHost.setCurrentTab(discoverTab.getTab().ordinal());
                    }
                }
            });

            chatTab.getView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ChatListFragment fragment = getChatFragment();

                    if (tabHost.getCurrentTab() == chatTab.getTab().ordinal()) {

                        if (fragment != null) {
                            fragment.scrollToUnread();
                        }
                    } else {
                        // The fragment was looked up before the switch; if it did not exist yet,
                        // the reload below is skipped.
                        tabHost.setCurrentTab(chatTab.getTab().ordinal());
                        if (fragment != null) {
                            fragment.reloadIfAdapterReady();
                        }
                        EventReporter.reportEvent(TrackEvent.NAVIGATION_CHAT);
                    }
                }
            });

            mineTab.getView().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (tabHost.getCurrentTab() != mineTab.getTab().ordinal()) {
                        tabHost.setCurrentTab(mineTab.getTab().ordinal());
                        EventReporter.reportEvent(TrackEvent.NAVIGATION_MINE);
                    }
                }
            });
        }

        // Runs on every tab change, including those forwarded from the action bar, so entering the
        // feed tab while guidances is non-empty shows the overlay again.
        tabHost.setOnTabChangedListener(new OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (MainNaviTab.FEED.name().equals(tabId) &&
                        !AppUtils.isCollectionEmpty(guidances)) {
                    NavigationActivity.this.showBeginnerGuidance(guidances);
                }
            }
        });

        // Initial badge values; the preference listener keeps them current afterwards.
        updateFeedBadge();
        updateChatBadge();
        updateMineBadge();
    }

    /**
     * Registers one tab with tabHost, tagged with the enum name and backed by the enum's fragment
     * class, and returns the wrapper bound to its view. In action-bar mode a matching action-bar
     * tab is also added, whose custom view becomes the badge view and whose listener forwards
     * selection to tabHost by position.
     */
    private MainTabItem createTab(MainNaviTab tab) {
        MainTabItem item = new MainTabItem(tab);

        View view = null;

        if (actionBarTabsSupported) {
            TabListener tabListener = new TabListener() {

                @Override
                public void onTabSelected(Tab tab, FragmentTransaction ft) {
                    // Action-bar positions equal tabHost indexes because both receive their tabs
                    // in the same calls; selecting the feed tab reports no event.
                    tabHost.setCurrentTab(tab.getPosition());
                    if (tab.getPosition() == MainNaviTab.DISCOVER.ordinal()) {
                        EventReporter.reportEvent(TrackEvent.NAVIGATION_DISCOVER);
                    } else if (tab.getPosition() == MainNaviTab.CHAT.ordinal()) {
                        EventReporter.reportEvent(TrackEvent.NAVIGATION_CHAT);
                    } else if (tab.getPosition() == MainNaviTab.MINE.ordinal()) {
                        EventReporter.reportEvent(TrackEvent.NAVIGATION_MINE);
                    }
                }

                @Override
                public void onTabReselected(Tab tab, FragmentTransaction ft) {
                    if (tab.getPosition() == MainNaviTab.FEED.ordinal()) {
                        HomeFeedsFragment fragment = getFeedFragment();
                        if (fragment != null) {
                            fragment.handleFeedAction(1); // 刷新
                        }
                    } else if (tab.getPosition() == MainNaviTab.CHAT.ordinal()) {
                        ChatListFragment fragment = getChatFragment();
                        if (fragment != null) {
                            fragment.scrollToUnread();
                        }
                    } else if (tab.getPosition() == MainNaviTab.DISCOVER.ordinal()) {
                        DiscoverFragment fragment = getDiscoverFragment();
                        if (fragment != null) {
                            fragment.refreshCurrentTab();
                        }
                    }
                }

                @Override
                public void onTabUnselected(Tab tab, FragmentTransaction ft) {
                }
            };

            Tab actionTab = getActionBar().newTab().setCustomView(R.layout.main_action_bar_navigation_tab)
                    .setTabListener(tabListener);
            view = actionTab.getCustomView();

            getActionBar().addTab(actionTab);
            // The indicator here is just the name text, since tabHost's widget is hidden in this
            // mode.
            TabSpec tabSpec = tabHost.newTabSpec(item.getTab().name()).setIndicator(tab.name());
            tabHost.addTab(tabSpec, item.getTab().getFragmentClass(), null);
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.main_navigation_tab, null);
            TabSpec tabSpec = tabHost.newTabSpec(item.getTab().name()).setIndicator(view);
            tabHost.addTab(tabSpec, item.getTab().getFragmentClass(), null);
        }

        item.bindView(view, actionBarTabsSupported);

        return item;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A one-shot device flag: it is removed before the dialog is shown, so the message appears
        // once each time the flag is set.
        if (settingsStore.getDeviceValue(Boolean.TYPE, "close_password_lock", false)) {
            settingsStore.removeDeviceValue("close_password_lock");
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            builder.setMessage(R.string.dialog_message_closed_password_lock);
            builder.setNeutralButton(R.string.default_negative_button_text_only, null);
            builder.show();
        }

        // The helper outlives single resumes; each resume calls it again.
        if (resumeHelper == null) {
            resumeHelper = new ResumeHelper(this);
        }
        resumeHelper.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (initialized) {
            // Nulling tabHost makes a guidance response that arrives after destruction skip
            // touching the tabs.
            tabHost = null;

            unreadCountPoller.stop();
            locationHelper.stop();

            unregisterPreferenceListener();
        }
    }

    private void updateFeedBadge() {
        // The count shows as a badge only when it is above zero.
        int count = settingsStore.getUserValue(Integer.TYPE, "unread_notification_count", 0);
        feedTab.updateBadge(count, count > 0, true);
    }

    private void updateMineBadge() {
        // A dot with no number shows when any holds: a newer version name is stored, organization
        // splits is set, or validation is needed while its red-dot flag is on. That flag defaults
        // to true, so a needed validation shows the dot until the flag is stored as false.
        boolean showBadge = settingsStore.getDeviceValue(String.class, "latest_version_name", null) != null ||
                settingsStore.getUserValue(Boolean.TYPE, "organization_splits", false) ||
                (settingsStore.getUserValue(Boolean.TYPE, "organizationValidationNeeded", false) &&
                        settingsStore.getUserValue(Boolean.TYPE, "first_organization_need_validation_reddot", true));
        mineTab.updateBadge(0, showBadge, true);
    }

    private void updateChatBadge() {
        int friendGroupChatCount = settingsStore.getUserValue(Integer.TYPE, "unread_new_friend_group_chat_count", 0);
        int organizationGroupChatCount = settingsStore.getUserValue(Integer.TYPE,
                "unread_new_organization_group_chat_count", 0);
        int crowdGroupChatCount = settingsStore.getUserValue(Integer.TYPE,
                "unread_new_crowd_croup_chat_count", 0);
        // The number passed is the manager's unread message count; the dot also shows for new
        // group chats. Example: friend 0, organization 2, crowd 0 gives a total of 2, so the dot
        // shows even with no unread sessions.
        int totalGroupChat = friendGroupChatCount + organizationGroupChatCount + crowdGroupChatCount;
        chatTab.updateBadge(chatMessageManager.countUnreadMessages(),
                chatMessageManager.hasUnreadSessions() || totalGroupChat > 0, true);
    }

    /**
     * Shows the overlay pointing at the publish button. The stub is inflated on first use and
     * later calls find the inflated view by its own id. Tapping the icon or the text fades it out,
     * opens publishing with the guidances and clears the list.
     */
    private void showBeginnerGuidance(final List<Guidance> guidances) {
        EventReporter.reportEventWithValue(TrackEvent.BEGINNER_POST_SECRET_GUIDANCE,
                "首页新手引导浮层出现的次数");

        View appGuidance = findViewById(R.id.beginner_post_secret_guidance);
        if (appGuidance == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.beginner_guidance_stub);
            appGuidance = stub.inflate();
        }

        final View indicator = appGuidance.findViewById(R.id.indicator);

        final View newSecret = findViewById(R.id.new_secret);

        final ImageView icon = (ImageView) appGuidance.findViewById(R.id.icon);

        final View guidanceRoot = appGuidance;
        icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventReporter.reportEventWithValue(TrackEvent.BEGINNER_POST_SECRET_GUIDANCE,
                        "首页点击浮层+发布按钮的次数");
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                AppUtils.startAnimationThenSetVisibility(guidanceRoot, animation, View.GONE);

                PublishSecretActivity.startWithGuidance(NavigationActivity.this, null, null, guidances, FeedType.FRIEND);
                // Both callers pass this same field, so clearing it stops onTabChanged from
                // showing the overlay again.
                NavigationActivity.this.guidances.clear();
            }
        });

        // Click on content is also to trigger onClick on the icon.
        TextView content = (TextView) appGuidance.findViewById(R.id.content);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                icon.performClick();
            }
        });

        // Waits 500 ms so newSecret and icon report laid-out positions, then centres the indicator
        // over newSecret. Example: newSecret left 600 and width 120 with icon width 80 give
        // leftMargin 600 + (120 - 80) / 2 = 620.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int leftMargin = newSecret.getLeft() + (newSecret.getWidth() - icon.getWidth()) / 2;
                int topMargin = newSecret.getTop() + (newSecret.getHeight() - icon.getHeight()) / 2;

                MarginLayoutParams params = (MarginLayoutParams) indicator.getLayoutParams();
                params.leftMargin = leftMargin;
                params.topMargin = topMargin;

                indicator.requestLayout();

                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                AppUtils.startAnimationThenSetVisibility(guidanceRoot, animation, View.VISIBLE);
            }
        }, 500);
    }

    /**
     * Opens the circle selector for an image; the chosen feed type sets the route: the friend feed
     * directly, the organization feed through SetOrgActivity first when the user has no
     * organization (carrying the publish intent to start afterwards), or the selected circle.
     */
    public void showPublishDialog(String path) {
        final String imagePath = path;
        publishPopup =  DialogFactory.showCircleSelector(this, new CircleFeedClickHandler(this) {
            @Override
            public void onFeedItemClick(View v, FeedCircleSelection feedCircleSelection) {
                switch (feedCircleSelection.getFeedType()) {
                    case FRIEND:
                        PublishSecretActivity.startWithGuidance(NavigationActivity.this, imagePath, null, null, FeedType.FRIEND);
                        break;
                    case ORGANIZATION:
                        if (userService.getAppOrganization() == null) {
                            Intent intent = PublishSecretActivity.newIntentWithGuidance(NavigationActivity.this, imagePath, null, FeedType.ORGANIZATION);
                            SetOrgActivity.start(NavigationActivity.this, intent);
                        } else {
                            PublishSecretActivity.startForCircleImage(NavigationActivity.this, userService.getAppOrganization().getId(), userService.getAppOrganization().getName(), imagePath, FeedType.ORGANIZATION);
                        }
                        break;
                    case CIRCLE:
                        PublishSecretActivity.startForCircleImage(NavigationActivity.this, feedCircleSelection.getCircle().getId(), feedCircleSelection.getCircle().getName(), imagePath, FeedType.CIRCLE);
                        break;
                }
            }

            @Override
            public void openCircleSplits(final Circle.CircleType circleType) {
                ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(NavigationActivity.this, getResources().getDisplayMetrics(), eventBus);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.goon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CircleSplitsActivity.start(NavigationActivity.this, circleType);
                    }
                });
                builder.setMessage(getString(R.string.circle_splits_dialog_message, getOrgOrCrowdName(circleType)));
                builder.show();
            }
        });
    }

    /**
     * CROWD reads the profile's crowd and every other type reads the organization; returns an
     * empty string, not null, when that one is missing.
     */
    public String getOrgOrCrowdName(Circle.CircleType circleType) {
        if (circleType == Circle.CircleType.CROWD) {
            if (userService.getUserSettings().getProfile().getAppCrowd() != null) {
                return userService.getUserSettings().getProfile().getAppCrowd().getName();
            }
        } else {
            if (userService.getAppOrganization() != null) {
                return userService.getAppOrganization().getName();
            }
        }

        return "";
    }

    /**
     * Click handler bound from a view: the session comes from the view's chat_preview_tag, and a
     * missing tag does nothing. SecretSingleChat is tested first, so a secret chat opens the
     * secret itself, using the view's plain tag as its id, even if it is also a SingleChatBase.
     */
    public void clickOnChatInfo(View view) {
        ChatSession session = (ChatSession) view.getTag(R.id.chat_preview_tag);
        if (session != null) {
            switch (session.getType()) {

                case ChatSession.ChatSessionType.CHAT:
                    ChatBase chat = appContainer.getChatBaseCache().getBase(session.getSessionId());
                    if (chat instanceof SecretSingleChat) {
                        SecretActivity.start(NavigationActivity.this, (String) view.getTag(), FeedType.ALL, false);
                    } else if (chat instanceof SingleChatBase) {
                        ChatInfoLauncher.openChatInfo(NavigationActivity.this, chat.getChatId());
                    } else if (chat instanceof GroupChat) {
                        GroupChat groupChat = (GroupChat)chat;
                        if (groupChat.isOwner()) {
                            GroupChatInfoOwnerActivity.start(NavigationActivity.this, groupChat.getChatId());
                        } else {
                            GroupChatInfoMemberActivity.launch(NavigationActivity.this, groupChat.getChatId());
                        }
                    }
                    break;

                case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
                    KnockChatListActivity.start(this);
                    break;
            }
        }

    }

    /**
     * Unlike clickOnChatInfo there is no null check, so the view must carry a session under
     * chat_preview_tag. The single-chat screen is told whether the session had unread messages.
     */
    public void clickOnChat(View view) {
        ChatSession session = (ChatSession) view.getTag(R.id.chat_preview_tag);
        switch (session.getType()) {
            case ChatSession.ChatSessionType.CHAT:
                ChatBase chat = appContainer.getChatBaseCache().getBase(session.getSessionId());
                if (chat instanceof SingleChatBase) {
                    SingleChatActivity.start(this, (SingleChatBase)chat, session.getUnreadCount() != 0);
                } else if (chat instanceof GroupChat) {
                    GroupChatActivity.start(this, chat.getChatId());
                }
                break;
            case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
                KnockChatListActivity.start(this);
                break;
            case ChatSession.ChatSessionType.GROUP_APPLICATION_AGGREGATE:
                GroupApplicationChatListActivity.start(this);
                break;
            case ChatSession.ChatSessionType.SYS_NOTIFICATION:
                SysNotificationActivity.start(this);
                break;
        }
    }

    private void stopPushAndLogout() {
        // The push stop is sent only while a login remains; the clean-up below runs either way.
        if (userService.isLoggedIn()) {
            PushService.startPushService(PushService.ACTION_MQTT_STOP);
        }

        // The older screens' clean-up: drops their cached account, settings and preferences, and
        // signs userService out as well.
        roboguice.RoboGuice.getInjector(getApplication()).getInstance(com.qualeto.android.model.service.UserService.class).logoutAndClean();
    }

    /**
     * unreadCountPoller is assigned at the top of onCreate, before the first possible call here.
     */
    private void exitToAccountGuidance() {
        stopPushAndLogout();
        unreadCountPoller.stop();

        // Logout and the poller stop finish before the guidance screen starts, and finish removes
        // this screen from the stack.
        AccountGuidanceActivity.start(this);
        finish();
    }

    private void unregisterPreferenceListener() {
        // Nulling the field after removal makes a second call do nothing.
        if (preferenceListener != null) {
            settingsStore.removeListener(preferenceListener);
            preferenceListener = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than OK are ignored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        HomeFeedsFragment fragment = null;
        ChatListFragment chatFragment = null;

        // Request codes are read according to the tab showing now, so a result that arrives while
        // another tab is current does nothing.
        if (tabHost.getCurrentTab() == MainNaviTab.FEED.ordinal()) {
            fragment = getFeedFragment();

            switch (requestCode) {
                // A secret was published: the feed is fetched again so that it shows at the top.
                case 0:
                    if (fragment != null) {
                        fragment.handleFeedAction(1);
                    }
                    break;

                case 1:
                    if (fragment != null) {
                        fragment.refreshFeedList(false);
                    }
                    break;

                case 7:
                    if (fragment != null) {
                        fragment.reloadFeeds();
                    }
                    break;

                // Once an organization exists, the callbackIntent carried in the result is started
                // with request code 0, so its own OK result later lands in case 0 and refreshes
                // the feed.
                case 31:
                    if (userService.getAppOrganization() != null) {
                        if (data != null && data.hasExtra("callbackIntent")) {
                            Intent intent = data.getParcelableExtra("callbackIntent");
                            startActivityForResult(intent, 0);
                        }
                    }
                    break;

            }
        } else if (tabHost.getCurrentTab() == MainTabItem.MainNaviTab.CHAT.ordinal()) {

            // Code 30 reloads chat sessions only while the chat tab is showing.
            if (requestCode == 30) {
                chatFragment = getChatFragment();
                if (chatFragment != null) {
                    chatFragment.loadSessions();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in priority order: a visible organization guidance blocks it entirely,
        // a visible beginner overlay is faded out and its guidances cleared, and an open publish
        // popup is hidden; only otherwise does the default back handling run.
        View setOrgGuidance = findViewById(R.id.set_org_guidance);
        if (setOrgGuidance != null && setOrgGuidance.isShown()) {
            return;
        }

        View appGuidance = findViewById(R.id.beginner_post_secret_guidance);
        if (appGuidance != null && appGuidance.isShown()) {
            EventReporter.reportEventWithValue(TrackEvent.BEGINNER_POST_SECRET_GUIDANCE, "首页点击取消的次数");
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            AppUtils.startAnimationThenSetVisibility(appGuidance, animation, View.GONE);
            guidances.clear();
            return;
        }

        if (publishPopup != null && publishPopup.isShowing()) {
            publishPopup.hide();
        } else {
            try {
                super.onBackPressed();
            } catch (IllegalStateException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Requests guidance/newbie with no parameters, parses the response into Guidance items and
     * hands them to the UI thread through runOnUiThread. There guidances is stored even when the
     * response says not to display, so a later switch to the feed tab can still show it. The
     * overlay shows at once only if display is asked, the list is non-empty, tabHost is not null
     * and the feed tab is current.
     */
    private void fetchNewbieGuidance() {
        new ApiRequestTask(this, true) {
            @Override
            public Object call() {
                return fetchGuidance();
            }

            public JsonNode fetchGuidance() {
                Map<String, Object> params = Collections.emptyMap();
                String path = "guidance/newbie";
                JsonNode result = extractData(api.getJson(path, params));
                final GuidanceNewbieResp resp = AppModels.getInstance().getJsonMapper()
                        .fromJson(result.toString(), GuidanceNewbieResp.class);
                final List<Guidance> parsed = Guidance.parseGuidances(resp.getGuidances());

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        guidances = parsed;
                        if (resp.isDisplay() &&
                                !AppUtils.isCollectionEmpty(guidances) && tabHost != null &&
                                tabHost.getCurrentTab() == MainTabItem.MainNaviTab.FEED.ordinal()) {
                            showBeginnerGuidance(guidances);
                        }
                    }
                });

                // The task's own result is null; the data reaches the screen only through the
                // posted runnable.
                return null;
            }
        }.execute();
    }
}
