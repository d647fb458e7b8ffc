/*
 * Shows the nearby feed as a pull-to-refresh list of secret cards whose contents come from the
 * app's feed cache. A refresh first shows a location prompt, then gets a location and passes it to
 * the shared secret feed handler. The handler reports back through an observer that updates the
 * list's refresh, load-more and empty states. A separate cache listener re-reads the feeds into
 * the adapter whenever a matching cache key changes. onViewCreated registers both observers and
 * onDestroy removes them; load-more stays off because canLoadMore returns false and loadMore does
 * nothing, and subclasses can override both.
 */
package com.qualeto.android.mimi.ui.activities.discover;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.location.BDLocation;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.discover.DiscoverResultData;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.observers.DiscoverResultObserver;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.models.support.LocationHelper;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.apdaters.secret.FeedListAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class NearbyFeedFragment extends BaseFragment {

    private XListView listView;
    private View emptyView;


    private FeedListAdapter secretAdapter;
    /**
     * Captured once in onCreate and used to filter handler results by page id, while
     * currentFeedModule looks the module up again on every call.
     */
    private FeedModule feedModule;
    private SecretFeedHandler secretFeedHandler;
    private DiscoverResultObserver feedObserver;

    /**
     * Cache listener that re-reads the feeds when the changed key matches the end of the current
     * page id, for example a key equal to the whole page id.
     */
    private ObservableCache.Observer2 feedChangeListener = new ObservableCache.Observer2() {
        @Override
        public void onChanged(ObservableCache.ChangeEvent changeEvent) {
            if (StringUtils.endsWith(currentFeedModule().getPageId(), changeEvent.getKey())) {
                refreshSecrets();
            }
        }
    };


    public static NearbyFeedFragment newInstance() {
        return new NearbyFeedFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looks up the nearby module with a null second argument, the same lookup that
        // currentFeedModule repeats.
        this.feedModule = mimiModel.getFeedModuleCache().getFeedModule(FeedType.NEARBY, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's own layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.activity_base_feed, null);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        this.listView = (XListView) rootView.findViewById(R.id.list_view);
        this.emptyView = rootView.findViewById(R.id.empty_view);

        // Load-more starts disabled; onDiscoverSuccess turns it on only when canLoadMore() and the
        // server's could-load-more flag are both true.
        listView.setPullLoadEnable(false);
        // The module timestamp is treated as epoch milliseconds for the "last refreshed" label.
        listView.setRefreshTime(new Date(feedModule.getTimestamp()));
        this.secretAdapter = new FeedListAdapter(getActivity(), feedModule.getFeedType(), new SecretCardView.SecretCardClickListener(getActivity()) {

            @Override
            protected void openSubject(String subject) {
                SubjectSecretListActivity.start(NearbyFeedFragment.this.getActivity(), subject);
            }

            @Override
            protected void onFoldedSecretTapped(String secretId) {
                // Tapping a folded card records its id so the adapter shows it expanded.
                secretAdapter.addExpandedSecretId(secretId);
            }

            @Override
            protected boolean likeSecret(Secret secret) {
                // When the like call returns false, the card's id is dropped from the expanded set
                // so it folds again.
                boolean liked = super.likeSecret(secret);
                if (!liked) {
                    secretAdapter.removeExpandedSecretId(secret.getId());
                }
                return liked;
            }

            @Override
            protected boolean dislikeSecret(Secret secret) {
                // A disliked secret that was deleted is removed from the expanded set, so no id
                // remains for a card that is gone.
                boolean deleted = super.dislikeSecret(secret);
                if (deleted) {
                    secretAdapter.removeExpandedSecretId(secret.getId());
                }
                return deleted;
            }
        });
        listView.setAdapter(secretAdapter);
        setupListeners();

        this.secretFeedHandler = HandlerRegistry.getInstance().getSecretFeedHandler();
        // If the view is recreated while the fragment lives on, the old observer is removed first
        // so the shared handler does not notify twice.
        if (this.feedObserver != null) {
            secretFeedHandler.deleteObserver(this.feedObserver);
        }
        this.feedObserver = new DiscoverResultObserver() {


            @Override
            protected void onDiscoverError(DiscoverResultData data) {
                // The feed handler is shared across feeds, so only results for this module's page
                // id are acted on.
                if (StringUtils.equals(feedModule.getPageId(), data.getFeedModule().getPageId())) {
                    //刷新
                    listView.startRefresh();
                }
            }

            @Override
            protected void onDiscoverSuccess(DiscoverResultData data) {
                if (StringUtils.equals(feedModule.getPageId(), data.getFeedModule().getPageId())) {
                    listView.setPullRefreshEnable(true);
                    refreshSecrets();
                    // Refresh and reload results stop the pull indicator, update the refresh time
                    // and show the empty view when the cache holds no feeds for this module;
                    // load-more results skip all of this.
                    if (data.getFeedEvent() != LoadType.LOAD_MORE) {
                        listView.stopRefresh();
                        listView.setRefreshTime(new Date(feedModule.getTimestamp()));
                        AppUtils.setVisibilityIfChanged(emptyView,
                                AppUtils.isCollectionEmpty(AppModels.getInstance().getFeedCache().getFeeds(NearbyFeedFragment.this.feedModule)) ? View.VISIBLE : View.GONE);
                    }
                    // Because canLoadMore() returns false here, load-more stays disabled whatever
                    // the server reports.
                    listView.setPullLoadEnable(canLoadMore() && data.isCouldLoadMore());
                    listView.stopLoadMore();
                }
            }

            @Override
            protected void onDiscoverFailed(DiscoverResultData data) {
                if (StringUtils.equals(feedModule.getPageId(), data.getFeedModule().getPageId())) {
                    // This local variable hides the field; it is the module from the result and
                    // may be null, which also keeps load-more disabled.
                    FeedModule feedModule = data.getFeedModule();
                    listView.setPullLoadEnable(canLoadMore() && feedModule != null);
                    if (data.getFeedEvent() != LoadType.LOAD_MORE) {
                        listView.stopRefresh();
                        // A failed reload scrolls the list back to the first row.
                        if (data.getFeedEvent() == LoadType.RELOAD) {
                            listView.setSelection(0);
                        }
                    } else {
                        listView.stopLoadMore();
                    }
                }
            }
        };
        secretFeedHandler.addObserver(feedObserver);
        mimiModel.getFeedCache().addObserver(feedChangeListener);
    }

    @Override
    public void onDestroy() {
        // The list is null if the view was never created, so listener cleanup is guarded.
        if (listView != null) {
            listView.setOnLoadMoreListener(null);
            listView.setOnItemClickListener(null);
        }
        if (secretFeedHandler != null) {
            secretFeedHandler.deleteObserver(feedObserver);
        }
        // Removed here because onViewCreated registered it on the app-wide feed cache, which would
        // otherwise keep notifying this fragment.
        mimiModel.getFeedCache().removeObserver(feedChangeListener);
        super.onDestroy();
    }

    private void setupListeners() {
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The load-more listener is attached only when a subclass enables loading more.
        if (canLoadMore()) {
            listView.setOnLoadMoreListener(new XListView.LoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });
        }
    }

    private void refreshSecrets(){
        // Replaces the adapter's feeds with whatever the cache currently holds for the module
        // returned by currentFeedModule().
        this.secretAdapter.setFeeds(AppModels.getInstance().getFeedCache().getFeeds(currentFeedModule()));
    }

    /**
     * Flow: the location prompt comes first. On confirm, a location is requested; on success the
     * handler refreshes when refresh is true and reloads otherwise. If getting the location fails
     * or the prompt is declined, the pull indicator is stopped so the list does not stay stuck
     * refreshing.
     */
    private void requestLocation(final boolean refresh) {
        PrePermissionHelper.showLocationPrompt(getActivity(), this.displayMetrics, getEventBus(), new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onPositive() {
                AppModels.getInstance().getLocationHelper().requestLocation(new LocationHelper.LocationCallback() {

                    @Override
                    public void onSuccess(BDLocation location) {
                        if (refresh) {
                            secretFeedHandler.refreshWithLocation(currentFeedModule(), location);
                        } else {
                            secretFeedHandler.reloadWithLocation(currentFeedModule(), location);
                        }
                    }

                    @Override
                    public void onFailure() {
                        listView.stopRefresh();
                        // The failure dialog lets the user open a help page or simply dismiss it.
                        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(getActivity(), displayMetrics, getEventBus());
                        builder.setMessage(R.string.dialog_message_get_location_failed);
                        builder.setPositiveButton(R.string.dialog_button_get_location_confirm,new  DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the in-app web view at the "location" path.
                                WebViewActivity.startWithPath(getActivity(),"location");
                            }
                        });
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();
                    }
                });
            }

            @Override
            public void onNegative() {
                listView.stopRefresh();
            }
        });
    }

    /**
     * Pull-to-refresh and scrollToTopAndRefresh both go through this call, which always asks the
     * handler to refresh rather than reload.
     */
    public void refresh() {
        requestLocation(true);
    }

    /**
     * Hook for subclasses; it runs only if canLoadMore() returns true, because otherwise no
     * listener is attached.
     */
    protected void loadMore() {
        //do nothing
    }

    protected boolean canLoadMore() {
        return false;
    }

    protected FeedModule currentFeedModule() {
        return mimiModel.getFeedModuleCache().getFeedModule(FeedType.NEARBY, null);
    }

    /**
     * Does nothing before the view exists, because refresh callbacks need the list.
     */
    public void scrollToTopAndRefresh(){
        if (this.listView != null){
            this.listView.smoothScrollToPosition(0);
            refresh();
        }
    }

}
