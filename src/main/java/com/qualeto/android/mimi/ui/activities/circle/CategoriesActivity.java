/*
 * Lists the categories of one circle, first from the circle cache and again once a load result
 * arrives. The base class calls loadData, which asks the API to load the categories. onEvent
 * refills the adapter from the cache, switches the header between the empty and normal text, and
 * dismisses the loading dialog. onDestroy cancels the load and unregisters from the event bus.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.result.UnauthorizedResult;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;

public class CategoriesActivity extends BaseCircleCategoryActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that onEvent receives the UnauthorizedResult that loadCircleCategories
        // posts.
        EventBusUtils.ensureRegistered(this);
        // Shows cached categories right away; the base onCreate has already started the load by
        // this point.
        adapter.setCircles(circleCache.getCategories(circle.getId()));
        if (adapter.getCount() == 0) {
            headerTitle.setText(getString(R.string.categories_empty_header, circle.getName()));
            // With no categories the list drops its divider and the header shows the empty text
            // instead.
            listView.setDivider(null);
        }
    }

    public static void start(Activity activity, Circle circle) {
        Intent intent = new Intent(activity, CategoriesActivity.class);
        intent.putExtra("circle", circle);
        activity.startActivity(intent);
    }

    @Override
    public void loadData() {
        circleApi.loadCircleCategories(circle.getId());
    }

    public void onEvent(UnauthorizedResult result) {
        if (result.isSuccess()) {
            adapter.setCircles(circleCache.getCategories(circle.getId()));
            if (adapter.getCount() == 0) {
                headerTitle.setText(getString(R.string.categories_empty_header, circle.getName()));
                listView.setDivider(null);
            } else {
                // Restores the divider that the empty case removed.
                listView.setDivider(getResources().getDrawable(R.drawable.inset_list_view_divider));
                headerTitle.setText(getHeaderText());
            }
        } else {
            ToastHelper.showText(this, "加载失败！", Toast.LENGTH_SHORT);
        }
        // Dismissed on both success and failure.
        loadingDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the category load after the base teardown, then stops receiving events.
        circleApi.cancelCategoryCircleLoad();
        EventBusUtils.unregisterIfRegistered(this);
    }

    @Override
    public String getHeaderText() {
        return getString(R.string.categories_header, circle.getName());
    }
}
