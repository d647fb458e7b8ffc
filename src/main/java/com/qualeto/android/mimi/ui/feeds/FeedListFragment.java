/*
 * Extends the secret feed list with card guidance, contact authorization state and bookkeeping
 * after each load. On creation it forwards preference changes to an overridable hook. Once the
 * activity exists it installs the scroll listeners and seeds the list with state 2 or 0, depending
 * on whether contacts are unauthorized. Load results arrive through FeedLoadCallback, which
 * records or clears a marked secret id and schedules card guidance and any pending scroll on the
 * main handler. showContactUploadPrompt registers a local broadcast receiver that maps each upload
 * state to a list state, and every such update persists the feed module and resets the adapter's
 * feeds.
 */
package com.qualeto.android.mimi.ui.feeds;

import com.qualeto.android.mimi.models.AppModels;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;

import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedResult;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.secret.SecretFeedsFragment;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedListFragment extends SecretFeedsFragment {
	private static final Logger LOG = LoggerFactory.getLogger(FeedListFragment.class);

	protected PreferenceStore preferences;
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	private FeedUploadStateReceiver uploadReceiver;
	/**
	 * Set by scrollToNewAfterNextLoad and cleared only inside the delayed runnable in
	 * onFeedSuccess, so it stays true across loads that find no small-circle index.
	 */
	private boolean scrollToNewPending;

	@Override
	protected FeedResultListener createFeedResultListener() {
		return createFeedCallback();
	}

	/**
	 * Stores both values as serializable arguments so they are kept when the fragment is
	 * recreated; either may be null.
	 */
	public static FeedListFragment newInstance2(FeedType type, Circle circle) {
		FeedListFragment fragment = new FeedListFragment();
		Bundle args = new Bundle();
		args.putSerializable("feedType", type);
		args.putSerializable("circle", circle);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = mimiModel.getPreferenceStore();
		// Kept in a field so onDestroy can pass the same instance to removeListener; it forwards
		// every change to onPreferenceChanged, which subclasses override.
		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
				FeedListFragment.this.onPreferenceChanged(preferences, key);
			}
		};
	}

	@Override
	protected SecretCardView.SecretCardClickListener createCardListener() {
		return new SecretCardView.SecretCardClickListener(getActivity()) {
			@Override
			protected void fadeOutView(View view, final int guidanceType) {
				super.fadeOutView(view, guidanceType);
				// After the fade the guidance type is recorded as shown, and the whole feed module
				// is saved so the record outlives this fragment.
				feedModule.getHomeExtra().markGuidanceShown(guidanceType);
				mimiModel.getFeedModuleCache().saveFeedModule(feedModule);
			}

			@Override
			protected void onFoldedSecretTapped(String secretId) {
				feedAdapter.addExpandedSecretId(secretId);
			}

			@Override
			protected boolean likeSecret(Secret secret) {
				boolean liking = super.likeSecret(secret);
				// Expansion is dropped when the base like returns false, while a dislike drops it
				// when the base returns true.
				if (!liking) {
					feedAdapter.removeExpandedSecretId(secret.getId());
				}
				return liking;
			}

			@Override
			protected boolean dislikeSecret(Secret secret) {
				boolean disliking = super.dislikeSecret(secret);
				if (disliking) {
					feedAdapter.removeExpandedSecretId(secret.getId());
				}
				return disliking;
			}

			@Override
			protected void onCardDismissed() {
				// Dismissing a card starts a refresh and also rebuilds the list from the cache at
				// once, then scrolls to the top.
				refreshFeeds();
				refreshFeedList(true);
			}
		};
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This registration is paired with the removal in onDestroy.
		preferences.addListener(preferenceListener);

		setupListViewListeners();

		// Uses the same state codes as the upload receiver: 2 when contacts are unauthorized, 0
		// otherwise.
		if (mimiModel.getUserSettingsCache().isContactUnauthorized()) {
			updateFeedsForState(2);
		} else {
			updateFeedsForState(0);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		preferences.removeListener(preferenceListener);
		if (uploadReceiver != null) {
			// The receiver is still registered here only if no upload broadcast with a final state
			// arrived.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
			uploadReceiver = null;
		}
	}

	private void showVisibleCardGuidance() {
		// Turns list positions into adapter positions by subtracting the headers, so header
		// children get negative positions and are skipped below.
		int firstVisible = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		for (int i = 0, N = listView.getChildCount(); i < N; ++i) {
			View view = listView.getChildAt(i);
			int position = firstVisible + i;
			// Only cards lying fully within the screen height qualify; for example, a card whose
			// top is at -10 is skipped.
			if (view.getTop() < 0 || view.getBottom() > displayMetrics.heightPixels) {
				continue;
			}
			if (position < 0) {
				continue;
			}
			// A result of -1 means that position has no guidance to show.
			int maskType = feedModule.getHomeExtra().getMaskGuidanceType(position);
			if (maskType != -1) {
				if (view instanceof SecretCardView) {
					((SecretCardView) view).showGuidance(maskType);
				}
			}
		}
	}

	/**
	 * Empty hook; HomeFeedsFragment overrides it to update its badge and red dots.
	 */
	protected void onPreferenceChanged(SharedPreferences preferences, String key) {
	}

	@Override
	protected void setupListViewListeners() {
		super.setupListViewListeners();
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Guidance is checked only when scrolling stops, and the quick-return listener
				// receives only the idle state change, never the other scroll states.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (!feedModule.getHomeExtra().isAllCardGuidancesShown()) {
						showVisibleCardGuidance();
					}
					if (null != quickReturnScrollListener) {
						quickReturnScrollListener.onScrollStateChanged(view, scrollState);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (null != quickReturnScrollListener) {
					quickReturnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
	}

	/**
	 * 标记在下一次加载成功后滚动到新位置
	 */
	public void scrollToNewAfterNextLoad() {
		scrollToNewPending = true;
	}

	/**
	 * 注册通讯录上传状态监听，并显示通讯录上传提示
	 */
	public void showContactUploadPrompt() {
		// Registers only once, so repeated prompts reuse the receiver until a final upload state
		// unregisters it.
		if (uploadReceiver == null) {
			uploadReceiver = new FeedUploadStateReceiver();
			IntentFilter filter = new IntentFilter(ContactUploader.UPLOAD_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, filter);
		}

		PrePermissionHelper.showContactPrompt(getActivity(), displayMetrics, getEventBus(),
				new ConfirmDialog.ConfirmCallback() {
					@Override
					public void onPositive() {
						// The positive choice uploads all contacts; the negative choice does
						// nothing and leaves the receiver registered.
						ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);
					}

					@Override
					public void onNegative() {
					}
				});
	}

	/**
	 * Writes the state into the cached feeds for this module, persists the module, then reloads
	 * the adapter from the cache so the list shows the new state.
	 */
	private void updateFeedsForState(int state) {
		mimiModel.getFeedCache().updateContactAuthorization(feedModule, state);
		mimiModel.getFeedModuleCache().saveFeedModule(feedModule);
		feedAdapter.setFeeds(AppModels.getInstance().getFeedCache().getFeeds(feedModule));
	}

	public void refreshFeedList(final boolean bounceAfterloading) {
		// Returns early when there is no view, for example when a card dismissal arrives after the
		// view was destroyed.
		if (getView() == null) {
			LOG.warn("Fragment view is empty when RefreshFeedList!");
			return;
		}
		feedAdapter.setFeeds(AppModels.getInstance().getFeedCache().getFeeds(feedModule));
		if (bounceAfterloading) {
			listView.smoothScrollToPosition(0);
		}
	}

	protected FeedLoadCallback createFeedCallback() {
		return new FeedLoadCallback();
	}

	private class FeedLoadCallback extends FeedResultListener {
		/**
		 * Captured by onFeedError and consumed and reset by the next onFeedSuccess.
		 */
		private String firstSecretId;

		@Override
		protected void onFeedError(FeedResult result) {
			super.onFeedError(result);
			// The id is recorded only for an error on the ALL feed that is not a load-more and
			// that still has cached feeds; in every other case it returns here.
			if (result.getFeedType() != feedModule.getFeedType() || feedModule.getFeedType() != FeedType.ALL
					|| AppModels.getInstance().getFeedCache().getFeeds(feedModule).size() <= 0 || result.getFeedEvent() == LoadType.LOAD_MORE) {
				return;
			}
			for (Feed item : AppModels.getInstance().getFeedCache().getFeeds(feedModule)) {
				if (item.getFeedItemType() == Feed.FeedItemType.SECRET) {
					firstSecretId = item.getSecret().getId();
					break;
				}
			}
		}

		@Override
		protected void onFeedSuccess(FeedResult result) {
			super.onFeedSuccess(result);
			// Example: a refresh of ALL bringing 3 new feeds clears "mark_secret_id", while 5 or
			// more saves the id captured by the last error, which is null unless onFeedError set
			// it; a load-more leaves the mark unchanged.
			if (result.getFeedType() == feedModule.getFeedType()) {
				if (result.getFeedEvent() != LoadType.LOAD_MORE && feedModule.getFeedType() == FeedType.ALL
						&& result.getNumNewFeeds() < 5) {
					preferences.saveUserValue(null, "mark_secret_id");
				} else if (result.getFeedEvent() != LoadType.LOAD_MORE && feedModule.getFeedType() == FeedType.ALL
						&& result.getNumNewFeeds() >= 5) {
					preferences.saveUserValue(firstSecretId, "mark_secret_id");
				}
				// Reset so a captured id applies to only one successful load.
				firstSecretId = null;
				if (!feedModule.getHomeExtra().isAllCardGuidancesShown()) {
					// Guidance runs one second later on the main handler and only while some card
					// guidance is still unshown.
					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showVisibleCardGuidance();
						}
					}, 1000);
				}
				if (scrollToNewPending) {
					final int position = mimiModel.getFeedCache().indexOfSmallCircle(feedModule);
					if (position != -1) {
						mainHandler.postDelayed(new Runnable() {

							@Override
							public void run() {
								// Scrolls to the list position one past the small-circle index;
								// the pending flag is cleared only when this runnable actually
								// runs.
								listView.smoothScrollToPosition(position + 1);
								scrollToNewPending = false;
							}
						}, 500);
					}
				}
			}
		}
	}

	private class FeedUploadStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (TextUtils.equals(intent.getAction(), ContactUploader.UPLOAD_ACTION)) {
				// A missing extra defaults to 2, which maps to list state 0.
				int uploadState = intent.getIntExtra("uploadState", 2);
				// 将上传状态映射为列表状态
				switch (uploadState) {
				// Upload state 0 maps to list state 1, 1 to 2 and 2 to 0; any other value leaves
				// the list unchanged.
				case 0:
					updateFeedsForState(1);
					break;
				case 1:
					updateFeedsForState(2);
					break;
				case 2:
					updateFeedsForState(0);
					break;
				default:
					break;
				}
				// State 0 keeps listening for later broadcasts, while every other value, unknown
				// ones included, unregisters the receiver.
				if (uploadState != 0) {
					LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
					uploadReceiver = null;
				}
			}
		}
	}
}
