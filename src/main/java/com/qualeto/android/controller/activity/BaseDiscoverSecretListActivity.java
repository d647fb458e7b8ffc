package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.SecretCardOperations;
import com.qualeto.android.controller.adapter.DiscoverSecretAdapter;
import com.qualeto.android.controller.manager.DiscoverManager;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.DiscoverObserver;
import com.qualeto.android.controller.task.GetSecretAbbrTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.domain.DiscoverResultData;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SecretCountDownView;

import java.util.Date;
import java.util.Observable;

import org.apache.commons.lang.StringUtils;

/**
 * A discover list of secret cards (hot, nearby, topic, organization): subclasses say how to load,
 * refresh and load more through discoverManager, whose results this screen shows.
 */
public abstract class BaseDiscoverSecretListActivity extends TrackedRoboActivity {

	@Inject
	protected DisplayMetrics displayMetrics;
	@Inject
	protected ContextToast contextToast;

	protected DiscoverManager discoverManager;
	protected DiscoverSecretAdapter adapter;
	protected XListView listView;
	private GetSecretAbbrTask getSecretAbbrTask;
	private SecretCardOperations secretCardOperations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		discoverManager = ManagerCenter.getInstance().getDiscoverManager(this);

		listView = new XListView(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		setContentView(listView);

		adapter = new DiscoverSecretAdapter(this, displayMetrics.widthPixels, new SecretCountDownView.SecretCountdownCallback() {
			@Override
			public void onCountdownTick(long ms) {
			}

			@Override
			public void onCountdownFinish(View countDownView) {
				final Secret secret = (Secret) countDownView.getTag();
				if (getSecretAbbrTask == null) {
					getSecretAbbrTask = new GetSecretAbbrTask(BaseDiscoverSecretListActivity.this);
				}
				getSecretAbbrTask.execute(secret.getId(), new GetSecretAbbrTask.Callback() {
					@Override
					public void onSuccess(Secret secret) {
						updateSecret(secret);
					}

					@Override
					public void onError(String sid) {
						removeSecretById(sid);
					}
				});
			}
		});
		listView.setAdapter(adapter);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(enableLoadMore());
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
		listView.setOnLoadMoreListener(new XListView.LoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadMore();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				clickOnSecret(view);
			}
		});

		discoverManager.addObserver(observer);
		load();
	}

	private final DiscoverObserver observer = new DiscoverObserver() {
		@Override
		public void update(Observable observable, Object data) {
			// The manager is shared by the discover screens: this one takes the results of its own feed only.
			if (data instanceof Result && ((DiscoverResultData) ((Result) data).getData()).getRequestType() == requestType()) {
				super.update(observable, data);
			}
		}

		@Override
		protected void onLoadSecretsStart(Result result) {
			setProgressBarIndeterminateVisibility(true);
			display(result);
		}

		@Override
		protected void onLoadSecretsSuccess(Result result) {
			setProgressBarIndeterminateVisibility(false);
			display(result);
			DiscoverResultData resultData = (DiscoverResultData) result.getData();
			BaseFeedModule feedModule = (BaseFeedModule) resultData.getData();
			if (resultData.getFeedEvent() != FeedManager.FeedEvent.LOAD_MORE) {
				listView.stopRefresh();
				if (feedModule != null) {
					listView.setRefreshTime(new Date(feedModule.getTimestamp()));
				}
			}
			listView.setPullLoadEnable(enableLoadMore() && feedModule != null && resultData.isCouldLoadMore());
			listView.stopLoadMore();
		}

		@Override
		protected void onLoadSecretsError(Result result) {
			setProgressBarIndeterminateVisibility(false);
			DiscoverResultData resultData = (DiscoverResultData) result.getData();
			if (resultData.getFeedEvent() != FeedManager.FeedEvent.LOAD_MORE) {
				listView.stopRefresh();
			} else {
				listView.stopLoadMore();
			}
			String errMsg = result.getErrMsg();
			if (StringUtils.isNotBlank(errMsg)) {
				contextToast.show(errMsg, Toast.LENGTH_LONG);
			} else {
				contextToast.show(R.string.toast_load_failed, Toast.LENGTH_LONG);
			}
		}

		private void display(Result result) {
			DiscoverResultData resultData = (DiscoverResultData) result.getData();
			BaseFeedModule feedModule = (BaseFeedModule) resultData.getData();
			if (feedModule != null) {
				adapter.set(feedModule);
			}
		}
	};

	protected abstract void load();

	protected abstract void refresh();

	protected abstract void loadMore();

	protected abstract boolean enableLoadMore();

	protected abstract DiscoverRequestType requestType();

	protected abstract void removeSecretById(String secretId);

	protected abstract void updateSecret(Secret secret);

	public void clickOnSecret(View v) {
		Secret secret = (Secret) v.getTag(R.id.card_tag);
		if (secret != null) {
			SecretActivity.startActivityForResult(this, secret.getId(), secret.getSource(), false);
		}
	}

	public void clickOnLikeSecret(View v) {
		getSecretCardOperations().onLikeSecret((View) v.getParent());
	}

	private SecretCardOperations getSecretCardOperations() {
		if (secretCardOperations == null) {
			secretCardOperations = new SecretCardOperations(this, displayMetrics, eventManager, contextToast) {
				@Override
				protected void onSubscribeSecretCallback(Secret secret) {
					updateSecret(secret);
				}

				@Override
				protected void onRemoveSecretCallback(Secret secret) {
					removeSecretById(secret.getId());
				}

				@Override
				protected void onLikeSecretCallback(Secret secret) {
					updateSecret(secret);
				}
			};
		}
		return secretCardOperations;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == Constants.RequestCode.SECRET_ACTIVITY) {
			Secret secret = (Secret) data.getExtras().get("secret");
			if (Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_REMOVED)) {
				removeSecretById(secret.getId());
			} else if (Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_UPDATED) || Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_BLOCKED)
					|| Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_UNBLOCKED)) {
				updateSecret(secret);
			}
		}
	}

	@Override
	protected void onDestroy() {
		discoverManager.deleteObserver(observer);
		discoverManager.cancelRequest(DiscoverManager.FeedManagerType.SECRET);
		super.onDestroy();
	}
}
