/*
 * Pages through one fragment per GroupMemberState constant, in declaration order, and titles each
 * page with that constant's label. A fragment the FragmentManager already holds is reused.
 * Otherwise one is created from the class that the state names.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.qualeto.android.mimi.ui.widgets.chat.GroupMemberState;

public class ChatTabPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    private FragmentManager fragmentManager;
    private int pagerId;

    public ChatTabPagerAdapter(Context context, FragmentManager fm, int pagerId) {
        super(fm);
        this.context = context;
        this.fragmentManager = fm;
        this.pagerId = pagerId;
    }

    @Override
    public int getCount() {
        return GroupMemberState.values().length;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter tags its fragments as android:switcher:<view id>:<item id>, and the
        // item id defaults to the position, so pagerId must be the ViewPager's id. For example,
        // position 1 with id 5 looks up android:switcher:5:1.
        Fragment fragment = fragmentManager.findFragmentByTag("android:switcher:" + pagerId + ":" + position);
        if (fragment == null) {
            // not yet created
            return Fragment.instantiate(context, GroupMemberState.values()[position].getMemberClass().getName());
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return GroupMemberState.values()[position].getLabel();
    }
}
