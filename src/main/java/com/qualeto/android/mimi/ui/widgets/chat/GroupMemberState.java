/*
 * Lists the group member categories. Each pairs a display label with the fragment class that shows
 * those members, and getMemberClass returns that class.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import com.qualeto.android.mimi.ui.creategroup.GroupBannedFragment;
import com.qualeto.android.mimi.ui.creategroup.GroupInactiveMembersFragment;

public enum GroupMemberState
{
    BANNED("被禁言成员", GroupBannedFragment.class),
    INACTIVE("沉默成员", GroupInactiveMembersFragment.class);

    private String label;
    private Class<?> memberClass;

    GroupMemberState(String label, Class<?> memberClass)
    {
        this.label = label;
        this.memberClass = memberClass;
    }

    public String getLabel()
    {
        return label;
    }

    public Class<?> getMemberClass()
    {
        return memberClass;
    }
}
