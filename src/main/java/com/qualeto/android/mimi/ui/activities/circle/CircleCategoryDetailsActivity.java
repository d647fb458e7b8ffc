/*
 * Shows the circles of one category as a paged list, with a search entry, a back control and an
 * advice line that leads to feedback. onCreate reads the category and organization type from the
 * intent, builds the header and advice views, registers on the event bus and requests page 0
 * through CircleApi. Each FlagResult delivered to onEvent refreshes the adapter from the
 * category's entry in the shared CircleCache, not from the event itself. onLoadMore requests the
 * next page. onDestroy cancels loading, clears that cache entry and unregisters.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.CircleCache;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.result.FlagResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.CircleListAdapter;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.CircleHelper;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;

public class CircleCategoryDetailsActivity extends BaseMimiActivity
        implements View.OnClickListener, XListView.LoadMoreListener {

    private XListView listView;
    private CircleListAdapter adapter;
    private CircleApi loader;
    private CircleCategory category;
    /**
     * Zero-based page index passed to loadCategoryCircles; onCreate requests page 0 and each
     * onLoadMore increments it before requesting, giving pages 0, 1, 2 and so on.
     */
    private int page = 0;
    private TextView adviceView;
    private OrganizationType orgType;
    /**
     * Shared circle cache from AppModels; onEvent reads the category's accumulated organizations
     * from here by category id.
     */
    private CircleCache store;

    public static void start(Activity activity, Circle category, OrganizationType orgType) {
        Intent intent = new Intent(activity, CircleCategoryDetailsActivity.class);
        intent.putExtra("category", category);
        intent.putExtra("org_type", orgType);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_category_details);
        // Registration happens before loadCategoryCircles is called below, so onEvent can receive
        // the result of the first page request.
        EventBusUtils.ensureRegistered(this);

        Intent intent = getIntent();
        category = (CircleCategory) intent.getSerializableExtra("category");
        orgType = (OrganizationType) intent.getSerializableExtra("org_type");

        TextView searchView = (TextView) findViewById(R.id.search_view);
        // Only COMPANY and SCHOOL set a hint; any other organization type keeps the search view's
        // layout text.
        if (category.getMobileOrganizationType() == OrganizationType.COMPANY) {
            searchView.setText(getString(R.string.search_circle_hint, "公司"));
        } else if (category.getMobileOrganizationType() == OrganizationType.SCHOOL) {
            searchView.setText(getString(R.string.search_circle_hint, "学校"));
        }
        searchView.setOnClickListener(this);

        View homeView = findViewById(R.id.action_bar_home);
        homeView.setOnClickListener(this);
        // The platform action bar is hidden; the layout's home view takes over the back action
        // through onClick.
        getActionBar().hide();
        setupAdvice();

        setupListView();

        // The adapter starts with no circles; onEvent fills it after the first successful load.
        adapter = new CircleListAdapter(this, null);
        listView.setAdapter(adapter);

        loader = new CircleApi();
        store = AppModels.getInstance().getCircleCache();
        loader.loadCategoryCircles(category.getId(), page);
        listView.setPullLoadEnable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The reported position counts header views, so they are subtracted; with one
                // header, tapping the first circle gives 1 - 1 = 0, and tapping the header gives
                // -1, which is ignored.
                position -= listView.getHeaderViewsCount();
                if (position < 0) {
                    return;
                }
                Circle circle = adapter.getCircle(position);
                CircleFeedsActivity.start(CircleCategoryDetailsActivity.this, FeedType.CIRCLE, circle);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any outstanding category request and drops this category's cached organizations.
        loader.cancelCategoryCircles();
        store.clearOrganizations(category.getId());
        EventBusUtils.unregisterIfRegistered(this);
    }

    /**
     * Appends the feedback text, coloured green across its full length, to the advice text; a tap
     * anywhere on the view opens CircleFeedbackActivity for this category. onEvent makes the view
     * visible after a successful load.
     */
    private void setupAdvice() {
        SpannableStringBuilder sp = new SpannableStringBuilder(getString(R.string.circle_category_advice));
        SpannableString clickTxt = new SpannableString(getString(R.string.my_circle_org_feedback));
        clickTxt.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.green)), 0, clickTxt.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sp.append(clickTxt);

        adviceView = (TextView) findViewById(R.id.advice);
        adviceView.setText(sp);
        adviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CircleFeedbackActivity.start(CircleCategoryDetailsActivity.this, category);
            }
        });
    }

    /**
     * Must run before the adapter is created in onCreate, since it assigns listView; the header is
     * therefore added before setAdapter.
     */
    public void setupListView() {
        listView = (XListView) findViewById(R.id.list);

        View top = LayoutInflater.from(this).inflate(R.layout.circle_cateogry_list_header, null);
        TextView txt = (TextView) top.findViewById(R.id.title);
        txt.setText(getString(R.string.circle_category_header, category.getName(), CircleHelper.getOrganizationTypeLabel(orgType)));
        listView.addHeaderView(top);

        listView.setOnLoadMoreListener(this);
    }

    public void onEvent(FlagResult result) {
        // On success the adapter gets the full cached list for the category, not only the new
        // page, and result.isEnabled() decides whether more pages can be pulled.
        if (result.isSuccess()) {
            adapter.setCircles(store.getOrganizations(category.getId()));
            listView.setPullLoadEnable(result.isEnabled());
            AppUtils.setVisibilityIfChanged(adviceView, View.VISIBLE);
        } else {
            ToastHelper.showText(this, "加载失败！", Toast.LENGTH_SHORT);
            // A failed load disables further pull-to-load.
            listView.setPullLoadEnable(false);
        }
        // Runs in both branches so the load-more footer always leaves its loading state.
        listView.stopLoadMore();
    }

    @Override
    public void onLoadMore() {
        page++;
        loader.loadCategoryCircles(category.getId(), page);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.search_view) {
            // The category is handed to the search screen; the home view acts as back.
            SearchCircleActivity.start(this, category);
        } else if (v.getId() == R.id.action_bar_home) {
            onBackPressed();
        }
    }
}
