package com.qualeto.android.controller.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.viewpagerindicator.TabPageIndicator;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.controller.SecretCardOperations;
import com.qualeto.android.controller.ShareDialogBuilder;
import com.qualeto.android.controller.activity.NotificationActivity;
import com.qualeto.android.controller.activity.OrgInfoActivity;
import com.qualeto.android.controller.adapter.SecretsPagerAdapter;
import com.qualeto.android.controller.adapter.SecretsTabAdapter;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.FeedObserver;
import com.qualeto.android.controller.task.EnablePushSettingsTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;
import com.qualeto.android.model.domain.FeedResult;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.Guidance;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.domain.PushSetting;
import com.qualeto.android.model.domain.TabFeedType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

import java.io.IOException;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class FeedsFragment extends RoboFragment {

    @Inject
    private UserService userService;

    @Inject
    private PreferencesHelper prefHelper;

    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private EventManager eventManager;
    @Inject
    private ContextToast contextToast;

    @InjectView(R.id.viewpager)
    private ViewPager viewPager;
    @InjectView(R.id.indicator)
    private CustomTabPageIndicator indicator;
    @InjectView(R.id.notification_count)
    private TextView notificationCountView;

    private SecretsPagerAdapter pagerAdapter;
    private SecretsTabAdapter tabAdapter;

    private ShareDialogBuilder shareDialogBuilder;

    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;
    private FeedManager feedManager;
    private FeedObserver feedObserver;

    private SecretCardOperations secretCardOperations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feedManager = ManagerCenter.getInstance().getFeedManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.older_fragment_feeds, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1f;
        tabAdapter = new SecretsTabAdapter(getActivity(), layoutParams);
        indicator.setTabAdapter(tabAdapter);

        pagerAdapter = new SecretsPagerAdapter(getActivity(), getActivity().getSupportFragmentManager(), viewPager.getId());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(getCurrentFeedType().ordinal());

        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            public void onPageSelected(int position) {
                // 切换tab时，如果当前列表为空且无需刷新，就重新加载
                if (getCurrentFragment().getAdapter() != null && (getCurrentFragment().getAdapter().getCount() != 0 || TabFeedType.values()[position].needRefresh())) {
                    onTabSelected(position);
                } else {
                    loadData(0);
                }
            }

            public void onPageScrollStateChanged(int arg0) {
            }
        });
        indicator.setOnTabReselectedListener(new TabPageIndicator.OnTabReselectedListener() {

            @Override
            public void onTabReselected(int position) {
                onTabSelected(position);
                refreshFeedList(true);
            }
        });
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                if ("unread_friend_feed_count".equals(key) ||
                        "unread_notification_count".equals(key) ||
                        "unread_organization_feed_count".equals(key)) {
                    updateNotificationCount();
                }
            }
        };
        prefHelper.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);

        feedObserver = new FeedObserver() {

            @Override
            protected void onLoadStart(FeedResult feedResult) {
            }

            @Override
            protected void onLoadError(FeedResult feedResult) {
            }

            protected void onLoadSuccess(FeedResult feedResult) {
                if (feedResult.getFeedType() == FeedType.ALL || feedResult.getFeedType() == FeedType.CIRCLE) {
                    prefHelper.savePrivate(0, "unread_friend_feed_count");
                } else if (feedResult.getFeedType() == FeedType.ORGANIZATION) {
                    prefHelper.savePrivate(0, "unread_organization_feed_count");
                }
                if (feedResult.getNumNewFeeds() > 0) {
                    setNeedRefresh(feedResult.getFeedType());
                }
                TabFeedType.values()[feedResult.getFeedType().ordinal()].setNeedRefresh(false);
            }
        };
        feedManager.addObserver(feedObserver);

        updateNotificationCount();
        updateOrganizationTab();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        feedManager.deleteObserver(feedObserver);
        prefHelper
                .unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    public void updateOrganizationTab() {
        MobileOrganization organization = userService.getMyOrganization();
        if (organization != null) {
            TextView orgName = (TextView) ((CustomTabPageIndicator.CustomTabView) indicator.getTabLayout()
                    .getChildAt(TabFeedType.ORGANIZATION.ordinal()))
                    .findViewById(R.id.title);
            OrganizationType orgType = OrganizationType.values()[organization.getType()
                    .ordinal()];
            orgName.setText(orgType.getOrgMemberText(getActivity().getResources()));
        }
    }

    private void onTabSelected(int position) {
        TabFeedType tabFeedType = TabFeedType.values()[position];
        if (tabFeedType.needRefresh()) {
            feedManager.refresh(tabFeedType.getFeedType(), true);
        }
    }

    private FeedType getCurrentFeedType() {
        return FeedType.values()[viewPager.getCurrentItem()];
    }

    private SecretsPageFragment getCurrentFragment() {
        return pagerAdapter.getSecretsPageFragment(viewPager.getCurrentItem());
    }

    public void refreshIfNeed() {
        FeedType feedType = getCurrentFeedType();
        TabFeedType tabFeedType = TabFeedType.values()[feedType.ordinal()];
        if (tabFeedType.needRefresh()) {
            loadData(1);
        }
    }

    /**
     * 加载马上要显示的数据集，可以是第一次，也可能是下拉或者上拉刷新，这里统一方便管理
     */
    public void loadData(int loadDataType) {
        loadData(getCurrentFeedType(), loadDataType);
    }

    // loadDataType：1 刷新；2 刷新并滚动到小圈子卡片；0 重新加载
    public void loadData(FeedType feedType, int loadDataType) {
        if (loadDataType == 1) {
            setNeedRefresh(feedType);
            feedManager.refresh(getCurrentFeedType(), true);
        } else if (loadDataType == 2) {
            getCurrentFragment().setScrollToSmallCircleItem();
            feedManager.refresh(getCurrentFeedType(), true);
        } else if (loadDataType == 0) {
            feedManager.reload(feedType);
        }
    }

    private SecretCardOperations getSecretCardOperations() {
        if (secretCardOperations == null) {
            secretCardOperations = new SecretCardOperations(getActivity(),
                    displayMetrics, eventManager, contextToast) {

                @Override
                protected void onLikeSecretCallback(Secret secret) {
                    getCurrentFragment().likeSecret(secret);
                }

                @Override
                protected void onSubscribeSecretCallback(Secret secret) {
                    getCurrentFragment().subscribeSecret(secret);
                }

                @Override
                protected void onRemoveSecretCallback(Secret secret) {
                    getCurrentFragment().removeSecret(secret);
                }
            };
        }
        return secretCardOperations;
    }

    public void clickOnCloseGuidance(View v) {
        getCurrentFragment().clickOnCloseGuidance(v);
    }

    public void clickOnLikeSecret(View widget) {
        getSecretCardOperations().onLikeSecret(widget);
    }

    public void clickOnNotification() {
        NotificationActivity.startFrom(getActivity(),
                notificationCountView.getVisibility() == View.VISIBLE);
    }

    public void clickOnAnswerByFriend(View v) {
        View parent = (ViewGroup) v.getParent().getParent();
        MobileGuidance guidance = (MobileGuidance) parent.getTag(R.id.card_tag);
        getShareDialogBuilder().show(guidance);
    }

    public void clickOnRefreshGuidanceCard(View v) {
        v.startAnimation(AnimationUtils.loadAnimation(getActivity()
                .getApplicationContext(), R.anim.refresh_guidance));
        getCurrentFragment().getAdapter().updateGuidanceCard(
                (Guidance) v.getTag());
    }

    public void clickOnCloseNearbyCard() {
        prefHelper.savePrivate(false,
                "first_nearby_guidance");
    }

    public void clickOnCloseOrgCard() {
        prefHelper.savePrivate(false, "first_org_guidance");
    }

    public void clickOnCloseShareSmallCircleCard() {
        prefHelper.savePrivate(false,
                "shareSmallCircle");
    }

    public void clickOnUnlock(View v) {
        WXEntryActivity.unlockInvite(getActivity(), displayMetrics,
                new EventBus());
    }

    public void clickOnEnableNearby(View v) {
        new EnablePushSettingsTask(getActivity()).execute(PushSetting.NEARBY,
                true, new HttpAsyncTaskCallback() {

                    public void onSuccess() {
                        try {
                            userService.getUserSettings().setNearbyEnabled(true);
                            userService.persistentUserSettings();
                        } catch (IOException e) {
                            contextToast.show(R.string.toast_operation_failed,
                                    Toast.LENGTH_SHORT);
                        }
                        AlertDialogBuilder builder = new AlertDialogBuilder(
                                getActivity(), displayMetrics, eventManager);
                        builder.setMessage(R.string.card_nearby_enabled_dialog_message);
                        builder.setPositiveButton(R.string.default_negative_button_text_only, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                closeNearbyCardAndRefresh();
                            }
                        });
                        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                closeNearbyCardAndRefresh();
                            }
                        });
                    }
                });
    }

    public void clickOnEnableOrg(View v) {
        MobileOrganization organization = userService.getMyOrganization();
        if (organization == null) {
            OrgInfoActivity.startFrom(getActivity());
        } else {
            setTabByFeedType(FeedType.ORGANIZATION, false);
        }
    }

    private ShareDialogBuilder getShareDialogBuilder() {
        if (shareDialogBuilder == null)
            shareDialogBuilder = new ShareDialogBuilder(getActivity(),
                    displayMetrics, eventManager);
        return shareDialogBuilder;
    }

    private void closeNearbyCardAndRefresh() {
        prefHelper.savePrivate(false,
                "first_nearby_guidance");
        loadData(1);
    }

    public void setTabByFeedType(FeedType feedType, boolean needRefresh) {
        FeedType currentFeedType = getCurrentFeedType();
        if (currentFeedType != feedType) {
            TabFeedType tabFeedType = TabFeedType.values()[feedType.ordinal()];
            tabFeedType.setNeedRefresh(needRefresh);
            viewPager.setCurrentItem(feedType.ordinal());
        } else if (needRefresh) {
            feedManager.refresh(feedType, true);
        }
    }

    public void publishedSecret(FeedType feedType) {
        if (feedType != null && getCurrentFeedType() != FeedType.ALL) {
            viewPager.setCurrentItem(feedType.ordinal());
        }
        setNeedRefresh(feedType);
        loadData(feedType, 1);
    }

    public void refreshFeedList(boolean needScrollToTop) {
        getCurrentFragment().refreshFeedList(needScrollToTop);
    }

    public void uploadContact() {
        getCurrentFragment().uploadContact();
    }

    private void updateNotificationCount() {
        int friendFeedCount = prefHelper.getPrivate(int.class,
                "unread_friend_feed_count", 0);
        int organizationFeedCount = prefHelper.getPrivate(int.class,
                "unread_organization_feed_count", 0);
        int notificationCount = prefHelper.getPrivate(int.class,
                "unread_notification_count", 0);
        notificationCountView.setText(notificationCount > 99 ? "99+" : String.valueOf(notificationCount));
        notificationCountView.setVisibility(notificationCount > 0 ? View.VISIBLE : View.INVISIBLE);
        if (friendFeedCount > 0) {
            setNeedRefresh(FeedType.CIRCLE);
        }
        if (organizationFeedCount > 0) {
            setNeedRefresh(FeedType.ORGANIZATION);
        }
        SecretsTabAdapter.IndicatorTabView tabView = tabAdapter
                .getTabView(TabFeedType.CIRCLE.ordinal());
        tabView.updateTitleRedDot(friendFeedCount);
        tabView = tabAdapter
                .getTabView(TabFeedType.ORGANIZATION.ordinal());
        tabView.updateTitleRedDot(organizationFeedCount);
    }

    public void setNeedRefresh() {
        setNeedRefresh(getCurrentFeedType());
    }

    private void setNeedRefresh(FeedType feedType) {
        if (feedType == FeedType.ORGANIZATION) {
            TabFeedType.ORGANIZATION.setNeedRefresh(true);
        } else {
            TabFeedType.CIRCLE.setNeedRefresh(true);
        }
        TabFeedType.ALL.setNeedRefresh(true);
    }
}
