/*
 * Lets the user search web images by keyword and returns a chosen image's local file path to the
 * caller, optionally after a crop step. Hot keywords for the requested ImageSearchHotsType are
 * listed, and searches and paging run through one lazily created SearchResultsLoader that owns the
 * result grid. Each load asks the server for a fetch URL, downloads that page with a desktop
 * browser user agent, and posts the HTML back to be parsed. A refresh that comes back empty or
 * fails moves on to later pages. Tapping an image uses a cached file when one exists; otherwise
 * ImageDownloadTask downloads it first.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.ImageSearch;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.models.entities.LoadMode;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.network.domain.ImageSearchResp;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.ui.apdaters.ImageSearchAdapter;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.ui.widgets.PagedStaggeredGridView;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

public class SearchImageActivity extends BaseMimiActivity {
    private MimiSearchView searchView;
    private GridView hotSearchGrid;
    private SearchResultsLoader resultsLoader;

    private boolean needCrop;

    /**
     * The screen is started for a result with request code 10. The caller receives either a "path"
     * extra or the intent that came back here under request code 4.
     */
    public static void start(Activity context, ImageSearchHotsType type, boolean needCrop) {
        Intent intent = new Intent(context, SearchImageActivity.class);
        intent.putExtra("imageSearchType", type);
        intent.putExtra("needCrop", needCrop);
        context.startActivityForResult(intent, 10);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        needCrop = getIntent().getBooleanExtra("needCrop", false);
        setContentView(R.layout.activity_search_image);
        initViews();
        searchView.setListener(new MimiSearchView.SearchListener() {
            @Override
            public void onSearch(String query) {
                AppUtils.hideSoftInput(inputMethodManager, searchView.getWindowToken());
                getResultsLoader().search(query);
            }

            @Override
            public void onQueryChanged(String newText) {
                // Emptying the query cancels any load and hides the results. Other edits wait for
                // an explicit search.
                if (newText.length() == 0) {
                    getResultsLoader().clearResults();
                }
            }

            @Override
            public void onHide() {

            }

            @Override
            public void onClear() {
                searchView.requestFocus();
                AppUtils.toggleSoftInput(searchView);
            }
        });

        hotSearchGrid.setAdapter(new ArrayAdapter<String>(this, R.layout.hot_search_key, R.id.hot_search_key,
                getHotSearchWords()));
    }

    private void initViews() {
        searchView = (MimiSearchView) findViewById(R.id.search_view);
        hotSearchGrid = (GridView) findViewById(R.id.hot_search_keys);
    }

    /**
     * This depends on the "imageSearchType" extra stored by start.
     */
    public List<String> getHotSearchWords() {
        return AppConfigProvider.getInstance(this).getConfig().getImageSearchWords((ImageSearchHotsType) getIntent().getExtras().getSerializable("imageSearchType"));
    }

    @Override
    protected void exitActivity() {
        searchView.clearFocus();
        super.exitActivity();
    }

    /**
     * Puts the tapped keyword into the search box; the results loader is not called here.
     */
    public void clickOnHotSearchKey(final View hotSearchKey) {
        AppUtils.hideSoftInput(inputMethodManager, searchView.getWindowToken());
        searchView.setQuery(((TextView) hotSearchKey).getText().toString());
        searchView.clearFocus();
    }

    /**
     * Runs the current query again from page zero.
     */
    public void clickOnReload(View reload) {
        getResultsLoader().search(searchView.getQuery().toString());
    }

    /**
     * The loader is created only once, because its constructor inflates the ViewStub and a
     * ViewStub can only be inflated once.
     */
    private SearchResultsLoader getResultsLoader() {
        if (resultsLoader == null) {
            resultsLoader = new SearchResultsLoader(this);
        }
        return resultsLoader;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only request code 4 is handled: its result intent is passed straight on to this
            // activity's caller.
            switch (requestCode) {
                case 4:
                    setResult(RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    /**
     * Returns the path under the "path" extra and closes the screen.
     */
    private void returnImagePath(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Holds the paging state: keyword, page (the result page requested) and offset (returned by
     * the server for load-more). REFRESH loads replace the grid, while LOADMORE loads append to
     * it.
     */
    private class SearchResultsLoader extends ApiRequestTask {

        private ProgressBar progressBar;
        private TextView emptyText;
        private ImageView reloadButton;
        private View contentView;

        private PagedStaggeredGridView gridView;
        private ImageSearchAdapter adapter;
        private LoadMode loadMode;

        private String keyword;
        private int page = 0;
        private int offset = 0;

        protected SearchResultsLoader(Context context) {
            super(context);
            initViews();
        }

        private void search(String keyword) {
            // Any running load is cancelled so a stale response cannot overwrite the new keyword's
            // results. The page counter starts again at zero.
            cancel();
            this.keyword = keyword;
            page = 0;
            loadMode = LoadMode.REFRESH;
            execute();
        }

        /**
         * Keeps keyword, page and offset, so the request sends the last offset the server
         * returned.
         */
        private void loadMore() {
            loadMode = LoadMode.LOADMORE;
            execute();
        }

        /**
         * Used for retries: it moves to the next page but stays in REFRESH mode, so results
         * replace the grid and the offset sent is 0.
         */
        private void nextPage() {
            page++;
            loadMode = LoadMode.REFRESH;
            execute();
        }

        /**
         * The adapter is emptied and page and offset return to zero, but the keyword is kept.
         * cancel runs first so that a running load is dropped.
         */
        public void clearResults() {
            cancel();
            AppUtils.setVisibilityIfChanged(contentView, View.GONE);
            adapter.clear();
            page = 0;
            offset = 0;
        }

        private void initViews() {
            contentView = ((ViewStub) SearchImageActivity.this.findViewById(R.id.stub)).inflate();
            progressBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
            emptyText = (TextView) contentView.findViewById(R.id.empty);
            reloadButton = (ImageView) contentView.findViewById(R.id.reload);
            gridView = (PagedStaggeredGridView) contentView.findViewById(R.id.grid_view);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ImageSearch imageSearch = (ImageSearch) view.getTag(R.id.image_search_tag);
                    File file = FileCache.getKeyedFile(imageSearch.getUrl());
                    if (file == null || !file.exists()) {
                        new ImageDownloadTask(SearchImageActivity.this).setSource(imageSearch.getUrl(), imageSearch.getReferer());
                    } else {
                        if (needCrop) {
                            CropImageActivity.start(SearchImageActivity.this, file.getPath());
                        } else {
                            returnImagePath(file.getPath());
                        }
                    }
                }
            });
            gridView.setOnLoadMoreListener(new PagedStaggeredGridView.OnLoadMoreListener() {
                @Override
                public void onLoadMore() {
                    loadMore();
                }
            });
            adapter = new ImageSearchAdapter(context, SearchImageActivity.this.displayMetrics);
            gridView.setAdapter(adapter);
        }

        @Override
        protected void onPreExecute() {
            AppUtils.setVisibilityIfChanged(contentView, View.VISIBLE);
            // For a REFRESH, the grid, empty text and reload button are hidden behind the progress
            // bar. A load-more leaves the grid visible.
            if (loadMode == LoadMode.REFRESH) {
                AppUtils.setVisibilityIfChanged(progressBar, View.VISIBLE);
                AppUtils.setVisibilityIfChanged(gridView, View.GONE);
                AppUtils.setVisibilityIfChanged(emptyText, View.GONE);
                AppUtils.setVisibilityIfChanged(reloadButton, View.GONE);
            }
        }

        @Override
        protected void onPostExecute() {
            Future<Void> future = future();
            // A cancelled load leaves the views untouched, because a newer search now owns them.
            if (!future.isCancelled()) {
                if (loadMode == LoadMode.REFRESH) {
                    AppUtils.setVisibilityIfChanged(progressBar, View.GONE);
                    gridView.resetToTop();
                } else {
                    gridView.finishLoading();
                }
            }
        }

        @Override
        protected void onFailed(Exception e) {
            super.onFailed(e);
            // On a REFRESH the reload button is shown so the same query can be retried.
            if (loadMode == LoadMode.REFRESH) {
                AppUtils.setVisibilityIfChanged(reloadButton, View.VISIBLE);
            }
        }

        @Override
        protected void onFailure(Exception e) {
            // A failed REFRESH moves on to the next page, giving up after four tries. A failed
            // load-more only shows a toast and keeps the current items.
            if (loadMode == LoadMode.REFRESH) {
                // For example, a search starts at page 0. Failures step through pages 1 to 4, and
                // a failure at page 4 shows the reload button, so at most five pages are
                // requested.
                if (page < 4) {
                    nextPage();
                } else {
                    AppUtils.setVisibilityIfChanged(reloadButton, View.VISIBLE);
                }
            } else {
                toast.showResText(R.string.search_image_load_more_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onData(JsonNode data, JsonNode extras, Future<Void> future) {
            if (data != null && !future.isCancelled()) {
                // The server's offset drives paging: -1 disables load-more, and any other value is
                // sent as o on the next load-more. For example, 30 makes the next request use
                // o=30.
                offset = api.parseField(data, int.class, "offset");
                gridView.setLoadMoreEnabled(offset != -1);
                ImageSearchResp imagesearchResp = AppModels.getInstance().getJsonMapper().parse(data.toString(), ImageSearchResp.class);
                // An empty refresh moves on to the next page, giving up after four tries
                if (loadMode == LoadMode.REFRESH && AppUtils.isCollectionEmpty(imagesearchResp.getResult())) {
                    // This uses the same limit as onFailure: empty results at pages 0 through 3
                    // move on, and an empty page 4 shows the empty text.
                    if (page < 4) {
                        nextPage();
                    } else {
                        AppUtils.setVisibilityIfChanged(emptyText, View.VISIBLE);
                    }
                } else {
                    AppUtils.setVisibilityIfChanged(gridView, View.VISIBLE);
                    // Refresh results replace the grid's items, while load-more results are
                    // appended after the existing ones.
                    if (loadMode == LoadMode.REFRESH) {
                        adapter.setItems(ImageSearch.parseImageSearchs(imagesearchResp.getResult()));
                    } else {
                        adapter.appendItems(ImageSearch.parseImageSearchs(imagesearchResp.getResult()));
                    }
                }
            }
        }

        @Override
        public Object runInBackground(Future future) {
            // This is checked once, before any request. A cancel that happens during the requests
            // is caught by the future checks in onData and onPostExecute.
            if (future.isCancelled()) {
                return null;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("q", keyword);
            params.put("p", page);
            params.put("o", loadMode == LoadMode.REFRESH ? 0 : offset);
            JsonNode content = api.getJson("image/search", params);
            String fetchUrl = api.parseField(extractData(content), String.class, "fetchUrl");
            String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.114 Safari/537.36";
            String html = api.getTextWithUserAgent(fetchUrl, userAgent);
            return api.postText("image/search", params, html);
        }
    }

    /**
     * Downloads one image in the background into the file cache. Then, on the UI thread, it either
     * reports failure or goes on to crop or return the path.
     */
    private class ImageDownloadTask extends ActivityTask {

        private String imageUrl;
        private String referer;
        private FileCache imageFileCache;

        protected ImageDownloadTask(Activity activity) {
            super(activity);
            imageFileCache = AppModels.getInstance().getFileCache();
        }

        @Override
        public Object call() {
            return downloadImage();
        }

        public JsonNode downloadImage() {
            final byte[] bytes = api.getBytesWithReferer(imageUrl, referer);
            // The cache file name is the decimal hash code of the URL string.
            final File file = FileCache.getFile(context, String.valueOf(imageUrl.hashCode()));
            final String path = file.getPath();
            // An empty byte array counts as a failed download: nothing is written, and a toast is
            // shown instead of returning the path.
            if(bytes.length != 0) {
                imageFileCache.writeBytes(bytes, file);
            }
            SearchImageActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if(bytes.length == 0) {
                        toast.showResText(R.string.toast_get_image_failed, Toast.LENGTH_SHORT);
                    }else {
                        if(needCrop) {
                            CropImageActivity.start(SearchImageActivity.this, path);
                        }else {
                            returnImagePath(path);
                        }
                    }
                }
            });
            return null;
        }

        /**
         * The task starts as soon as the source is set.
         */
        public void setSource(String imageUrl, String referer) {
            this.imageUrl = imageUrl;
            this.referer = referer;
            execute();
        }
    }
}
