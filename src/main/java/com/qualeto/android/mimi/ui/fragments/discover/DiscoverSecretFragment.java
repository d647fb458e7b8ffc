/*
 * Shows one secret feed in a pull-to-refresh list with load-more and keeps it in step with two
 * shared sources. SecretFeedHandler reports reload and load-more results, and the feed cache
 * reports changes by key. onCreate resolves the FeedModule for the argument feed type.
 * onViewCreated sets up the adapter and list callbacks, binds both observers and only then starts
 * a reload, so the first result has a receiver. Each callback acts only when its page id or key
 * equals this module's page id, and every adapter update reads this module's feeds from the cache.
 */
package com.qualeto.android.mimi.ui.fragments.discover;

import com.qualeto.android.mimi.models.AppModels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.discover.DiscoverResultData;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.observers.DiscoverResultObserver;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.ui.apdaters.secret.FeedListAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang.StringUtils;

import java.util.Date;

public class DiscoverSecretFragment extends BaseFragment {

	/**
	 * The key must match the one read in onCreate.
	 */
	public static DiscoverSecretFragment newInstance(FeedType typeEnum) {
		DiscoverSecretFragment fragment = new DiscoverSecretFragment();
		Bundle args = new Bundle();
		args.putSerializable("feedType", typeEnum);
		fragment.setArguments(args);
		return fragment;
	}

	private FeedType feedType;
	private ToastHelper toaster;

	private XListView listView;
	private FeedListAdapter secretAdapter;

	private SecretFeedHandler secretFeedHandler;
	private DiscoverResultObserver feedObserver;
	private ObservableCache.Observer2 feedListener;
	private FeedModule feedModule;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		feedType = (FeedType) getArguments().getSerializable("feedType");
		toaster = new ToastHelper(getActivity());
		secretFeedHandler = HandlerRegistry.getInstance().getSecretFeedHandler();
		// Bundle.getString returns null for a key that isn't set, and newInstance doesn't set
		// feedTypeId, so the module is then looked up with a null id.
		feedModule = mimiModel.getFeedModuleCache().getFeedModule(feedType, getArguments().getString("feedTypeId"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_discover_secret, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		listView = (XListView) view.findViewById(R.id.list);
		setupList();
		bindObservers();
		secretFeedHandler.reload(feedModule);
		// Load-more is switched off here, after setupList turned it on, until a successful result
		// shows at least one row.
		listView.setPullLoadEnable(false);
	}

	/**
	 * The new rows arrive later through the handler observer, not from this call.
	 */
	public void refresh() {
		secretFeedHandler.reload(feedModule);
		listView.smoothScrollToPosition(0);
	}

	private void bindObservers() {
		feedObserver = new DiscoverResultObserver() {

			@Override
			protected void onDiscoverSuccess(DiscoverResultData data) {
				// The handler is shared, so results for other modules are ignored by comparing
				// page ids.
				if (StringUtils.equals(feedModule.getPageId(), data
						.getFeedModule().getPageId())) {
					refreshFeeds(data, true);
					listView.setRefreshTime(new Date(feedModule.getTimestamp()));
					// Stops the indicator that matches the load that finished: the load-more
					// footer for LOAD_MORE, and the pull-refresh header for anything else.
					if (data.getFeedEvent() != LoadType.LOAD_MORE) {
						listView.stopRefresh();
					} else {
						listView.stopLoadMore();
					}
					// Counts data rows by subtracting header and footer views, and enables
					// load-more only when at least one row remains. Example: a count of 3 with one
					// header and one footer leaves 1 row and enables it; a count of 2 leaves 0 and
					// disables it.
					if (listView.getCount() - listView.getHeaderViewsCount()
							- listView.getFooterViewsCount() <= 0) {
						listView.setPullLoadEnable(false);
					} else {
						listView.setPullLoadEnable(true);
					}
				}
			}

			@Override
			protected void onDiscoverFailed(DiscoverResultData data) {
				if (StringUtils.equals(feedModule.getPageId(), data
						.getFeedModule().getPageId())) {
					listView.setPullLoadEnable(true);
					if (data.getFeedEvent() != LoadType.LOAD_MORE) {
						listView.stopRefresh();
						// A failed RELOAD also jumps the list back to the first position.
						if (data.getFeedEvent() == LoadType.RELOAD) {
							listView.setSelection(0);
						}
					} else {
						listView.stopLoadMore();
					}
					if (listView.getCount() - listView.getHeaderViewsCount()
							- listView.getFooterViewsCount() < 0) {
						listView.setPullLoadEnable(false);
					}
					// The error text is shown only when the result carries a non-blank message.
					if (StringUtils.isNotBlank(data.getErrMsg())) {
						ToastHelper.showText(getActivity(), data.getErrMsg(), Toast.LENGTH_LONG);
					}
				}
			}

			// Both parameters are unused; the adapter always gets the cached feeds for this
			// module.
			private void refreshFeeds(DiscoverResultData result,
					boolean checkLoaded) {
				secretAdapter.setFeeds(AppModels.getInstance().getFeedCache().getFeeds(feedModule));
			}

			// On an error result, the refresh header is started and whatever the cache holds for
			// this module is shown.
			@Override
			protected void onDiscoverError(DiscoverResultData data) {
				if (StringUtils.equals(feedModule.getPageId(), data
						.getFeedModule().getPageId())) {
					listView.startRefresh();
					refreshFeeds(data, false);
				}
			}
		};

		feedListener = new ObservableCache.Observer2() {

			@Override
			public void onChanged(ObservableCache.ChangeEvent event) {
				// Cache events are keyed by page id, so only changes under this module's key
				// refresh the adapter.
				if (StringUtils.equals(feedModule.getPageId(), event.getKey())) {
					secretAdapter.setFeeds(AppModels.getInstance().getFeedCache().getFeeds(feedModule));
				}
			}
		};

		secretFeedHandler.addObserver(feedObserver);
		mimiModel.getFeedCache().addObserver(feedListener);
	}

	private void setupList() {
		// The adapter tracks expanded secret ids: tapping a folded secret adds its id, and like
		// and dislike results remove it as noted below.
		secretAdapter = new FeedListAdapter(getActivity(), feedType, new SecretCardView.SecretCardClickListener(
				getActivity()) {

			@Override
			protected void onFoldedSecretTapped(String secretId) {
				secretAdapter.addExpandedSecretId(secretId);
			}

			@Override
			protected boolean likeSecret(Secret secret) {
				// A like that fails drops the secret from the adapter's expanded secret ids. A dislike
				// drops it only when it succeeds.
				boolean result = super.likeSecret(secret);
				if (!result) {
					secretAdapter.removeExpandedSecretId(secret.getId());
				}
				return result;
			}

			@Override
			protected boolean dislikeSecret(Secret secret) {
				boolean result = super.dislikeSecret(secret);
				if (result) {
					secretAdapter.removeExpandedSecretId(secret.getId());
				}
				return result;
			}
		});

		listView.setAdapter(secretAdapter);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);

		// Pull-to-refresh and load-more both go through the handler, and their outcome is handled
		// by feedObserver.
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				secretFeedHandler.reload(feedModule);
			}
		});
		listView.setOnLoadMoreListener(new XListView.LoadMoreListener() {

			@Override
			public void onLoadMore() {
				secretFeedHandler.loadMore(feedModule);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// The observers are bound again in onViewCreated when a new view is created.
		secretFeedHandler.deleteObserver(feedObserver);
		mimiModel.getFeedCache().removeObserver(feedListener);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		secretFeedHandler.deleteObserver(feedObserver);
		mimiModel.getFeedCache().removeObserver(feedListener);
	}
}
