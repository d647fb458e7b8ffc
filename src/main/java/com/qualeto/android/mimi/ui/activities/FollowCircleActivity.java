/*
 * Lets a user pick circles to follow during onboarding, shown grouped by industry in a sectioned
 * list. onCreate seeds the selected ids from the profile's subscribed circles and asks CircleApi
 * for the groups. Results come back through the event-bus onEventMainThread methods. Tapping a
 * circle only sends a subscribe or unsubscribe request. The local selection, the adapter and the
 * title change when the matching ContentResult or TitleResult arrives. The action-bar item saves
 * the selected circles, minus the user's own organization, to the profile and opens
 * NavigationActivity. Back navigation is turned off.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.result.CircleGroupsResult;
import com.qualeto.android.mimi.models.result.ContentResult;
import com.qualeto.android.mimi.models.result.TitleResult;
import com.qualeto.android.mimi.ui.OnCircleSelectedListener;
import com.qualeto.android.mimi.ui.widgets.CircleListItemView;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.EventReporter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView;

public class FollowCircleActivity extends BaseMimiActivity implements
        OnCircleSelectedListener {
    private CircleListAdapter adapter;
    private ProgressBar loadingBar;
    private TextView reloadButton;
    private PinnedHeaderListView listView;
    /**
     * Ids of circles the server has confirmed, seeded from the profile. The adapter keeps its own
     * copy, which refreshSelection pushes to it again after each change.
     */
    private List<String> selectedCircleIds = new ArrayList<String>();
    private CircleApi circleController;

    public static void start(Context context) {
        Intent intent = new Intent(context, FollowCircleActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_circle);

        if (appContainer.getUserSettingsCache().isNewUser()) {
            EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_CIRCLE_SHOW);
        }

        appContainer.getUserSettingsCache().setFollowCircleActivity(true);

        // Registered before the first load, so the CircleGroupsResult reaches onEventMainThread.
        EventBusUtils.ensureRegistered(this);

        listView = (PinnedHeaderListView) findViewById(R.id.list_view);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setPinHeaders(false);
        // Added before setAdapter, which older ListView versions require for header views.
        listView.addHeaderView(createHeaderView());
        adapter = new CircleListAdapter(this, this);
        listView.setAdapter(adapter);
        loadingBar = (ProgressBar) findViewById(R.id.loading);
        reloadButton = (TextView) findViewById(R.id.reload);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // circleController is assigned later in onCreate, but this listener runs only on a
                // click, after onCreate has finished.
                circleController.loadFollowCircles();
                AppUtils.setVisibilityIfChanged(loadingBar, View.VISIBLE);
                AppUtils.setVisibilityIfChanged(reloadButton, View.GONE);
            }
        });
        List<Circle> subscribedCircles = AppModels.getInstance()
                .getUserService().getUserSettings().getProfile().getSubscribedCircles();
        if (subscribedCircles != null) {
            // Nulls in the subscribed list are skipped: [A, null, B] seeds the ids of A and B
            // only.
            for (Circle circle : subscribedCircles) {
                if (circle != null) {
                    selectedCircleIds.add(circle.getId());
                }
            }
        }
        adapter.setSelectedIds(selectedCircleIds);
        circleController = HandlerRegistry.getInstance().getCircleApi();
        // The spinner shows and reload hides until a CircleGroupsResult arrives. A failed result
        // swaps them back.
        circleController.loadFollowCircles();
        AppUtils.setVisibilityIfChanged(loadingBar, View.VISIBLE);
        AppUtils.setVisibilityIfChanged(reloadButton, View.GONE);
    }

    @Override
    protected void setupBackNavigation() {
    }

    @Override
    public void onBackPressed() {
        // NO BACK
    }

    @Override
    protected void navigateToFeed() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int selectTextColor = getResources().getColor(
                R.color.action_bar_action_enabled_text);
        SpannableString spString = new SpannableString("进入首页");
        // The span covers the whole label, so the entire action text takes the enabled colour.
        spString.setSpan(new ForegroundColorSpan(selectTextColor), 0,
                spString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The key "interMain" is what onItemSelected matches to save the selection and leave.
        addActionItem(new ActionMenuItem("interMain", spString));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem actionItem) {
        if (TextUtils.equals(actionItem.getKey(), "interMain")) {
            if (appContainer.getUserSettingsCache().isNewUser()) {
                EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_CIRCLE_DONE);
            }

            appContainer.getUserSettingsCache().setFollowCircleActivity(true);

            // the user's own organization is not kept among the subscribed circles
            List<Circle> subscribedCircles = adapter.getSelectedCircles();
            OrganizationV2 organization = appContainer.getUserService().getAppOrganization();
            if (organization != null) {
                Iterator<Circle> iterator = subscribedCircles.iterator();
                while (iterator.hasNext()) {
                    Circle c = iterator.next();
                    if (c.getId().equals(organization.getId())) {
                        iterator.remove();
                        // Only the first circle with the organization's id is removed.
                        break;
                    }
                }
            }

            userService.getUserSettings().getProfile()
                    .setSubscribedCircles(subscribedCircles);
            // The settings are saved before NavigationActivity starts and this screen finishes.
            userService.saveUserSettings();
            NavigationActivity.startWithLoadType(this, 0);
            finish();
        } else {
            super.onItemSelected(actionItem);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending group load before unregistering from the event bus.
        circleController.cancelFollowCircles();
        EventBusUtils.unregisterIfRegistered(this);
    }

    private View createHeaderView() {
        TextView head = new TextView(this);
        head.setTextColor(getResources().getColor(android.R.color.darker_gray));
        head.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        head.setText(R.string.hint_follow_circle_header);
        int pdSize = getResources().getDimensionPixelSize(
                R.dimen.default_horizontal_margin);
        head.setPadding(pdSize, pdSize, pdSize, pdSize);
        // Uses AbsListView.LayoutParams, the type a ListView child carries: full width, with the
        // height fitting the text.
        head.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return head;
    }

    /**
     * Each section is one industry: a title header and, if the group is not empty, a single row
     * that lays out all of the group's circles together.
     */
    private static class CircleListAdapter extends za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter {

        private OnCircleSelectedListener callback;

        private LayoutInflater inflater;

        private List<String> sectionTitles;
        private List<List<Circle>> circleGroups;
        private List<String> selectedIds;

        public CircleListAdapter(Context context,
                                 OnCircleSelectedListener circleCallback) {
            callback = circleCallback;
            inflater = LayoutInflater.from(context);
            sectionTitles = new ArrayList<String>();
            circleGroups = new ArrayList<List<Circle>>();
            selectedIds = new ArrayList<String>();
        }

        /**
         * Copies both lists, which are matched by index: sectionTitles.get(i) heads
         * circleGroups.get(i).
         */
        public void setData(List<String> sectionTitles,
                            List<List<Circle>> circleGroups) {
            this.sectionTitles.clear();
            this.sectionTitles.addAll(sectionTitles);

            this.circleGroups.clear();
            this.circleGroups.addAll(circleGroups);

            notifyDataSetChanged();
        }

        public void setSelectedIds(List<String> selectedIds) {
            this.selectedIds.clear();
            this.selectedIds.addAll(selectedIds);
            notifyDataSetChanged();
        }

        /**
         * Results follow the order of selectedIds. A circle found in several groups is added once
         * per group. An id with no loaded circle adds nothing, and an empty selection returns an
         * empty list.
         */
        public List<Circle> getSelectedCircles() {
            List<Circle> selectedCircles = new ArrayList<Circle>();
            if (!selectedIds.isEmpty()) {
                for (String selectedId : selectedIds) {
                    for (List<Circle> circles : circleGroups) {
                        for (Circle circle : circles) {
                            if (TextUtils.equals(circle.getId(), selectedId)) {
                                selectedCircles.add(circle);
                            }
                        }
                    }
                }
            }
            return selectedCircles;
        }

        @Override
        public Object getItem(int section, int position) {
            return null;
        }

        @Override
        public long getItemId(int section, int position) {
            return 0;
        }

        @Override
        public int getSectionCount() {
            return sectionTitles.size();
        }

        @Override
        public int getCountForSection(int section) {
            // Gives one row per non-empty section, not one row per circle, because getItemView
            // hands the whole group to a single CircleListItemView. Groups of 5, 0 and 3 circles
            // give counts 1, 0 and 1.
            return circleGroups.get(section).isEmpty() ? 0 : 1;
        }

        @Override
        public View getItemView(int section, int position, View convertView,
                                   ViewGroup parent) {
            CircleListItemView listItem;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.circle_list_view_item, parent, false);
                listItem = (CircleListItemView) convertView
                        .findViewById(R.id.list_item);
                // The found item view is kept in the tag, so recycled rows skip findViewById.
                convertView.setTag(listItem);
            } else {
                listItem = (CircleListItemView) convertView.getTag();
            }

            // Passes the selected ids and the activity's listener, so taps in the row come back to
            // onCircleSelected.
            listItem.setCircles(circleGroups.get(section), selectedIds, callback);

            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            TextView header;
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.circle_list_section_header, parent, false);
                header = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(header);
            } else {
                header = (TextView) convertView.getTag();
            }

            String title = sectionTitles.get(section);
            header.setText(title);

            return convertView;
        }
    }

    @Override
    public void onCircleSelected(Circle circle) {
        // Leaves selectedCircleIds unchanged. The selection changes only when the server result
        // arrives as a ContentResult or a TitleResult.
        String circleId = circle.getId();
        if (selectedCircleIds.contains(circleId)) {
            circleController.unsubscribeCircle(this, circleId);
        } else {
            circleController.subscribeCircle(this, circleId);
        }
    }

    public void onEventMainThread(CircleGroupsResult result) {
        if (!result.isSuccess()) {
            // Shows the server's message, or a default text when it is empty. Reload is offered
            // again.
            ToastHelper.showText(FollowCircleActivity.this, 
                    TextUtils.isEmpty(result.getMessage()) ? "加载失败" : result
                            .getMessage(), Toast.LENGTH_LONG);
            AppUtils.setVisibilityIfChanged(loadingBar, View.GONE);
            AppUtils.setVisibilityIfChanged(reloadButton, View.VISIBLE);
        } else {
            // Industry names become the section titles, so getCircleGroups must give one group per
            // name, in the same order.
            adapter.setData(result.getIndustryNames(), result.getCircleGroups());
            invalidateOptionsMenu();
        }
    }

    public void onEventMainThread(ContentResult result) {
        if (!result.isSuccess()) {
            ToastHelper.showText(FollowCircleActivity.this, 
                    TextUtils.isEmpty(result.getMessage()) ? "操作失败，请重试"
                            : result.getMessage(), Toast.LENGTH_LONG);
        } else {
            // The content is taken as the id of the circle just subscribed.
            selectedCircleIds.add(result.getContent());
            refreshSelection();
        }
    }

    public void onEventMainThread(TitleResult result) {
        if (!result.isSuccess()) {
            ToastHelper.showText(FollowCircleActivity.this, 
                    TextUtils.isEmpty(result.getMessage()) ? "操作失败，请重试"
                            : result.getMessage(), Toast.LENGTH_LONG);
        } else {
            // On success, the result carries the id of the circle just unsubscribed.
            selectedCircleIds.remove(result.getCircleId());
            refreshSelection();
        }
    }

    /**
     * Pushes the selection to the adapter and sets the title: the default label when nothing is
     * chosen, otherwise a count, so 3 ids put 3 into the format.
     */
    private void refreshSelection() {
        adapter.setSelectedIds(selectedCircleIds);
        if (selectedCircleIds.isEmpty()) {
            setTitle(R.string.label_follow_circle);
        } else {
            setTitle(String.format("选择了%s个圈子", selectedCircleIds.size()));
        }
        invalidateOptionsMenu();
    }
}
