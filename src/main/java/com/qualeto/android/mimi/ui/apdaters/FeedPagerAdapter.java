/*
 * Supplies one fragment per entry in the given FeedType array to a view pager. NEARBY gets a
 * NearbyFeedFragment, and every other type gets a DiscoverSecretFragment for that type. Page
 * titles come from a fixed mapping of four feed types.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.activities.discover.NearbyFeedFragment;
import com.qualeto.android.mimi.ui.fragments.discover.DiscoverSecretFragment;

public class FeedPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private int viewPagerId;
    private FeedType[] feedTypes;

    public FeedPagerAdapter(FragmentManager fragmentManager, int viewPagerId, FeedType[] feedTypes) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.viewPagerId = viewPagerId;
        this.feedTypes = feedTypes;
    }

    @Override
    public Fragment getItem(int position) {
        FeedType feedType = feedTypes[position];

        // The tag follows the format FragmentPagerAdapter uses for the fragments it attaches. A
        // fragment the manager already holds for this pager and position is therefore reused
        // instead of created again.
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + viewPagerId + ":" + position);

        if (fragment == null) {
            if (feedType == FeedType.NEARBY) {
                fragment = NearbyFeedFragment.newInstance();
            } else {
                fragment = DiscoverSecretFragment.newInstance(feedTypes[position]);
            }
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return feedTypes.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = null;

        FeedType feedType = feedTypes[position];
        if (feedType == FeedType.CIRCLE_SQUARE_ALL) {
            title = "热门";
        } else if (feedType == FeedType.CIRCLE_SQUARE_CO) {
            title = "公司";
        } else if (feedType == FeedType.CIRCLE_SQUARE_SL) {
            title = "学校";
        } else if (feedType == FeedType.NEARBY) {
            title = "附近";
        }
        // Any feed type outside the four mapped ones gets a null title.
        return title;
    }
}
