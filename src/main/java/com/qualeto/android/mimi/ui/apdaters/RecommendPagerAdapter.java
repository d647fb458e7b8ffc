/*
 * Pages one DiscoverCircleFragment per RecommendType constant, titled by each constant's getTitle.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.mimi.models.entities.discover.RecommendType;
import com.qualeto.android.mimi.ui.fragments.discover.DiscoverCircleFragment;

public class RecommendPagerAdapter extends FragmentPagerAdapter {

    private FragmentManager fragmentManager;
    private int pageType;

    public RecommendPagerAdapter(FragmentManager fragmentManager, int pageType) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.pageType = pageType;
    }

    @Override
    public Fragment getItem(int position) {
        // The position indexes straight into RecommendType.values(), so page order follows the
        // enum's declaration order. A new fragment is built on each call; FragmentPagerAdapter
        // asks for one only when it holds none for that position.
        return DiscoverCircleFragment.newInstance(RecommendType.values()[position]);
    }

    @Override
    public int getCount() {
        return RecommendType.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return RecommendType.values()[position].getTitle();
    }
}
