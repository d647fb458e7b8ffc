/*
 * Shows the discover screen: a ListView of secret topics under a header with nearby, hot and org
 * entries. Sizes come from the screen width, with two topic columns and header cells scaled from
 * the column width. An observer is registered with DiscoverManager before the topics load and
 * removed in onDestroy. The observer toggles the title-bar spinner, feeds loaded topics to the
 * adapter, and shows a toast on error.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.DiscoverSecretTopicAdapter;
import com.qualeto.android.controller.manager.DiscoverManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.DiscoverObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.DiscoverResultData;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.util.ContextToast;
import com.qualeto.mimi.model.domain.mobile.MobileTopic;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DiscoverSecretTopicActivity extends TrackedRoboActivity {

	@Inject
	private DisplayMetrics displayMetrics;

	@Inject
	private ContextToast contextToast;

	private DiscoverManager discoverManager;
	private DiscoverSecretTopicAdapter adapter;
	private ListView listView;

	public static void startFrom(Context context) {
		Intent intent = new Intent(context, DiscoverSecretTopicActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, which Android requires; it enables the spinner the
		// observer toggles.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		listView = new ListView(this);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(null);
		listView.setFadingEdgeLength(0);
		setContentView(listView);

		int margin = getResources().getDimensionPixelSize(
				R.dimen.discover_secret_topic_item_margin_space);
		// Two columns with three margins: left, middle and right. Example: 1080 px wide with a 30
		// px margin gives (1080 - 90) / 2 = 495.
		int itemWidth = (displayMetrics.widthPixels - margin * 3) / 2;

		setupHeaderView(itemWidth);

		adapter = new DiscoverSecretTopicAdapter(this, itemWidth);
		listView.setAdapter(adapter);

		discoverManager = ManagerCenter.getInstance().getDiscoverManager(this);
		// Registered before loadTopics so the start callback is not missed.
		discoverManager.addObserver(observer);
		discoverManager.loadTopics();
	}

	private void setupHeaderView(int itemWidth) {
		// Example: itemWidth 495 gives 495 / 2.35 ≈ 210.6, truncated to 210.
		int height = (int) (itemWidth / 2.35);

		// Passing listView as parent without attaching gives the header proper layout params; it
		// is added before setAdapter, which older ListView versions require.
		View headerView = getLayoutInflater().inflate(
				R.layout.discover_secret_topic_header, listView, false);
		View v = headerView.findViewById(R.id.nearby);
		v.getLayoutParams().height = height;
		v = headerView.findViewById(R.id.hot);
		v.getLayoutParams().height = height;
		v = headerView.findViewById(R.id.org);
		v.getLayoutParams().height = height;

		listView.addHeaderView(headerView);
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the manager from calling back into a destroyed activity.
		discoverManager.deleteObserver(observer);
		super.onDestroy();
	}

	public void clickOnNearbyTopic(View v) {
		NearbySecretListActivity.startFrom(this);
	}

	public void clickOnHotTopic(View v) {
		HotSecretListActivity.startFrom(this);
	}

	public void clickOnOrg(View v) {
		OrgSecretsSquareActivity.startFrom(this);
	}

	public void clickOnTopic(View v) {
		// The tag under secret_topic_tag must hold a MobileTopic; the cast fails on anything else.
		MobileTopic topic = (MobileTopic) v.getTag(R.id.secret_topic_tag);
		TopicSecretListActivity.startFrom(this, topic.getId());
	}

	/**
	 * Initialized with the instance, so it already exists when onCreate registers it.
	 */
	private final DiscoverObserver observer = new DiscoverObserver() {

		@Override
		protected void onLoadTopicsStart(Result result) {
			setProgressBarIndeterminateVisibility(true);
			// The start callback also displays data, so whatever the result already holds shows
			// while loading.
			display(result);
		}

		@Override
		protected void onLoadTopicsSuccess(Result result) {
			setProgressBarIndeterminateVisibility(false);
			display(result);
		}

		@Override
		protected void onLoadTopicsError(Result result) {
			String errMsg = result.getErrMsg();
			// A non-blank server message takes priority; otherwise a generic load-failed string is
			// shown.
			if (StringUtils.isNotBlank(errMsg)) {
				contextToast.show(errMsg, Toast.LENGTH_LONG);
			} else {
				contextToast.show(R.string.toast_load_failed,
						Toast.LENGTH_LONG);
			}
			setProgressBarIndeterminateVisibility(false);
		}

		private void display(Result result) {
			DiscoverResultData data = (DiscoverResultData) result.getData();
			// A null list leaves the adapter's current topics unchanged.
			if (data.getData() != null)
				adapter.setTopics((List) data.getData());
		}
	};
}
