/*
 * Shows one feed tab of secrets in an XListView, chosen by the FeedType given to newInstance, and
 * keeps it in step with the shared FeedManager. onActivityCreated builds the SecretAdapter, adds
 * the group chat and empty-text headers on tabs other than ALL, registers a LocalObserver and
 * starts a reload or refresh. Results come back through LocalObserver, which fills the adapter,
 * updates the header and pull states, and on the first result after each onActivityCreated runs
 * lazyInit to install list listeners and hint cards. A SharedPreferences listener redraws cards
 * and the header when their keys change. After uploadContact, a main-thread Handler polls a
 * preference flag every 20 seconds for up to a minute.
 */
package com.qualeto.android.controller.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.CreateGroupChatActivity;
import com.qualeto.android.controller.activity.FriendGroupChatListActivity;
import com.qualeto.android.controller.activity.InviteActivity;
import com.qualeto.android.controller.activity.OrgInfoActivity;
import com.qualeto.android.controller.activity.OrgSecretsSquareActivity;
import com.qualeto.android.controller.activity.PromotionWebViewActivity;
import com.qualeto.android.controller.activity.SecretActivity;
import com.qualeto.android.controller.activity.WeixinPromotionWebViewActivity;
import com.qualeto.android.controller.adapter.GuidanceViewHolder;
import com.qualeto.android.controller.adapter.SecretAdapter;
import com.qualeto.android.controller.adapter.SecretCardViewHolder;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.FeedManager.FeedEvent;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.FeedObserver;
import com.qualeto.android.controller.task.GetSecretAbbrTask;
import com.qualeto.android.controller.task.SyncQuotaTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.FeedModule;
import com.qualeto.android.model.domain.FeedResult;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.domain.TabFeedType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SecretCountDownView.SecretCountdownCallback;
import com.qualeto.android.view.SecretsHeader;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.ui.widgets.XListView.LoadMoreListener;
import com.qualeto.android.mimi.ui.widgets.XListView.OnRefreshListener;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.Date;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class SecretsPageFragment extends RoboFragment {

    private static final Logger logger = LoggerFactory.getLogger(SecretsPageFragment.class);

    /**
     * 20000 ms, used both as the delay of the first contact check in lazyInit and as the step of
     * each poll in delayedCheckContactUploadStatus.
     */
    private static final long DELAYED_REPAIR_CONTACT_UNAUTHORIZED_INTERVAL = 20 * 1000;

    /**
     * Bundle key under which newInstance stores the FeedType and onCreate reads it back.
     */
    private static final String EXTRA_FEED_TYPE = "feedType";

    @Inject
    private UserService userService;

    @Inject
    private DisplayMetrics displayMetrics;

    @Inject
    private PreferencesHelper prefHelper;

    /**
     * Fixed for the life of the instance; LocalObserver drops every FeedResult whose type differs,
     * because the FeedManager and its observers are shared by all tabs.
     */
    private FeedType feedType;

    @InjectView(R.id.list_view) private XListView listView;
    @InjectView(R.id.action_bar_toast) private TextView actionBarToast;
    private SecretsHeader secretsHeader;
    /**
     * Only created on tabs other than ALL; updateHeader either stretches it to fill the list below
     * the header or shrinks it to zero size.
     */
    private TextView emptyViewHeader;

    private SecretAdapter adapter;

    private GetSecretAbbrTask getSecretAbbrTask;

    private FeedManager feedManager;
    private LocalObserver localObserver;
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener;

    /**
     * Bound to the main looper so that the guidance, scroll, toast and contact polling runnables
     * all touch views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable slideToTopRunnable;

    private Animation slideFromTopAnim;
    private Animation slideToTopAnim;
    private Animation fadeIn;
    private Animation fadeOut;

    /**
     * Created once and reused by each poll step; onDestroy removes it from the handler and clears
     * both runnable fields.
     */
    private Runnable repairContactUnauthorizedRunnable;
    private Runnable delayedCheckContactAuthorizedRunnable;
    private View orgEmptyContainer;
    /**
     * Remaining polling window: uploadContact sets 60000, each poll subtracts 20000, so polls run
     * at 20 s, 40 s and 60 s, and the third ends with the timed-out card state. A value of 0 or
     * less means no poll is pending.
     */
    private long repairContactUnauthorizedRemainTimeInMs;

    /**
     * Set by setScrollToSmallCircleItem and cleared only when the delayed scroll in onLoadSuccess
     * runs.
     */
    private boolean scrollToSmallCircleItem;

    /**
     * False until the first reload; later onActivityCreated calls may refresh instead of reloading
     * again.
     */
    private boolean hasReloaded;

    /**
     * 是否已完成首次加载后的初始化（列表监听和提示卡片）。
     */
    private boolean initialized;

    /**
     * Passing the type through arguments rather than a field means the framework restores it when
     * it recreates the fragment.
     */
    public static SecretsPageFragment newInstance(FeedType feedType) {
        SecretsPageFragment fragment = new SecretsPageFragment();

        Bundle args = new Bundle();
        args.putSerializable(EXTRA_FEED_TYPE, feedType);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FeedManager comes from the process-wide ManagerCenter, so every tab's fragment observes
        // the same instance.
        feedManager = ManagerCenter.getInstance().getFeedManager();
        feedType = (FeedType)getArguments().getSerializable(EXTRA_FEED_TYPE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_secrets_page, container, false);
        // An organization tab for a user with no organization inflates the empty-state stub;
        // orgEmptyContainer stays null on every other tab and in every other case.
        if (feedType == FeedType.ORGANIZATION && userService.getMyOrganization() == null) {
            orgEmptyContainer = ((ViewStub)view.findViewById(R.id.org_empty_container_stub)).inflate();
            orgEmptyContainer.findViewById(R.id.org_empty_button).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    OrgInfoActivity.startFrom(getActivity());
                }
            });
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If this runs again on the same instance, the old observer is removed first so that
        // FeedManager never notifies this fragment twice per event; initialized is reset so
        // lazyInit rebuilds listeners and cards for the new view.
        feedManager = ManagerCenter.getInstance().getFeedManager();
        if (localObserver != null) {
            feedManager.deleteObserver(localObserver);
        }
        localObserver = new LocalObserver();
        feedManager.addObserver(localObserver);
        initialized = false;

        // Guidance flags are read from mask_guidance with nine false entries by default and
        // written back by clickOnCloseGuidance; the friend count defaults to -1 here, whereas
        // updateHeader uses 0.
        adapter =
                new SecretAdapter(getActivity(), displayMetrics.widthPixels, Utils.ensureArray(
                        prefHelper.getPrivate(boolean[].class, "mask_guidance",
                                new boolean[9]), 9),
                        prefHelper.getPrivate(int.class, "friendCount", -1), new SecretCountdownCallback() {

                            @Override
                            public void onCountdownTick(long millisUntilFinished) {
                            }

                            @Override
                            public void onCountdownFinish(View countdownView) {
                                // The countdown can end after the fragment has been detached, when
                                // getActivity returns null and no task may be started.
                                if (getActivity() == null) // 已经detach
                                {
                                    return;
                                }
                                // The countdown view carries its Secret as its tag; the
                                // abbreviated copy is fetched again, replacing the card on success
                                // or removing it by id on error.
                                final Secret secret = (Secret)countdownView.getTag();

                                getSecretAbbrTask().execute(secret.getId(), new GetSecretAbbrTask.Callback() {

                                    @Override
                                    public void onSuccess(Secret secret) {
                                        adapter.update(secret);
                                    }

                                    @Override
                                    public void onError(String sid) {
                                        adapter.remove(sid);
                                    }
                                });
                            }
                        });
        // Headers must be added before setAdapter, which is why setupHeader runs first.
        setupHeader();

        listView.setAdapter(adapter);

        // Without authentication nothing is loaded, and the list stays empty until another path
        // triggers a load.
        boolean isAuthenticated = userService.checkAuthentication(false);
        if (isAuthenticated) {

            // The TabFeedType at the same ordinal as feedType decides this; the first call always
            // reloads, and a later call whose tab does not need a refresh also reloads.
            if (hasReloaded && TabFeedType.values()[feedType.ordinal()].needRefresh()) {
                feedManager.refresh(feedType, true);
            } else {
                feedManager.reload(feedType);
                hasReloaded = true;
            }
        }

        // As with the observer, an earlier listener from a previous call is unregistered so that
        // only one stays registered.
        if (sharedPreferenceChangeListener != null) {
            prefHelper.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
        }
        sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Both keys feed into shouldShowNearbyCard, so either change re-evaluates the card
                // as a whole.
                if ("first_nearby_guidance".equals(key)
                        || "location_validation".equals(key)) {
                    if (shouldShowNearbyCard()) {// 显示提示.
                        adapter.updateNearbyCard(true);
                    } else {// 更新为不显示提示
                        adapter.updateNearbyCard(false);
                    }
                } else if ("first_org_guidance".equals(key)) {
                    boolean showOrgCard =
                            prefHelper.getPrivate(boolean.class, "first_org_guidance", true);
                    adapter.updateOrgCard(showOrgCard);
                } else if ("shareSmallCircle".equals(key)) {
                    boolean showShareSmallCircle =
                            prefHelper.getPrivate(boolean.class, "shareSmallCircle", true);
                    adapter.updateShareSmallCircleCard(showShareSmallCircle);
                } else if ((feedType + "feedTypeGroupChatCount").equals(key)
                        || (feedType + "feedTypeGroupChatTodayMsgCount").equals(key)) {
                    updateHeader();
                } else if (key.equals("user_settings")) {
                    // For the organization tab a settings change may mean the user has just joined
                    // an organization, so the header is redrawn, the feed refreshed and the empty
                    // state hidden.
                    if (feedType.equals(FeedType.ORGANIZATION)) {
                        updateHeader();
                        feedManager.refresh(feedType, false);
                        Utils.setVisibility(orgEmptyContainer, View.GONE);
                    }
                }
            }
        };

        prefHelper.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    /**
     * Because && binds tighter than ||, the card shows when nearby is disabled and
     * first_nearby_guidance is still true, or when nearby is enabled and location_validation is
     * false; both preferences default to true.
     */
    private boolean shouldShowNearbyCard() {
        return !userService.getUserSettings().isNearbyEnabled()
                && prefHelper.getPrivate(boolean.class, "first_nearby_guidance", true) || userService
                .getUserSettings().isNearbyEnabled()
                && !prefHelper.getPublic(boolean.class, "location_validation", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pending contact runnables are removed so that they cannot touch the adapter after
        // destruction.
        if (handler != null) {
            handler.removeCallbacks(repairContactUnauthorizedRunnable);
            handler.removeCallbacks(delayedCheckContactAuthorizedRunnable);
            repairContactUnauthorizedRunnable = null;
            delayedCheckContactAuthorizedRunnable = null;
        }

        // Both registrations made in onActivityCreated are undone here.
        feedManager.deleteObserver(localObserver);
        prefHelper.unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    /**
     * XList里的header view和empty view都看作列表项。position所代表的项指位于该项view最高点在父容器的
     * 该点y坐标>=0（header view显示时位于y坐标0，即屏幕最高点，否则位于y坐标为负值的位置）时的列表项。
     */
    private void displayMaskGuidance() {
        // Subtracting the leading header rows (one, plus the two from setupHeader on tabs other
        // than ALL) turns a list position into an adapter index; rows that land before index 0
        // fail the itemPos >= 0 check below and are skipped.
        int firstVisibleItemPos = listView.getFirstVisiblePosition() - 1 - (feedType != FeedType.ALL ? 2 : 0);
        // Example on the CIRCLE tab: first visible position 5 gives 5 - 1 - 2 = 2, so child 0 maps
        // to adapter index 2 and child 1 to index 3.
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View itemView = listView.getChildAt(i);
            int itemTop = itemView.getTop(), itemBottom = itemView.getBottom();
            int itemPos = firstVisibleItemPos + i;
            // Only rows lying wholly within the screen height get a guidance, so the bubble is
            // never anchored to a card that is partly off screen.
            if (itemTop >= 0 && itemBottom <= displayMetrics.heightPixels && itemPos >= 0) {
                int type = adapter.getMaskGuidanceType(itemPos);
                // GUIDANCE_NONE and type 3 are not displayed from here; the switch in the overload
                // handles types 0, 1, 2 and 4.
                if (type != SecretAdapter.GUIDANCE_NONE && type != 3) {
                    Object tag = itemView.getTag();
                    if (tag instanceof SecretCardViewHolder) {
                        SecretCardViewHolder viewHolder = (SecretCardViewHolder)tag;
                        // INVISIBLE means not yet shown on this view; a visible guidance is left
                        // alone, and one closed by clickOnCloseGuidance is GONE, so it is not
                        // shown again.
                        if (viewHolder.getGuidanceView().getVisibility() == View.INVISIBLE) {
                            displayMaskGuidance(viewHolder, type, (Secret)adapter.getItem(itemPos));
                        }
                    }
                }
            }
        }
    }

    /**
     * Fades the guidance in and fills it with a message, an icon or source view, and an x position
     * on screen taken from the anchor view.
     */
    private void displayMaskGuidance(SecretCardViewHolder viewHolder, int type, Secret secret) {
        View guidanceView = viewHolder.getGuidanceView();
        Utils.startAnimation(guidanceView, getFadeInAnimation(), View.VISIBLE);
        GuidanceViewHolder guidanceViewHolder = (GuidanceViewHolder)guidanceView.getTag();
        // The type is stored on the guidance holder before display, so it travels with the view
        // that shows it.
        guidanceViewHolder.setTag(type);
        switch (type) {
        case 4:
            // Type 4 points at the like view, offset by its left padding so the bubble lines up
            // with the icon instead of the view's edge.
            guidanceViewHolder.display(R.string.guidance_like, getGuidanceLikeView(),
                    Utils.getLocationOnScreen(viewHolder.getLikeView()).x + viewHolder.getLikeView().getPaddingLeft());
            break;
        // Types 0, 1 and 2 share the source view built from the secret and anchor at the reason
        // view's x; they differ only in the message.
        case 0:
            guidanceViewHolder.display(R.string.guidance_circle, getGuidanceReasonView(secret),
                    Utils.getLocationOnScreen(viewHolder.getReasonView()).x);
            break;
        case 1:
            guidanceViewHolder.display(R.string.guidance_friend, getGuidanceReasonView(secret),
                    Utils.getLocationOnScreen(viewHolder.getReasonView()).x);
            break;
        case 2:
            guidanceViewHolder.display(R.string.guidance_friend_of_friend, getGuidanceReasonView(secret),
                    Utils.getLocationOnScreen(viewHolder.getReasonView()).x);
            break;
        default:
            break;
        }
    }

    private void setupHeader() {
        // The ALL tab gets no headers, which matches the zero offset displayMaskGuidance uses for
        // it.
        if (feedType != FeedType.ALL) {

            secretsHeader = new SecretsHeader(listView.getContext());
            emptyViewHeader = new TextView(listView.getContext());

            listView.addHeaderView(secretsHeader);

            // The empty-text header is added as a list row so that updateHeader can give it a size
            // and show it as the empty state below the group chat header.
            listView.addHeaderView(emptyViewHeader);

            // The first listener serves the header's main action: invite on the circle tab, the
            // organization square on the organization tab, and nothing on other tabs.
            secretsHeader.setOnClickListeners(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (feedType == FeedType.CIRCLE) {
                        InviteActivity.startFrom(getActivity());
                    } else if (feedType == FeedType.ORGANIZATION) {
                        OrgSecretsSquareActivity.startFrom(getActivity());
                    }
                }

            }, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With at least one group chat the list opens, typed 0 for the circle tab and
                    // 1 otherwise; with none, the create flow starts after the quota sync.
                    if (feedManager.getGroupChatCount(feedType) > 0) {
                        int type = feedType == FeedType.CIRCLE ? 0 : 1;
                        FriendGroupChatListActivity.startFrom(getActivity(), type);
                    } else {
                        jumpToCreateGroupChatActivity();
                    }
                }

            });

            updateHeader();
        }
    }

    private void updateHeader() {
        // Also called for the ALL tab, where secretsHeader is null; only the CIRCLE and
        // ORGANIZATION branches use it, and the posted block checks emptyViewHeader before
        // shrinking it.
        long groupChatCount = feedManager.getGroupChatCount(feedType);
        long groupChatTodayMsgCount = feedManager.getGroupChatCountTodayMsgCount(feedType);
        if (feedType == FeedType.CIRCLE) {
            secretsHeader.displayCircleHeader(prefHelper.getPrivate(int.class, "friendCount", 0),
                    groupChatCount, groupChatTodayMsgCount);
        } else if (feedType == FeedType.ORGANIZATION) {
            secretsHeader.displayOrganizationHeader(userService.getMyOrganization(), groupChatCount,
                    groupChatTodayMsgCount);
            // Keeps the empty-state container in line with membership each time the header is
            // redrawn.
            Utils.setVisibility(orgEmptyContainer, userService.getMyOrganization() == null ? View.VISIBLE : View.GONE);
        }
        // The block may run after detach, so it checks getActivity again before using resources
        // and view sizes.
        ThreadUtils.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) { // 已经detach，直接结束不执行
                    return;
                }

                // Example: a list 1600 px high with a 400 px group chat header gives the empty
                // text header a height of 1200 px, so it fills the rest of the list.
                if (feedType.equals(FeedType.ORGANIZATION) && adapter.getCount() == 0
                        && userService.getMyOrganization() != null) {
                    emptyViewHeader.setText(getString(R.string.org_no_secret_of_org, userService.getMyOrganization()
                            .getName()));
                    emptyViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    emptyViewHeader.setGravity(Gravity.CENTER);
                    emptyViewHeader.setWidth(listView.getWidth());
                    emptyViewHeader.setHeight(listView.getHeight() - secretsHeader.getHeight());
                } else if (emptyViewHeader != null) {
                    // Shrinking to zero size hides the header row without removing it, which keeps
                    // the count of header rows, and so the offsets elsewhere, stable.
                    emptyViewHeader.setWidth(0);
                    emptyViewHeader.setHeight(0);
                }
            }
        });
    }

    private void jumpToCreateGroupChatActivity() {
        // The quota must be known before the create screen opens; no error callback is given, so
        // on failure the screen does not open.
        new SyncQuotaTask(getActivity()).execute(false, new SyncQuotaTask.Callback() {

            @Override
            public void onSuccess(int quota) {
                CreateGroupChatActivity.startFrom(getActivity(), quota);
            }
        });
    }

    private TextView getGuidanceReasonView(Secret secret) {
        // Built anew for each guidance display, with text from the secret's formatted source.
        TextView reasonView =
                (TextView)LayoutInflater.from(listView.getContext()).inflate(R.layout.card_secret_source_guidance,
                        null);
        reasonView.setText(Utils.getFormattedSource(secret.getSource()));
        return reasonView;
    }

    private ImageView getGuidanceLikeView() {
        ImageView likeView = new ImageView(listView.getContext());
        likeView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        likeView.setImageResource(R.drawable.ic_card_liked);
        // Bottom padding equal to the card's vertical item spacing.
        likeView.setPadding(0, 0, 0, listView.getContext().getResources()
                .getDimensionPixelOffset(R.dimen.secret_info_item_vertical_spacing));
        return likeView;
    }

    /**
     * Installed once per view from lazyInit, so pull-to-refresh and load more only become active
     * after the first load result.
     */
    private void initListViewListener() {
        listView.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A user pull refreshes with false, whereas onActivityCreated refreshes with true;
                // the organization tab also reloads its chat group info.
                feedManager.refresh(feedType, false);
                if (feedType == FeedType.ORGANIZATION) {
                    feedManager.loadChatGroupInfo(feedType);
                }
            }
        });

        listView.setOnLoadMoreListener(new LoadMoreListener() {

            @Override
            public void onLoadMore() {
                feedManager.loadMore(feedType);
            }
        });

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cards put their model object under R.id.card_tag; rows without that tag, such as
                // the headers, ignore clicks.
                Object tag = view.getTag(R.id.card_tag);
                if (tag != null) {
                    if (tag instanceof Secret) {
                        Secret secret = (Secret)tag;
                        SecretActivity.startActivityForResult(getActivity(), secret.getId(), secret.getSource(), false);
                    } else if (tag instanceof MobilePromotion) {
                        MobilePromotion promotion = (MobilePromotion)tag;
                        // Interior promotions open in an in-app web view, the shareable one when
                        // isShareable is TRUE (BooleanUtils treats null as false); others go to
                        // any app that handles ACTION_VIEW on the URL.
                        if (promotion.isOpenInterior()) {
                            if (BooleanUtils.isTrue(promotion.isShareable())) {
                                PromotionWebViewActivity.startFrom(getActivity(), promotion);
                            } else {
                                WeixinPromotionWebViewActivity.startFrom(getActivity(), promotion.getUrl());
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(promotion.getUrl()));
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        // The scroll listener exists only to show mask guidances when scrolling stops, so it is
        // skipped once all have been shown and removed in clickOnCloseGuidance.
        if (!adapter.isAllCardGuidancesShown()) {
            listView.setOnScrollListener(new OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                        displayMaskGuidance();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
        }
    }

    /**
     * 首页加载后，自动滚到小圈子分享卡片位置
     */
    public void setScrollToSmallCircleItem() {
        this.scrollToSmallCircleItem = true;
    }

    /**
     * Updates the copy held by FeedManager for this tab, then redraws the list so that it shows
     * the change.
     */
    public void likeSecret(Secret secret) {
        feedManager.updateSecret(feedType, secret);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes by id from both the adapter and the manager, so that a later refreshFeedList does
     * not bring the card back.
     */
    public void removeSecret(Secret secret) {
        adapter.remove(secret.getId());
        feedManager.removeSecretById(secret.getId());
    }

    /**
     * Unlike likeSecret, the manager update here takes no feed type.
     */
    public void subscribeSecret(Secret secret) {
        adapter.update(secret);
        feedManager.updateSecret(secret);
    }

    /**
     * The close button sits directly inside the guidance view and carries the guidance type as an
     * Integer tag; that type is marked shown and the full flag array is saved under mask_guidance,
     * the key the adapter reads in onActivityCreated.
     */
    public void clickOnCloseGuidance(View view) {
        View guidanceView = (View)view.getParent();
        Utils.startAnimation(guidanceView, getFadeOutAnimation(), View.GONE);
        adapter.markGuidanceShown((Integer)view.getTag());
        prefHelper.savePrivate(adapter.getMaskGuidanceTypeShown(), "mask_guidance");
        if (adapter.isAllCardGuidancesShown()) {
            listView.setOnScrollListener(null);
        }
    }

    /**
     * 首次加载完成后初始化列表监听和各类提示卡片
     */
    private void lazyInit() {
        // Runs on every load result but acts only once per onActivityCreated, because initialized
        // is reset there.
        if (!initialized) {
            initListViewListener();
            if (shouldShowNearbyCard()) {// 显示提示.
                adapter.updateNearbyCard(true);
            }
            // Org and small-circle cards show until their preferences become false; the preference
            // listener hides them when those keys change.
            if (prefHelper.getPrivate(boolean.class, "first_org_guidance", true)) {
                adapter.updateOrgCard(true);
            }
            if (prefHelper.getPrivate(boolean.class, "shareSmallCircle", true)) {
                adapter.updateShareSmallCircleCard(true);

            }

            // After 20 seconds the unauthorized card becomes state 2 if contact_unauthorized is
            // set and 0 otherwise; uploadContact cancels this check.
            delayedCheckContactAuthorizedRunnable = new Runnable() {

                @Override
                public void run() {
                    adapter.updateUnauthorizedCard(PreferencesHelper.get("contact_unauthorized", false)
                            ? 2
                            : 0);
                }
            };
            handler.postDelayed(delayedCheckContactAuthorizedRunnable, DELAYED_REPAIR_CONTACT_UNAUTHORIZED_INTERVAL);
            initialized = true;
        }
    }

    public void uploadContact() {
        // Cancels the one-off check from lazyInit so that it cannot overwrite the state 1 set
        // below.
        handler.removeCallbacks(delayedCheckContactAuthorizedRunnable);
        // A new poll is posted only when none is pending; a second call during polling just resets
        // the window to 60000 ms, so polling is extended without a duplicate runnable.
        if (repairContactUnauthorizedRemainTimeInMs <= 0) {
            delayedCheckContactUploadStatus();
        }
        repairContactUnauthorizedRemainTimeInMs = 60000L;
        adapter.updateUnauthorizedCard(1);
        triggerUploadContact(getActivity());
    }

    /**
     * 延迟一定时间之后，检查通讯录是否已成功上传。
     */
    private void delayedCheckContactUploadStatus() {
        // Reusing one Runnable lets onDestroy and removeCallbacks find every pending poll through
        // a single field.
        if (repairContactUnauthorizedRunnable == null) {
            repairContactUnauthorizedRunnable = new Runnable() {

                @Override
                public void run() {
                    // While the flag stays set the card remains in state 1 and the window shrinks;
                    // once the flag is cleared the window is zeroed and the card hidden, so that
                    // the next uploadContact starts a new poll.
                    if (PreferencesHelper.get("contact_unauthorized", false)) {
                        adapter.updateUnauthorizedCard(1);
                        repairContactUnauthorizedRemainTimeInMs -=
                                DELAYED_REPAIR_CONTACT_UNAUTHORIZED_INTERVAL;
                        if (repairContactUnauthorizedRemainTimeInMs > 0) {
                            delayedCheckContactUploadStatus();
                        } else {
                            // 超过轮询最长持续时间
                            adapter.updateUnauthorizedCard(2);
                        }
                    }
                    // 否则隐藏相关卡片提示.
                    else {
                        repairContactUnauthorizedRemainTimeInMs = 0;
                        adapter.updateUnauthorizedCard(0);
                    }
                }
            };
        }
        handler.postDelayed(repairContactUnauthorizedRunnable, DELAYED_REPAIR_CONTACT_UNAUTHORIZED_INTERVAL);
    }

    public void triggerUploadContact(Activity activity) {
        // Only the first account of the sync type is used; with none, the error is logged and
        // nothing is synced, while polling started by uploadContact still goes on.
        AccountManager accountManager = AccountManager.get(activity);
        Account[] account = accountManager.getAccountsByType(Constants.ContactSync.TYPE);
        if (account.length == 0) {
            logger.error("Fail to notify upload contacts because contact sync account doesn't exist!");
        } else {
            // 先取消正在进行的同步，再手动请求同步
            ContentResolver.cancelSync(account[0], "com.android.contacts");
            Utils.requestSyncContactsManually(account[0]);
        }
    }

    /**
     * Rebuilds the list from the module FeedManager holds for this tab without loading anything,
     * optionally scrolling back to the first row.
     */
    public void refreshFeedList(boolean needScrollToTop) {
        updateHeader();
        adapter.set(feedManager.getFeedModule(feedType));
        if (needScrollToTop) {
            listView.smoothScrollToPosition(0);
        }
    }

    public SecretAdapter getAdapter() {
        return adapter;
    }

    /**
     * Loaded on first use from the application context and shared by every guidance fade-in.
     */
    private Animation getFadeInAnimation() {
        if (fadeIn == null) {
            fadeIn = AnimationUtils.loadAnimation(MainApplication.getContext(), R.anim.fade_in);
        }
        return fadeIn;
    }

    private Animation getFadeOutAnimation() {
        if (fadeOut == null) {
            fadeOut = AnimationUtils.loadAnimation(MainApplication.getContext(), R.anim.fade_out);
        }
        return fadeOut;
    }

    /**
     * A single task is created on first use, bound to the activity of that moment, and reused for
     * every countdown.
     */
    private GetSecretAbbrTask getSecretAbbrTask() {
        if (getSecretAbbrTask == null) {
            getSecretAbbrTask = new GetSecretAbbrTask(getActivity());
        }
        return getSecretAbbrTask;
    }

    /**
     * Bridges FeedManager events to this tab's list; every callback first checks that the result
     * belongs to feedType.
     */
    private class LocalObserver extends FeedObserver {

        @Override
        protected void onLoadStart(FeedResult feedResult) {
            if (feedResult.getFeedType() == feedType) {
                listView.startRefresh();
            }
        }

        @Override
        protected void onLoadSuccess(FeedResult feedResult) {
            if (feedResult.getFeedType() == feedType) {
                updateHeader();
                // 不管下拉刷新还是Reload都要求支持下次下拉刷新
                listView.setPullRefreshEnable(true);

                FeedModule feedModule = feedResult.getFeedModule();

                // 可能Friend/Stranger/Circle为空，此时需隐藏更多博文footer 或者刷新为空
                if (feedModule != null) {
                    adapter.set(feedModule);
                    if (!adapter.isAllCardGuidancesShown()) {
                        // The 1 second delay lets the list lay out the new rows before
                        // displayMaskGuidance measures child positions.
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                displayMaskGuidance();
                            }
                        }, 1000L);
                    }
                    // Load more does not touch the refresh header or its timestamp; only reload
                    // and refresh stop it and record the module's time.
                    if (feedResult.getFeedEvent() != FeedEvent.LOAD_MORE) {
                        listView.stopRefresh();
                        listView.setRefreshTime(new Date(feedModule.getTimestamp()));
                    }
                } else {
                    if (feedResult.getFeedEvent() != FeedEvent.LOAD_MORE) {
                        listView.stopRefresh();
                    }
                }

                // Load more stays enabled only while the module has a page mark, so a null module
                // or a last page hides the footer.
                listView.setPullLoadEnable(feedModule != null && feedModule.getPageMark() != null);
                listView.stopLoadMore();
                if (scrollToSmallCircleItem) {
                    // Position -1 means the card is not in the current module; the scroll is then
                    // skipped and the flag kept.
                    final int position = adapter.getSmallCircleItemPosition();
                    if (position != -1) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The leading header rows that displayMaskGuidance skips are
                                // added. The flag is cleared only when the scroll runs, so a load
                                // without the small circle card keeps the request for the next load.
                                listView.smoothScrollToPosition(position + listView.getHeaderViewsCount());
                                scrollToSmallCircleItem = false;
                            }
                        }, 500);
                    }
                }
                // Shows the new-feed count in the action bar toast, slides it in, and hides it
                // 1500 ms later.
                if (feedResult.getNumNewFeeds() > 0) {
                    actionBarToast.setText(listView.getContext().getString(R.string.toast_num_new_feeds,
                            feedResult.getNumNewFeeds()));
                    if (slideToTopAnim == null) {
                        slideToTopAnim = AnimationUtils.loadAnimation(MainApplication.getContext(),
                                R.anim.slide_to_top);
                    }
                    if (slideToTopRunnable == null) {
                        slideToTopRunnable = new Runnable() {
                            @Override
                            public void run() {
                                actionBarToast.setVisibility(View.INVISIBLE);
                                actionBarToast.startAnimation(slideToTopAnim);
                            }
                        };
                    } else {
                        // A pending hide is removed so that, with results arriving quickly, the
                        // toast stays for a full 1500 ms after the latest one.
                        handler.removeCallbacks(slideToTopRunnable);
                    }
                    if (slideFromTopAnim == null) {
                        slideFromTopAnim = AnimationUtils.loadAnimation(MainApplication.getContext(),
                                R.anim.slide_from_top);
                        slideFromTopAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Made visible at the end of the slide-in; the hide runnable later
                                // sets INVISIBLE and plays the slide-out.
                                actionBarToast.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                    actionBarToast.startAnimation(slideFromTopAnim);
                    handler.postDelayed(slideToTopRunnable, 1500);
                }

                // Runs on success so that listeners and cards are set up after the first data
                // arrives.
                lazyInit();
            }
        }

        @Override
        protected void onLoadError(FeedResult feedResult) {
            if (feedResult.getFeedType() != feedType) {
                return;
            }
            listView.setPullRefreshEnable(true);
            FeedModule feedModule = (FeedModule) adapter.getModule();
            listView.setPullLoadEnable(feedModule != null && feedModule.getPageMark() != null);
            if (feedResult.getFeedEvent() != FeedEvent.LOAD_MORE) {
                listView.stopRefresh();
                // A failed reload returns the list to the first row; a failed refresh keeps the
                // current position.
                if (feedResult.getFeedEvent() == FeedEvent.RELOAD) {
                    listView.setSelection(0);
                }
            } else {
                listView.stopLoadMore();
            }

            // Also runs on error, so that pull-to-refresh and load more become active even when
            // the very first load fails.
            lazyInit();
        }
    }

}
