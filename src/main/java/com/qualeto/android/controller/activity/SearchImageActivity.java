/*
 * Lets the user search for images by keyword, pick one, crop it and return the cropped result to
 * the caller. Submitting a query runs a search through a task that is created on first use and
 * inflates the result layout. That task asks the server for a fetch URL, downloads that page with
 * a desktop browser user agent and posts the raw page back to the server to get parsed results. An
 * empty or failed refresh retries with the next provider index, and scrolling loads further pages
 * from the offset the server returned. Tapping a result crops a cached copy or downloads it first,
 * and a successful crop finishes this activity with the crop data.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.SearchImageAdapter;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.models.entities.LoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.PagedStaggeredGridView;
import com.qualeto.mimi.model.domain.mobile.MobileImageSearch;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import roboguice.inject.InjectView;

public class SearchImageActivity extends TrackedRoboActivity {
	@InjectView(R.id.hot_search_keys)
	private GridView hotSearchKeysGridView;
	@InjectView(R.id.search_view)
	private MimiSearchView searchView;

	/**
	 * Created once by getSearchImageTask, because its constructor inflates the result stub; that
	 * one instance handles every later search, refresh and reset.
	 */
	private SearchImageTask searchImageTask;

	/**
	 * Downloads one image on a worker thread and saves it, then on the UI thread either opens the
	 * crop screen or, when the body was empty, shows a failure toast.
	 */
	private class DownloadImageTask extends ProgressAsyncTask {

		@Inject
		private FileHelper fileHelper;

		private String url;

		private String referer;

		protected DownloadImageTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			byte[] imageBytes = httpHelper.get(url, referer);
			// The file name is the URL's hash code as a decimal string, so the same URL always
			// maps to the same file name.
			File file = FileHelper.createImageFile(context, String.valueOf(url
					.hashCode()));
			final String filePath = file.getPath();
			// An empty body writes nothing, and the UI step below then shows the failure toast
			// instead of opening the crop screen.
			if (imageBytes.length != 0) {
				fileHelper.write(imageBytes, file);
			}
			SearchImageActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (imageBytes.length == 0) {
						contextToast.show(R.string.toast_get_image_failed,
								Toast.LENGTH_SHORT);
					} else {
						CropImageActivity.start(SearchImageActivity.this,
								filePath);
					}
				}
			});
			return null;
		}

		/**
		 * The URL and referer are stored in fields before execute so that call can read them on
		 * the worker thread.
		 */
		public void execute(String url, String referer) {
			this.url = url;
			this.referer = referer;
			execute();
		}
	}

	/**
	 * Runs one search request at a time. refresh, loadMore and retry set the mode and provider
	 * fields that call, the UI hooks and the result handler read.
	 */
	private class SearchImageTask extends HttpAsyncTask {

		/**
		 * Caps the retries: provider starts at 0 and each retry adds 1, so a refresh that keeps
		 * failing tries providers 0, 1, 2, 3 and 4 (five attempts) before it shows reload or the
		 * empty hint.
		 */
		private static final int MAX_RETRY_COUNT = 4;

		/**
		 * A fixed desktop browser user-agent string, sent only when fetching the page at the
		 * server-supplied fetch URL.
		 */
		private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64) "
				+ "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36";

		@Inject
		private DisplayMetrics displayMetrics;

		private PagedStaggeredGridView searchGridView;
		private ProgressBar loadingView;
		private TextView emptyHint;
		private View container;
		private ImageView reload;

		private SearchImageAdapter adapter;

		/**
		 * Refresh puts provider back to 0. Reset puts provider and offset back to 0.
		 */
		private int provider = 0;
		/**
		 * This is the start of the next page as returned by the server; -1 turns load more off.
		 */
		private int offset = 0;

		private LoadMode loadMode;

		private String query;

		/**
		 * Cancels any running search and restarts from provider 0. offset is kept, but REFRESH
		 * mode sends 0 in its place anyway.
		 */
		private void refresh(String query) {
			cancel();
			this.query = query;
			provider = 0;
			loadMode = LoadMode.REFRESH;
			execute();
		}

		/**
		 * Reuses the current query and provider and sends the offset from the last response.
		 */
		private void loadMore() {
			loadMode = LoadMode.LOADMORE;
			execute();
		}

		/**
		 * Keeps the same query, moves to the next provider and runs again as a refresh.
		 */
		private void retry() {
			provider++;
			loadMode = LoadMode.REFRESH;
			execute();
		}

		/**
		 * Used when the query text is cleared: it hides the whole result container, empties the
		 * adapter and zeroes provider and offset.
		 */
		public void reset() {
			cancel();

			Utils.setVisibility(container, View.GONE);
			adapter.clear();
			provider = 0;
			offset = 0;
		}

		protected SearchImageTask(Context context) {
			super(context);
			// A ViewStub can be inflated only once, because inflating replaces it with its layout,
			// so this constructor must run only once per activity.
			initSearchLayout();
		}

		private void initSearchLayout() {
			container = ((ViewStub) SearchImageActivity.this.findViewById(R.id.stub)).inflate();
			loadingView = (ProgressBar) container
					.findViewById(R.id.progress_bar);
			emptyHint = (TextView) container.findViewById(R.id.empty);
			reload = (ImageView) container.findViewById(R.id.reload);

			searchGridView = (PagedStaggeredGridView) container
					.findViewById(R.id.grid_view);
			searchGridView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Prefers a cached copy of the image to skip a download; otherwise the
							// image is downloaded using the result's referer.
							MobileImageSearch image = (MobileImageSearch) view
									.getTag(R.id.image_search_tag);
							File imageFile = FileHelper
									.getImageCacheFile(image.getUrl());
							if (imageFile != null && imageFile.exists()) {
								CropImageActivity.start(
										SearchImageActivity.this,
										imageFile.getPath());
							} else {
								new DownloadImageTask(SearchImageActivity.this)
										.execute(image.getUrl(),
												image.getReferer());
							}
						}
					});

			searchGridView
					.setOnLoadMoreListener(new PagedStaggeredGridView.OnLoadMoreListener() {
						@Override
						public void onLoadMore() {
							loadMore();
						}
					});
			adapter = new SearchImageAdapter(this.context, displayMetrics);
			searchGridView.setAdapter(adapter);
		}

		@Override
		protected void onPreExecute() throws Exception {
			Utils.setVisibility(container, View.VISIBLE);
			// Only a refresh shows the spinner and hides the grid, the empty hint and reload; load
			// more keeps the current grid on screen.
			if (loadMode == LoadMode.REFRESH) {
				Utils.setVisibility(loadingView, View.VISIBLE);
				Utils.setVisibility(searchGridView, View.GONE);
				Utils.setVisibility(emptyHint, View.GONE);
				Utils.setVisibility(reload, View.GONE);
			}
		}

		@Override
		protected void onFinally(Future<Void> future) {
			// A cancelled run changes no views; refresh and reset both cancel the running request
			// before they change anything.
			if (!future.isCancelled()) {
				if (loadMode == LoadMode.REFRESH) {
					Utils.setVisibility(loadingView, View.GONE);
					searchGridView.resetToTop();
				} else
					searchGridView.onLoadMoreComplete();
			}
		}

		/**
		 * Makes three requests. A GET to image/search with q, p and o returns a fetchUrl, that URL
		 * is read as a string with the browser user agent, and the raw page is POSTed back to
		 * image/search with the same params, whose response is the result. For example, a refresh
		 * for "cat" on provider 2 sends q=cat, p=2, o=0.
		 */
		@Override
		public JsonNode call(Future<Void> future) throws Exception {
			if (future.isCancelled())
				return null;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("q", query);
			params.put("p", provider);
			params.put("o", loadMode == LoadMode.REFRESH ? 0 : offset);

			String url = "image/search";
			JsonNode data = getResponseData(httpHelper.get(url, params));
			String fetchUrl = httpHelper.parse(data, String.class,
					"fetchUrl");
			String rawSearchResult = httpHelper.getResponseAsString(fetchUrl, USER_AGENT);
			return httpHelper.post(url, params, rawSearchResult);
		}

		@Override
		protected void onNetworkError() {
			super.onNetworkError();
			// The reload button appears only when a refresh fails; a failed load more relies on
			// the base handling alone.
			if (loadMode == LoadMode.REFRESH) {
				Utils.setVisibility(reload, View.VISIBLE);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			// A failed refresh retries with the next provider until provider reaches
			// MAX_RETRY_COUNT, then shows reload. A failed load-more keeps the shown
			// results and only shows a toast.
			if (loadMode == LoadMode.REFRESH) {
				if (provider < MAX_RETRY_COUNT)
					retry();
				else
					Utils.setVisibility(reload, View.VISIBLE);
			} else {
				contextToast.show(R.string.search_image_load_more_failed,
						Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			// Client error code 1 shows the empty hint, and any other code falls back to the base
			// handling.
			if (code == 1)
				Utils.setVisibility(emptyHint, View.VISIBLE);
			else
				super.onClientError(status, code, msg);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras,
				Future<Void> future) throws Exception {
			if (data == null || future.isCancelled())
				return;

			// offset is read before the empty check, so even an empty response updates paging, and
			// -1 stops further load-more calls.
			offset = httpHelper.parse(data, int.class, "offset");
			searchGridView.enableLoadMore(offset != -1);
			ArrayList<MobileImageSearch> searchResult = httpHelper.parse(data,
					new TypeReference<ArrayList<MobileImageSearch>>() {
					}, "result");
			// An empty refresh retries in the same way as an exception does, while an empty load
			// more falls through and adds nothing.
			if (loadMode == LoadMode.REFRESH
					&& Utils.isEmpty(searchResult)) {
				if (provider < MAX_RETRY_COUNT)
					retry();
				else
					Utils.setVisibility(emptyHint, View.VISIBLE);
				return;
			}

			Utils.setVisibility(searchGridView, View.VISIBLE);
			// A refresh replaces the adapter's results, and a load more appends to them.
			if (loadMode == LoadMode.REFRESH)
				adapter.setSearchResult(searchResult);
			else
				adapter.addSearchResult(searchResult);
		}
	}

	/**
	 * The intent extra key for the ImageSearchHotsType that selects which hot keywords are shown.
	 */
	public static final String IMAGE_SEARCH_HOTS_WORDS_TYPE = "imageSearchType";

	/**
	 * Started for a result, so the caller receives the crop data when this activity finishes with
	 * RESULT_OK.
	 */
	public static void startFrom(Activity activity,
								 ImageSearchHotsType imageSearchHotsType) {
		Intent intent = new Intent(activity, SearchImageActivity.class);
		intent.putExtra(IMAGE_SEARCH_HOTS_WORDS_TYPE, imageSearchHotsType);
		activity.startActivityForResult(intent, Constants.RequestCode.SEARCH_IMAGE_ACTIVITY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.older_activity_search_image);

		searchView.activate();
		searchView.setListener(new MimiSearchView.SearchListener() {
			@Override
			public void onSearch(final String query) {
				getSearchImageTask().refresh(query);
			}

			@Override
			public void onQueryChanged(String newText) {
				// Clearing the text hides and empties the results; any other change waits until a
				// search is submitted.
				if (newText.length() == 0)
					getSearchImageTask().reset();
			}

			@Override
			public void onHide() {
			}
		});
		hotSearchKeysGridView.setAdapter(new ArrayAdapter<String>(this,
				R.layout.hot_search_key, R.id.hot_search_key,
				getImageSearchHotsWords()));
	}

	public List<String> getImageSearchHotsWords() {
		// Reads the type from the launching intent's extras, so this screen expects to be started
		// through startFrom.
		ImageSearchHotsType imageSearchHotsType = (ImageSearchHotsType) getIntent().getExtras().getSerializable(IMAGE_SEARCH_HOTS_WORDS_TYPE);
		return AppConfigManager.getInstance(this).getConfigModule().getImageSearchWords(imageSearchHotsType);
	}

	@Override
	protected void onHomePressed() {
		this.searchView.clearFocus();
		super.onHomePressed();
	}

	/**
	 * Copies the tapped keyword into the search field and clears focus; it does not call refresh
	 * itself.
	 */
	public void clickOnHotSearchKey(View view) {
		this.searchView.setQuery(((TextView) view).getText().toString());
		this.searchView.clearFocus();
	}

	public void clickOnReload(View view) {
		// Runs the current query again from provider 0.
		getSearchImageTask().refresh(this.searchView.getQuery().toString());
	}

	private SearchImageTask getSearchImageTask() {
		if (this.searchImageTask == null)
			this.searchImageTask = new SearchImageTask(this);
		return this.searchImageTask;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful crop is forwarded: its data is passed unchanged to the caller and this
		// screen closes.
		if (resultCode == Activity.RESULT_OK && requestCode == Constants.RequestCode.CROP_IMAGE_ACTIVITY) {
			setResult(Activity.RESULT_OK, data);
			finish();
		}
	}
}
