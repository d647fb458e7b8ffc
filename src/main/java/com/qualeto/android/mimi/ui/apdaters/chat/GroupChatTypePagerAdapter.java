/*
 * Pages through one ObservingFragment per GroupChatType in the given list, in list order. Each
 * page reuses a fragment the FragmentManager already holds or creates one for the adapter's mode,
 * the type and the position. Page titles use each type's display name, except that the
 * organization tab shows the current organization's name when one is set.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.qualeto.android.mimi.models.entities.chat.GroupChatType;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.fragments.ObservingFragment;

import java.util.List;

public class GroupChatTypePagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private int mode;
    private UserService userService;
    /**
     * Kept by reference; its size and order define the pages.
     */
    private List<GroupChatType> types;

    public GroupChatTypePagerAdapter(UserService userService, FragmentManager fragmentManager, int mode, List<GroupChatType> types) {
        super(fragmentManager);
        this.fragmentManager = fragmentManager;
        this.mode = mode;
        this.userService = userService;
        this.types = types;
    }

    public ObservingFragment createFragment(int position) {
        GroupChatType type = types.get(position);
        return ObservingFragment.findOrCreate(fragmentManager, mode, type, position);
    }

    @Override
    public Fragment getItem(int position) {
        return createFragment(position);
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        GroupChatType type = types.get(position);
        // Example: ORGANIZATION with an organization named X is titled X. With no organization, or
        // an organization with a null name, it falls back to the display name.
        if (type == GroupChatType.ORGANIZATION) {
            if(userService.getAppOrganization() != null) {
                String name = userService.getAppOrganization().getName();
                return name == null ? type.getDisplayName()
                            : name;
            }
        }
        return type.getDisplayName();
    }
}
