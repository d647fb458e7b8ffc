/*
 * Supplies one SecretsPageFragment per TabFeedType constant to a ViewPager, in enum order, and
 * takes each title from that constant's string resource.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.qualeto.android.controller.fragment.SecretsPageFragment;
import com.qualeto.android.model.domain.TabFeedType;

public class SecretsPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private FragmentManager fm;
	private int viewPagerId;

	public SecretsPagerAdapter(Context context, FragmentManager fm, int viewPagerId) {
		super(fm);
		this.context = context;
		this.fm = fm;
		this.viewPagerId = viewPagerId;
	}

	@Override
	public int getCount() {
		return TabFeedType.values().length;
	}

	@Override
	public Fragment getItem(int position) {
		// The tag repeats the format FragmentPagerAdapter gives the fragments it adds, so an
		// instance already in the FragmentManager, for example after a restore, is reused instead
		// of a second one being created.
		SecretsPageFragment fragment = (SecretsPageFragment) fm.findFragmentByTag("android:switcher:" + viewPagerId + ":" + position);
		if (fragment == null) {
			fragment = SecretsPageFragment.newInstance(TabFeedType.values()[position].getFeedType());
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return context.getString(TabFeedType.values()[position].titleResId());
	}

	/**
	 * Returns null until the page at itemPosition has been added under that tag.
	 */
	public SecretsPageFragment getSecretsPageFragment(int itemPosition) {
		return (SecretsPageFragment) fm.findFragmentByTag("android:switcher:" + viewPagerId
				+ ":" + itemPosition);
	}

}
