/*
 * Shows recommended circles for one RecommendType as titled groups in a scrolling list, and opens
 * a circle's feed when an item that has a circle is tapped. The type comes from the fragment
 * arguments set by newInstance. onActivityCreated registers with the event bus and asks CircleApi
 * to load recommendations. The matching RecommendationResult then arrives in onEvent, which
 * rebuilds the list through loadCircles and hides the progress bar. A change to the user settings
 * preference starts the same load again, so the list refreshes through the same onEvent path.
 */
package com.qualeto.android.mimi.ui.fragments.discover;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.RecommendedCircle;
import com.qualeto.android.mimi.models.entities.discover.RecommendType;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.result.RecommendationResult;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.CircleItem;
import com.qualeto.android.mimi.ui.widgets.DropDownItemList;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoverCircleFragment extends BaseFragment {

    private ProgressBar progressBar;
    private DropDownItemList circleList;

    private RecommendType recommendType;

    private CircleApi circleManager;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    public static DiscoverCircleFragment newInstance(RecommendType typeEnum) {
        DiscoverCircleFragment fragment = new DiscoverCircleFragment();
        Bundle args = new Bundle();
        // The key must match the one read back in onCreate; the enum is stored as a Serializable.
        args.putSerializable("recommendType", typeEnum);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance, since the type is read from them with no
        // fallback.
        recommendType = (RecommendType) getArguments().getSerializable("recommendType");
        circleManager = HandlerRegistry.getInstance().getCircleApi();

        // Reloads only for the user settings key and ignores other preference changes; the result
        // comes back through onEvent like the first load.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("user_settings".equals(key)) {
                    circleManager.loadRecommendCircles(recommendType);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the drop-down list is built in code and
        // added into the scroll view.
        View view = inflater.inflate(R.layout.fragment_discover_circle, null);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scroll_view);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        circleList = new DropDownItemList(getActivity());
        circleList.setItemClickListener(new DropDownItemList.ItemClickListener() {

            @Override
            public void onItemClick(CircleItem item) {
                // Tapping an item whose circle is null does nothing.
                if (item.getCircle() != null) {
                    CircleFeedsActivity.start(getActivity(), FeedType.CIRCLE, item.getCircle());
                }
            }
        });
        scrollView.addView(circleList);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration comes before the load request, so the result of this load has a registered
        // receiver.
        EventBusUtils.ensureRegistered(this);
        circleManager.loadRecommendCircles(recommendType);
        // The listener is added here but removed only in onDestroy, so it stays active across view
        // teardown and rebuild.
        AppModels.getInstance().getPreferenceStore().addListener(preferenceListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregisterIfRegistered(this);
        AppModels.getInstance().getPreferenceStore().removeListener(preferenceListener);
    }

    public void onEvent(final RecommendationResult result) {
        // Every instance on the bus receives every RecommendationResult; only the one whose type
        // matches rebuilds its list. The progress bar stays visible until a matching result
        // arrives.
        if (result.getType() == recommendType) {
            loadCircles(circleList, result.getTags(), result.getRecommendedGroups());
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Pairs the title at index i with the circle group at the same index, with the titles driving
     * the loop. With an empty group list every title gets an empty group, while a non-empty group
     * list needs at least as many groups as titles. Existing views are removed first, so a reload
     * replaces the groups rather than appending to them. The circleList parameter shadows the
     * field of the same name.
     */
    private void loadCircles(DropDownItemList list, List<String> titleList, List<List<RecommendedCircle>> circleList) {
        list.removeAllViews();
        for (int i = 0; i < titleList.size(); i++) {
            List<CircleItem> itemList = new ArrayList<CircleItem>();
            if (!AppUtils.isCollectionEmpty(circleList)) {
                for (RecommendedCircle recommendedCircle : circleList.get(i)) {
                    // A new circle shows NEW even when it is added. Otherwise an added circle
                    // shows JOINED for the JOINABLE type and SUBSCRIBED for any other type, and
                    // the rest stay NORMAL. Example: isNew false, isAdded true and type JOINABLE
                    // gives JOINED.
                    CircleItem.ItemStatus itemStatus = CircleItem.ItemStatus.NORMAL;
                    if (recommendedCircle.isNew()) {
                        itemStatus = CircleItem.ItemStatus.NEW;
                    } else if (recommendedCircle.isAdded()) {
                        itemStatus = recommendType == RecommendType.JOINABLE ? CircleItem.ItemStatus.JOINED
                                : CircleItem.ItemStatus.SUBSCRIBED;
                    }
                    itemList.add(new CircleItem(recommendedCircle.getCircle(), itemStatus));
                }
            }
            list.addItemGroup(titleList.get(i), itemList);
        }
    }
}
