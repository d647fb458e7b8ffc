/*
 * Searches circles, optionally within the circle passed in the intent, and keeps a list of
 * recently visited circles. The action-bar search view drives it: an empty query shows the
 * history, while a non-empty one hides it and calls circleApi.searchCircles 500 ms later. Results
 * return as PagedCircleResult or CirclePageResult events and are drawn by showSearchResult.
 * Picking a result or a history entry opens CircleFeedsActivity and records the visit. The bottom
 * bar offers to submit a missing organization named after the query.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.result.CirclePageResult;
import com.qualeto.android.mimi.models.result.PagedCircleResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.OrgHistoryAdapter;
import com.qualeto.android.mimi.ui.apdaters.circle.SearchOrgAdapter;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.List;

public class SearchCircleActivity extends BaseMimiActivity implements View.OnTouchListener {
	private Circle circle;
	private CircleApi circleApi;
	private SecretFeedHandler secretFeedHandler;
	private ListView resultList;
	private TextView resultHeader;
	private SearchOrgAdapter searchAdapter;
	private OrgHistoryAdapter historyAdapter;
	private ListView historyList;
	private View titleLayout;
	private TextView emptyView;
	/**
	 * Bound to the main looper, so posted visit updates touch the history adapter on the UI
	 * thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private ViewGroup bottomBar;
	private TextView supplementOrgView;

	public static void start(Context context, Circle circle) {
		Intent intent = new Intent(context, SearchCircleActivity.class);
		intent.putExtra("circle", circle);
		context.startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBusUtils.ensureRegistered(this);
		setContentView(R.layout.activity_search_circle);
		// May be null; searches then run without a circle id, and labels use the combined type
		// label.
		circle = (Circle) getIntent().getSerializableExtra("circle");
		circleApi = HandlerRegistry.getInstance().getCircleApi();
		secretFeedHandler = HandlerRegistry.getInstance().getSecretFeedHandler();
		initViews();
	}
	private void initViews() {
		resultList = (ListView) findViewById(R.id.list_view);
		resultHeader = (TextView) findViewById(R.id.search_result_header);
		AppUtils.setVisibilityIfChanged(resultHeader, View.GONE);
		searchAdapter = new SearchOrgAdapter(this);
		resultList.setAdapter(searchAdapter);
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions include header views; subtracting them maps to adapter rows, and
				// taps on a header give a negative position, which is ignored.
				position -= resultList.getHeaderViewsCount();
				if (position >= 0) {
					Circle selected = searchAdapter.getCircle(position);
					CircleFeedsActivity.start(SearchCircleActivity.this, FeedType.CIRCLE, selected);
					recordCircleVisit(selected);
				}
			}
		});
		resultList.setOnTouchListener(this);
		emptyView = (TextView) findViewById(R.id.search_empty);
		emptyView.setText(getString(R.string.circle_view_history_empty,getCircleTypeLabel()));
		// Only inside a circle does the empty text get the advice line and a green "suggest" part,
		// and only then does tapping it open CircleFeedbackActivity.
		if (circle != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder(emptyView.getText() + "\n"
					+ getString(R.string.circle_category_advice));
			SpannableString string = new SpannableString(getString(R.string.suggest));
			string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 0, string.length(),
					Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			builder.append(string);
			emptyView.setText(builder);
			emptyView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CircleFeedbackActivity.start(SearchCircleActivity.this, circle);
				}
			});
		}
		titleLayout = findViewById(R.id.title_layout);
		historyList = (ListView) findViewById(R.id.org_history_list);
		historyAdapter = new OrgHistoryAdapter(this);
		historyAdapter.setItems(secretFeedHandler.getRecentCircles());
		historyAdapter.setListener(new OrgHistoryAdapter.OrgActionListener() {

			@Override
			public void onRemove(Circle circle) {
				removeHistory(circle);
			}

			@Override
			public void onItemClick(Circle selected) {
				CircleFeedsActivity.start(SearchCircleActivity.this, FeedType.CIRCLE, selected);
				recordCircleVisit(selected);
			}
		});
		historyList.setAdapter(historyAdapter);
		bottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
		supplementOrgView = (TextView) bottomBar.findViewById(R.id.bottom_bar_supplement_org);
		bottomBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the live query at tap time, so the supplement screen receives whatever the
				// user has typed.
				MimiSearchView searchView = getActionBarHelper().getViews().getSearchView();
				SupplementCircleActivity.start(SearchCircleActivity.this, searchView.getQuery());
			}
		});
	}
	private String getCircleTypeLabel() {
		// A CircleCategory of type COMPANY gets the company label and any other type the school
		// label; anything else, including a null circle, gets the combined label used in the hint
		// and the empty text.
		String typeLabel;
		if (circle instanceof CircleCategory)
			typeLabel = ((CircleCategory) circle).getMobileOrganizationType() == OrganizationType.COMPANY ? "公司"
					: "学校";
		else
			typeLabel = "公司/学校/相关圈子";
		return typeLabel;
	}

	private void recordCircleVisit(final Circle visited) {
		// The history update runs 500 ms after the tap, on the main thread, once
		// CircleFeedsActivity has been started.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				secretFeedHandler.addRecentCircle(visited);
				historyAdapter.setItems(secretFeedHandler.getRecentCircles());
			}
		}, 500);
	}

	private void removeHistory(Circle circle) {
		secretFeedHandler.removeRecentCircle(circle);
		// The history title hides when the last entry is removed.
		AppUtils.setVisibilityIfChanged(titleLayout, secretFeedHandler.getRecentCircles().size() == 0 ? View.GONE
				: View.VISIBLE);
		historyAdapter.setItems(secretFeedHandler.getRecentCircles());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		setSearchAction(getString(R.string.search_circle_hint,getCircleTypeLabel()), new MimiSearchView.SearchListener() {

			@Override
			public void onClear() {
				AppUtils.setVisibilityIfChanged(bottomBar, View.GONE);
			}

			@Override
			public void onHide() {
				finish();
			}

			@Override
			public void onSearch(String query) {
				// Submitting searches at once and hides the keyboard; the results still arrive
				// through onEvent.
				circleApi.searchCircles(circle == null ? null : circle.getId(), query);
				MimiSearchView searchView = getActionBarHelper().getViews().getSearchView();
				AppUtils.hideSoftInput(inputMethodManager, searchView.getWindowToken());
			}

			@Override
			public void onQueryChanged(final String query) {
				// An empty query cancels the search request and swaps the result views for the
				// history views.
				if (org.apache.commons.lang.StringUtils.isEmpty(query)) {
					AppUtils.setVisibilityIfChanged(bottomBar, View.GONE);
					circleApi.cancelCircleSearch();
					AppUtils.setVisibilityIfChanged(historyList, View.VISIBLE);
					AppUtils.setVisibilityIfChanged(titleLayout, View.VISIBLE);
					AppUtils.setVisibilityIfChanged(resultHeader, View.GONE);
					AppUtils.setVisibilityIfChanged(resultList, View.GONE);
					AppUtils.setVisibilityIfChanged(emptyView, View.GONE);
				} else {
					AppUtils.setVisibilityIfChanged(historyList, View.GONE);
					AppUtils.setVisibilityIfChanged(titleLayout, View.GONE);
					// Every non-empty change schedules its own search 500 ms later, using the
					// query it saw at that moment.
					ThreadUtils.getMainHandler().postDelayed(new Runnable() {

						@Override
						public void run() {
							circleApi.searchCircles(circle == null ? null : circle.getId(), query);
						}
					}, 500);
				}
			}
		});
		// Opens the search view as soon as the menu is built, so the screen starts in search mode.
		getActionBarHelper().openSearch();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A finger down on the result list hides the keyboard and consumes that event; all other
		// actions return false.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			AppUtils.hideSoftInput(inputMethodManager, v.getWindowToken());
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBusUtils.unregisterIfRegistered(this);
	}

	/**
	 * Both result types end in showSearchResult with their circles and keyword.
	 */
	public void onEvent(final PagedCircleResult result) {
		if (!result.isSuccess()) {
			toastHelper.showText(getString(R.string.org_search_fail), Toast.LENGTH_SHORT);
		} else {
			showSearchResult(result.getCircles(), result.getKeyword());
		}
	}
	public void onEvent(final CirclePageResult result) {
		if (!result.isSuccess()) {
			toastHelper.showText(getString(R.string.org_search_fail), Toast.LENGTH_SHORT);
		} else {
			showSearchResult(result.getCircles(), result.getKeyword());
		}
	}

	private void showSearchResult(List<Circle> circles, String query) {
		// Results can arrive after the box was cleared; checking the current query keeps them from
		// reappearing over the history.
		if (TextUtils.isEmpty(getActionBarHelper().getViews().getSearchView().getQuery())) {
			AppUtils.setVisibilityIfChanged(resultHeader, View.GONE);
			AppUtils.setVisibilityIfChanged(resultList, View.GONE);
			AppUtils.setVisibilityIfChanged(bottomBar, View.GONE);
		} else {
			searchAdapter.setItems(circles);
			// The header shows only when there are results and the empty view only when there are
			// none; the list itself stays visible either way.
			AppUtils.setVisibilityIfChanged(resultHeader,
					!AppUtils.isCollectionEmpty(circles) ? View.VISIBLE : View.GONE);
			AppUtils.setVisibilityIfChanged(resultList, View.VISIBLE);
			AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(circles) ? View.VISIBLE : View.GONE);
			if (TextUtils.isEmpty(query))
				AppUtils.setVisibilityIfChanged(bottomBar, View.GONE);
			else {
				AppUtils.setVisibilityIfChanged(bottomBar, View.VISIBLE);
				int maxlen = 6;
				// When AppUtils.measureTextWidth reports more than 6, the query is cut to its
				// first six characters plus "..."; for example, "abcdefgh", if measured over 6,
				// becomes "abcdef...".
				if (AppUtils.measureTextWidth(query) > maxlen)
					query = query.substring(0, maxlen) + "...";
				supplementOrgView.setText(getString(R.string.org_not_found_my_org, query));
			}
		}
	}
}
