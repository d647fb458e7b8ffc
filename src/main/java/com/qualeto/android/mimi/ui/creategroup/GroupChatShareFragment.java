/*
 * One step of the group-creation flow. It shows the new group's name, description and locally
 * stored icon, plus a list of share targets. Choosing a target maps it to a ShareAction, and
 * GroupChatShare shares the chat that getGroupChat() returns at tap time. isValid always returns
 * true, so this step never blocks moving on. getNextStepText and getTitleText supply the step's
 * button and title strings.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChatInfo;
import com.qualeto.android.mimi.models.entities.share.InviteMenuItem;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.GroupChatShare;
import com.qualeto.android.mimi.ui.widgets.share.InviteList;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.Arrays;

public class GroupChatShareFragment extends CreateGroupBaseFragment {
    private ImageView groupIconView;
    private TextView groupNameView;
    private ImageView groupLockView;
    private TextView groupDescView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is created for its side effects only; this method returns its own
        // inflated layout instead.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.create_group_chat_share, null);

        groupIconView = (ImageView) view.findViewById(R.id.group_icon);
        groupNameView = (TextView) view.findViewById(R.id.group_name);
        groupLockView = (ImageView) view.findViewById(R.id.group_lock);
        groupDescView = (TextView) view.findViewById(R.id.group_desc);
        GroupChatInfo groupChatInfo = getGroupChatInfo();
        // Without group info the header views keep their layout defaults.
        if (groupChatInfo != null) {
            groupNameView.setText(groupChatInfo.getName());
            groupDescView.setText(groupChatInfo.getDescription());
            // The icon is read from a local file path turned into a file URI, with avatar options
            // sized from the chat_group_avatar_size dimension.
            ImageLoader.getInstance().displayImage(AppUtils.toFileUri(groupChatInfo.getFilePath()), groupIconView,
                AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.chat_group_avatar_size)));
        }
        InviteList inviteList = (InviteList) view.findViewById(R.id.invitelist);
        // Targets appear in the order of this list, under the invitation description text.
        inviteList.addItems(getResources().getString(R.string.create_group_chat_invition_desc),
            Arrays.asList(InviteMenuItem.CHAT, InviteMenuItem.WEIXIN_TIMELINE, InviteMenuItem.WEIXIN_MESSAGE,
                InviteMenuItem.QZONE, InviteMenuItem.QQ));

        inviteList.setItemClickListener(new InviteList.ItemClickListener() {

            @Override
            public void onItemClick(InviteMenuItem item) {
                String shareUrl = AppConfigProvider.getInstance(GroupChatShareFragment.this.getActivity())
                    .getConfig().getGroupChatSharePrefix() + getGroupChat().getChatId();
                // Each menu item maps to one share action; WEIXIN_MESSAGE maps to WEIXIN_FRIEND.
                // Any item not listed returns without sharing.
                ShareAction action = null;
                if (item == InviteMenuItem.WEIXIN_TIMELINE) {
                    action = ShareAction.WEIXIN_TIMELINE;
                } else if (item == InviteMenuItem.WEIXIN_MESSAGE) {
                    action = ShareAction.WEIXIN_FRIEND;
                } else if (item == InviteMenuItem.QZONE) {
                    action = ShareAction.QZONE;
                } else if (item == InviteMenuItem.QQ) {
                    action = ShareAction.QQ;
                } else if (item == InviteMenuItem.CHAT) {
                    action = ShareAction.CHAT;
                } else {
                    return;
                }
                // A new GroupChatShare is built on each tap.
                new GroupChatShare(getActivity(), getGroupChat()).share(action);
            }

        });

        return view;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getNextStepText() {
        return getResources().getString(R.string.create_group_chat_enter);
    }

    @Override
    public String getTitleText() {
        return getResources().getString(R.string.create_group_chat);
    }

}
