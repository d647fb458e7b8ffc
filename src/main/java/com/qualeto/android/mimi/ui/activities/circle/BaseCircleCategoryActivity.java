/*
 * Lists the circles under one parent circle, taken from the circle extra, with a header line and a
 * footer that invites circle suggestions. onCreate builds the list, creates an empty adapter, the
 * API and the cache handle, shows a loading dialog and then calls loadData. Subclasses supply
 * loadData and getHeaderText, and the dialog is left showing here for them to dismiss. Tapping a
 * row opens that circle's feed.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.cache.CircleCache;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.apdaters.circle.CircleListAdapter;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.util.AppUtils;

public abstract class BaseCircleCategoryActivity extends BaseMimiActivity {
    protected CircleApi circleApi;
    protected XListView listView;
    protected CircleCache circleCache;
    protected LoadingDialog loadingDialog;
    protected CircleListAdapter adapter;
    protected Circle circle;
    protected TextView headerTitle;
    protected View footerView;
    private TextView adviceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_category);
        // Read before initListView, since the header text and the footer click both use it.
        circle = (Circle) getIntent().getSerializableExtra("circle");
        // Runs before the adapter, API and cache exist, so a getHeaderText called from here can
        // rely only on circle.
        initListView();
        adapter = new CircleListAdapter(this, null);
        listView.setAdapter(adapter);
        circleApi = new CircleApi();
        circleCache = AppModels.getInstance().getCircleCache();
        loadingDialog = new LoadingDialog(this);
        loadingDialog.show();
        loadData();
    }

    public void initListView() {
        listView = (XListView) findViewById(R.id.list);
        // Both pull-to-refresh and load-more are turned off for this list.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        // Inflated with a null parent and added as a list header, so it scrolls with the rows.
        View headerView = LayoutInflater.from(this).inflate(R.layout.circle_cateogry_list_header, null);
        headerTitle = (TextView) headerView.findViewById(R.id.title);
        headerTitle.setText(getHeaderText());
        listView.addHeaderView(headerView);
        initFooter();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions include the header rows, e.g. with one header the first circle is at
                // position 1 and offset 0; a tap on the header gives a negative offset and is
                // ignored.
                int offset = position - listView.getHeaderViewsCount();
                if (offset >= 0) {
                    CircleFeedsActivity.start(BaseCircleCategoryActivity.this, FeedType.CIRCLE, adapter.getCircle(offset));
                }
            }
        });
    }

    protected abstract void loadData();

    protected abstract String getHeaderText();

    //初始化Footer
    public void initFooter() {
        // The sentence is built from three colored pieces, with the middle one in green.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(AppUtils.highlightText("若你有更好的圈子建议，请",
                getResources().getColor(R.color.light_black)));
        builder.append(AppUtils.highlightText("提交给我们",
                getResources().getColor(R.color.green)));
        builder.append(AppUtils.highlightText("。",
                getResources().getColor(R.color.light_black)));
        footerView = LayoutInflater.from(this).inflate(R.layout.circle_category_list_footer, null);
        adviceView = (TextView) footerView.findViewById(R.id.advice);
        adviceView.setText(builder);
        adviceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole advice line is clickable, not only the green part, and it opens
                // feedback for this parent circle.
                CircleFeedbackActivity.start(BaseCircleCategoryActivity.this, circle);
            }
        });
        listView.addFooterView(footerView);
    }
}
