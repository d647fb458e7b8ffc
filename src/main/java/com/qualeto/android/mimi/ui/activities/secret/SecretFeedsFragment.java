/*
 * Shows one feed of secrets, chosen by feed type and an optional circle, in a pull-to-refresh
 * list. Rows come from the shared feed cache, and pages are requested through the shared secret
 * feed handler. onCreate resolves the feed type, circle and cached feed module from the arguments.
 * onActivityCreated builds the adapter, registers the result listener and the cache observer, then
 * starts a reload, so it must run before any load or result callback. FeedResultListener ignores
 * results for other feed types, refreshes rows from the cache, updates refresh and load-more
 * state, builds a collapsing header once and briefly slides in a new-feeds toast.
 */
package com.qualeto.android.mimi.ui.activities.secret;

import com.qualeto.android.mimi.models.AppModels;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler2;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleParticipationStatus;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedResult;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.observers.feed.FeedObserver;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.models.result.ProfileResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.apdaters.secret.FeedListAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.ui.widgets.feed.SurveyCardView;
import com.qualeto.android.mimi.ui.widgets.secret.FeedHeader;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.Collection;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses can change the footer, card clicks, result handling and paging calls by overriding
 * the protected factory and load methods.
 */
public class SecretFeedsFragment extends BaseFragment {

    private static final Logger LOG = LoggerFactory.getLogger(SecretFeedsFragment.class);
    protected XListView listView;

    /**
     * Bound to the main looper, so the delayed toast-hide task runs on the UI thread whichever
     * thread posts it.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set after the first successful refresh or reload result for this feed, so the header is
     * added to headerContainer at most once even though later refreshes reach the same branch.
     */
    private boolean headerInitialized = false;

    protected FeedListAdapter feedAdapter;

    /**
     * Cache key for this feed type and circle, fetched once in onCreate. Feeds, the refresh
     * timestamp and circle lock info are read through it, and survey votes pass it along.
     */
    protected FeedModule feedModule;
    /**
     * Stays null unless a subclass supplies a footer in createFooterView. Its first child is shown
     * only when the list has rows and the server reports that all data is loaded.
     */
    private ViewGroup footerView;

    private Animation slideToTopAnimation;
    private Animation slideFromTopAnimation;

    /**
     * Created on the first result with new feeds and then reused, so removeCallbacks can cancel a
     * pending hide before the task is posted again.
     */
    private Runnable hideToastTask;

    private SecretFeedHandler2 secretFeedHandler2;
    private FeedResultListener feedResultListener;

    private TextView toastView;
    private TextView emptyView;

    private FeedType feedType;

    /**
     * circleId and circleName stay null when no circle argument was given, and getFeedModule is
     * then called with a null circle id.
     */
    private String circleId;

    private String circleName;

    private Circle circle;

    private FeedHeader feedHeader;

    private ViewGroup headerContainer;

    /**
     * Assigned only when the header is built for FRIEND, ORGANIZATION or CIRCLE feeds. It stays
     * null for every other type.
     */
    protected com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener quickReturnScrollListener;

    public SecretFeedsFragment() {}

    /**
     * Both values go into the argument bundle under "feedType" and "circle", so they are restored
     * when the fragment is recreated. A null circle leaves the circle fields unset in onCreate.
     */
    public static SecretFeedsFragment newInstance(FeedType type, Circle circle) {
        SecretFeedsFragment fragment = new SecretFeedsFragment();
        Bundle args = new Bundle();
        args.putSerializable("feedType", type);
        args.putSerializable("circle", circle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the fragment falls back to the ALL feed with no circle. With
        // arguments, feedType is cast directly, so a bundle without "feedType" yields null.
        if (getArguments() == null) {
            feedType = FeedType.ALL;
        } else {
            feedType = (FeedType) getArguments().getSerializable("feedType");
            if (getArguments().containsKey("circle") && getArguments().getSerializable("circle") != null) {
                circle = (Circle) getArguments().getSerializable("circle");
                circleId = circle.getId();
                circleName = circle.getName();
            }
        }
        feedModule = mimiModel.getFeedModuleCache().getFeedModule(feedType, circleId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_circle_feeds, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (XListView) view.findViewById(R.id.list_view);
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        headerContainer = (ViewGroup) view.findViewById(R.id.container);
        toastView = (TextView) view.findViewById(R.id.action_bar_toast);

        // The empty message takes a fixed literal when there is no circle name or the feed is
        // FRIEND, and the circle name otherwise.
        emptyView.setText(getString(getEmptyMessageRes(),
                (circleName == null || feedType == FeedType.FRIEND) ? "\u670b\u53cb\u5708" : circleName));
    }

    private boolean isHotestFeed() {
        return feedType == FeedType.FRIEND_HOTEST || feedType == FeedType.ORGANIZATION_HOTEST || feedType == FeedType.CIRCLE_HOTEST;
    }

    /**
     * Hot feeds are checked first, then OUTSIDER, and the generic message covers the rest. For
     * example, CIRCLE_HOTEST gives the hot message, OUTSIDER gives the outsider message and ALL
     * gives the generic one.
     */
    private int getEmptyMessageRes() {
        return isHotestFeed() ? R.string.org_no_hotest_secret_of_org :
                feedType == FeedType.OUTSIDER ? R.string.org_no_outsider_secret_of_org : R.string.org_no_secret_of_org;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here, so feedAdapter is null until this runs. onResume,
        // feedsObserver and the result listener all dereference it.
        feedAdapter = new FeedListAdapter(getActivity(), feedType,
                createCardListener());
        feedAdapter.setSurveyListener(new SurveyCardView.OnSurveyCardClickListener(getActivity()) {
            @Override
            protected void onOptionClick(String optionId) {
                // The vote call casts the host activity to BaseMimiActivity and passes this feed's
                // module along.
                HandlerRegistry.getInstance().getSurveyApi().vote((BaseMimiActivity) getActivity(), optionId, feedModule);
            }
        });

        // The footer's first child starts hidden. onFeedSuccess reveals it only once the server
        // reports that all data is loaded.
        footerView = createFooterView();
        if (footerView != null) {
            footerView.getChildAt(0).setVisibility(View.GONE);
            listView.addFooterView(footerView);
        }
        listView.setAdapter(feedAdapter);
        // Shows the time of the last cached load until the new request returns and updates it.
        listView.setRefreshTime(new Date(feedModule.getTimestamp()));

        // Cached rows are shown at once, while reloadFeeds fetches fresh data in the background.
        feedAdapter.setFeeds(mimiModel.getFeedCache().getFeeds(feedModule));

        setupListViewListeners();

        secretFeedHandler2 = HandlerRegistry.getInstance().getSecretFeedHandler2();
        // If this runs again on the same instance, the earlier listener is removed first, so the
        // shared handler does not deliver each result twice.
        if (feedResultListener != null) {
            secretFeedHandler2.deleteObserver(feedResultListener);
        }
        feedResultListener = createFeedResultListener();
        secretFeedHandler2.addObserver(feedResultListener);
        // Any change to the feed cache re-reads this module's feeds into the adapter.
        mimiModel.getFeedCache().addObserver(feedsObserver);
        // reloadFeeds needs getView to be non-null. That holds here because onViewCreated has
        // already run.
        reloadFeeds();
        // Registration is what lets onEvent(ProfileResult) receive profile results.
        EventBusUtils.ensureRegistered(this);
    }

    /**
     * The default has no footer, so the footer steps in onActivityCreated and onFeedSuccess are
     * skipped.
     */
    protected ViewGroup createFooterView() {
        return null;
    }

    /**
     * Wraps the base card click listener so the adapter's set of expanded secret ids stays in step
     * with folds, likes and dislikes.
     */
    protected SecretCardView.SecretCardClickListener createCardListener() {
        return new SecretCardView.SecretCardClickListener(getActivity()) {
            @Override
            protected void onFoldedSecretTapped(String secretId) {
                // A tapped folded card marks its secret as expanded in the adapter.
                feedAdapter.addExpandedSecretId(secretId);
            }

            @Override
            protected boolean likeSecret(Secret secret) {
                boolean likeResult = super.likeSecret(secret);
                // A failed like clears the expanded mark. A successful dislike clears it as well.
                if (!likeResult) {
                    feedAdapter.removeExpandedSecretId(secret.getId());
                }
                return likeResult;
            }

            @Override
            protected boolean dislikeSecret(Secret secret) {
                boolean dislikeResult = super.dislikeSecret(secret);
                if (dislikeResult) {
                    feedAdapter.removeExpandedSecretId(secret.getId());
                }
                return dislikeResult;
            }
        };
    }


    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return, because profile events that arrive while the fragment is not
        // resumed are dropped in onEvent.
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // The view may never have been created, so the list listeners are cleared only when the
        // list exists.
        if (listView != null) {
            listView.setOnLoadMoreListener(null);
            listView.setOnItemClickListener(null);
        }
        // This assumes onActivityCreated ran, since secretFeedHandler2 and feedResultListener are only
        // set there.
        secretFeedHandler2.deleteObserver(feedResultListener);
        // Removes the cache observer added in onActivityCreated, so cache changes stop reaching
        // this fragment's adapter.
        mimiModel.getFeedCache().removeObserver(feedsObserver);
        EventBusUtils.unregisterIfRegistered(this);
        super.onDestroy();
    }

    /**
     * Created with the fragment, but it touches feedAdapter only after registration in
     * onActivityCreated, which comes after the adapter is assigned.
     */
    private ObservableCache.Observer2 feedsObserver = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent changeEvent) {
            feedAdapter.setFeeds(AppModels.getInstance().getFeedCache().getFeeds(feedModule));
        }
    };

    /**
     * Public entry point that can be called before the view exists. In that case it only logs a
     * warning instead of issuing a load.
     */
    public void reloadFeeds() {
        if (getView() != null)
            secretFeedHandler2.loadFeed(feedType, true, circle);
        else
            LOG.warn("Fragment view is empty when Reload!");
    }

    /**
     * Unlike reloadFeeds there is no view check, since pull-to-refresh can only fire from a live
     * list.
     */
    protected void refreshFeeds() {
        secretFeedHandler2.loadFeed(feedType, true, circle);
    }

    protected void loadMoreFeeds() {
        secretFeedHandler2.loadMoreFeed(feedType, circle);
    }

    /**
     * Pull-down calls refreshFeeds and pull-up calls loadMoreFeeds, so subclasses that override
     * those two methods change both gestures.
     */
    protected void setupListViewListeners() {
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFeeds();
            }
        });
        listView.setOnLoadMoreListener(new XListView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreFeeds();
            }
        });
    }

    protected void updateEmptyView(boolean isEmpty) {
        // The empty view appears only when the feed is empty and the module has no circle lock
        // info. A locked circle keeps it hidden even with zero feeds.
        AppUtils.setVisibilityIfChanged(emptyView, isEmpty && feedModule.getCircleLockExtra().getCircleLockInfo() == null ? View.VISIBLE
                : View.GONE);
    }

    protected FeedResultListener createFeedResultListener() {
        return new FeedResultListener();
    }

    /**
     * One instance is registered on the shared handler. Each callback first compares the result's
     * feed type with this fragment's, so results for other feed types are ignored; the circle is
     * not compared.
     */
    public class FeedResultListener extends FeedObserver {

        protected FeedResultListener() {

        }

        @Override
        protected void onFeedError(FeedResult feedResult) {
            // On error the spinner stops, rows are re-read from the cache and load-more is turned
            // off.
            if (feedResult.getFeedType() == feedType) {
                listView.stopRefresh();
                refreshAdapterData();
                listView.setPullLoadEnable(false);
            }
        }

        @Override
        protected void onFeedSuccess(FeedResult feedResult) {
            if (feedResult.getFeedType() == feedType) {
                refreshAdapterData();
                // Refresh and reload results update the refresh time and empty view and may build
                // the header. Load-more results only stop the footer loader.
                if (feedResult.getFeedEvent() != LoadType.LOAD_MORE) {
                    listView.stopRefresh();
                    listView.setRefreshTime(new Date(feedModule.getTimestamp()));
                    updateEmptyView(AppUtils.isCollectionEmpty((Collection) AppModels.getInstance().getFeedCache().getFeeds(feedModule)));
                    if (!headerInitialized) {
                        // Only FRIEND, ORGANIZATION and CIRCLE feeds get a header. The else branch
                        // sets a zero offset for the rest.
                        if(feedType == FeedType.FRIEND || feedType == FeedType.ORGANIZATION || feedType == FeedType.CIRCLE) {
                            feedHeader = new FeedHeader(getActivity());
                            feedHeader.setFeedType(feedType);
                            feedHeader.setCircle(circle);
                            feedHeader.initViews();
                            // Index 1 places the header after the container's first child, over the list's top.
                            headerContainer.addView(feedHeader, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                            String circleDescription = (String) feedResult.getExtra("circleDescription");
                            String circleImage = (String) feedResult.getExtra("circleImage");

                            feedHeader.setCircleInfo(circleDescription, circleImage);

                            // The extra image height applies only when both the description and
                            // the image are present. At a density of 2.0, 100 dp is 200 px, so the
                            // offset is 200 plus feeds_header_height; otherwise it is
                            // feeds_header_height alone.
                            int imageHeight = 0;
                            if(circleDescription != null && circleImage != null) {
                                imageHeight = AppUtils.dpToPx(displayMetrics, 100);
                            }

                            int offset = imageHeight + getResources().getDimensionPixelSize(
                                    R.dimen.feeds_header_height);

                            // Tells the list how much top space the overlaid header takes up.
                            listView.setHeaderOffset(offset);

                            // The header may scroll up until only the circle info part is hidden
                            quickReturnScrollListener = new com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener.Builder(com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType.HEADER)
                                    .header(feedHeader)
                                    .minHeaderTranslation(-imageHeight)
                                    .build();
                            listView.setOnScrollListener(quickReturnScrollListener);
                        } else {

                            listView.setHeaderOffset(0);
                        }

                        // Set for every feed type, including those without a header, so this block
                        // runs only once.
                        headerInitialized = true;
                    }

                } else {
                    listView.stopLoadMore();
                }
                // The toast slides in, becomes visible when the slide-in ends and hides 1500 ms
                // later. A second result before the hide cancels the pending task, so the 1500 ms
                // restart from the latest result. Both animations are loaded once with the
                // application context.
                if (feedResult.getNumNewFeeds() > 0) {
                    toastView.setText(listView.getContext().getString(R.string.toast_num_new_feeds,
                            feedResult.getNumNewFeeds()));
                    if (slideToTopAnimation == null) {
                        slideToTopAnimation = AnimationUtils.loadAnimation(MainApplication.getInstance(),
                                R.anim.slide_to_top);
                    }
                    if (hideToastTask == null) {
                        hideToastTask = new Runnable() {
                            @Override
                            public void run() {
                                toastView.setVisibility(View.INVISIBLE);
                                toastView.startAnimation(slideToTopAnimation);
                            }
                        };
                    } else {
                        mainHandler.removeCallbacks(hideToastTask);
                    }
                    if (slideFromTopAnimation == null) {
                        slideFromTopAnimation = AnimationUtils.loadAnimation(MainApplication.getInstance(),
                                R.anim.slide_from_top);
                        slideFromTopAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {

                            }

                            @Override public void onAnimationEnd(Animation animation) {
                                toastView.setVisibility(View.VISIBLE);
                            }

                            @Override public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                    toastView.startAnimation(slideFromTopAnimation);

                    mainHandler.postDelayed(hideToastTask, 1500);
                }
                // Load-more is enabled only when the list has rows and the server has not reported
                // all data. For example, 20 rows with isAllData false enables it and hides the
                // footer child. With isAllData true it is disabled and the footer child is shown.
                listView.setPullRefreshEnable(true);
                if (feedAdapter.getCount() == 0) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(!feedResult.isAllData());
                    if (footerView != null) {
                        AppUtils.setVisibilityIfChanged(footerView.getChildAt(0), feedResult.isAllData() ? View.VISIBLE
                                : View.GONE);
                    }
                }
                // Runs for every success, including refresh and reload results, so a load-more
                // spinner never stays stuck.
                listView.stopLoadMore();

                // The participation status is forwarded only when the host is a
                // CircleFeedsActivity. Other hosts ignore it.
                if (feedResult.getExtra("participationStatus") != null) {
                    CircleParticipationStatus participationStatus = (CircleParticipationStatus) feedResult.getExtra(
                            "participationStatus");
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof CircleFeedsActivity) {
                        CircleFeedsActivity circleActivity = (CircleFeedsActivity) activity;
                        circleActivity.updateParticipationStatus(participationStatus);
                    }

                }
            }
        }

        @Override
        protected void onFeedFailed(FeedResult feedResult) {
            // A non-empty server message is toasted. A failed RELOAD also scrolls back to the top,
            // while other refresh failures only stop the spinner.
            if (feedResult.getFeedType() == feedType) {
                if(!StringUtils.isEmpty(feedResult.getErrMsg()))
                    ToastHelper.showText(getActivity(), feedResult.getErrMsg(), Toast.LENGTH_SHORT);
                listView.setPullRefreshEnable(true);
                if (feedResult.getFeedEvent() != LoadType.LOAD_MORE) {
                    listView.stopRefresh();
                    if (feedResult.getFeedEvent() == LoadType.RELOAD)
                        listView.setSelection(0);
                } else {
                    listView.stopLoadMore();
                }
            }
        }

        /**
         * Does nothing while feedModule is null; otherwise it replaces the adapter's rows with the
         * cached feeds.
         */
        private void refreshAdapterData() {
            if (feedModule != null) {
                feedAdapter.setFeeds(mimiModel.getFeedCache().getFeeds(feedModule));
            }
        }
    }

    /**
     * Delivered through the event bus registration made in onActivityCreated. Events are ignored
     * unless the fragment is resumed, and onResume redraws the rows anyway.
     */
    public void onEvent(ProfileResult result) {
        if (!isResumed()) {
            return;
        }
        if (result.isSuccess()) {
            feedAdapter.notifyDataSetChanged();
        } else {
            // An organization-validation error opens a dialog. Other failures toast the server
            // message, or org_set_fail when StringUtils.isEmpty holds for that message.
            if (result.getCode() == MobileErrorCode.ORGANIZATION_VALIDATION_NEEDED.getCode()) {
                CircleHelper.showOrgValidationDialog(getActivity(), result.getMessage());
            } else {
                ToastHelper.showText(getActivity(),
                        StringUtils.isEmpty(result.getMessage()) ? getString(R.string.org_set_fail)
                                : result.getMessage(), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * feedHeader exists only after the first successful refresh or reload of a FRIEND,
     * ORGANIZATION or CIRCLE feed, so this must not be called before then.
     */
    public void setCircle(Circle circle) {
        feedHeader.bindCircle(circle);
    }
}
