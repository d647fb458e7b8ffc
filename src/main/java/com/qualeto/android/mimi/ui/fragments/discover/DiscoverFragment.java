/*
 * Hosts a four-tab pager of feeds plus a search entry that opens circle search. onViewCreated
 * builds the tab indicator and a FeedPagerAdapter over a fixed FeedType array, whose order sets
 * the tab positions. The page listener and refreshCurrentTab both find the live page fragment by
 * the pager's tag scheme and refresh it according to its class. refreshCurrentTab reads viewPager,
 * so it can only be called after onViewCreated.
 */
package com.qualeto.android.mimi.ui.fragments.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.circle.SearchCircleActivity;
import com.qualeto.android.mimi.ui.activities.discover.NearbyFeedFragment;
import com.qualeto.android.mimi.ui.apdaters.CustomTabAdapter;
import com.qualeto.android.mimi.ui.apdaters.FeedPagerAdapter;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.CustomTabPageIndicator;
import com.qualeto.android.mimi.util.EventReporter;

public class DiscoverFragment extends BaseFragment {

    private FeedPagerAdapter pagerAdapter;

    private ViewPager viewPager;

    private CustomTabPageIndicator tabIndicator;
    private CustomTabAdapter tabAdapter;

    private FeedType[] feedTypes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView searchView = (TextView) view.findViewById(R.id.search_view);
        searchView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EventReporter.reportEvent(EventReporter.TrackEvent.DISCOVER_SEARCH_CIRCLE);
                SearchCircleActivity.start(getActivity(), null);
            }
        });
        // The string resource is a format with one placeholder, which is filled with the hint
        // text.
        searchView.setText(getString(R.string.search_circle_hint, "公司/学校/相关圈子"));

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabIndicator = (CustomTabPageIndicator) view.findViewById(R.id.indicator);
        tabAdapter = new CustomTabAdapter(getActivity());
        tabIndicator.setTabAdapter(tabAdapter);

        // Position in this array is the tab position, so NEARBY is tab 3. The page listener and
        // refreshCurrentTab pick pages out by class, not by index.
        feedTypes = new FeedType[] { FeedType.CIRCLE_SQUARE_ALL, FeedType.CIRCLE_SQUARE_CO,
                FeedType.CIRCLE_SQUARE_SL, FeedType.NEARBY };

        pagerAdapter = new FeedPagerAdapter(getFragmentManager(), viewPager.getId(), feedTypes);
        viewPager.setAdapter(pagerAdapter);
        tabIndicator.setViewPager(viewPager);
        tabIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // pages are tagged by the pager adapter as "android:switcher:<pager id>:<position>"
                Fragment fragment = getFragmentManager().findFragmentByTag(
                        "android:switcher:" + viewPager.getId() + ":" + position);
                // Only a nearby feed page is scrolled up and refreshed when selected; other pages
                // keep their state. The lookup returns null while the page's fragment hasn't been
                // created, and then nothing happens.
                if (fragment != null && fragment instanceof NearbyFeedFragment) {
                    NearbyFeedFragment nearbyFeedFragment = (NearbyFeedFragment) fragment;
                    nearbyFeedFragment.scrollToTopAndRefresh();
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * Refreshes the page now shown. A nearby page scrolls to the top and refreshes, a
     * DiscoverSecretFragment page reloads, and any other page or a missing fragment is left alone.
     * Example: with current item 0 and a pager id N, the tag looked up is android:switcher:N:0.
     */
    public void refreshCurrentTab() {
        int index = viewPager.getCurrentItem();
        Fragment fragment = getFragmentManager().findFragmentByTag(
                "android:switcher:" + viewPager.getId() + ":" + index);
        if (fragment != null) {
            if (fragment instanceof NearbyFeedFragment) {
                NearbyFeedFragment nearbyFeedFragment = (NearbyFeedFragment) fragment;
                nearbyFeedFragment.scrollToTopAndRefresh();
            } else if (fragment instanceof DiscoverSecretFragment) {
                DiscoverSecretFragment secretFragment = (DiscoverSecretFragment) fragment;
                secretFragment.refresh();
            }
        }
    }

}
