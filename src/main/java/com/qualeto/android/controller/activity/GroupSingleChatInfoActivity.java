/*
 * Extends the shared single-chat info screen for a one-to-one chat that came from a group chat. It
 * shows the source group's name and icon, opens that group when the icon is tapped, and adds a
 * block-all toggle that uses the base class's block task and reversal hook. Every method here
 * casts singleChat to MobileGroupSingleChat, so the base must have set it to that type before
 * setupViews or a click runs.
 */
package com.qualeto.android.controller.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BlockType;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;

import roboguice.inject.InjectView;

public class GroupSingleChatInfoActivity extends AbsSingleChatInfoActivity {

    @InjectView(R.id.from)
    private TextView fromView;
    @InjectView(R.id.group_chat_icon)
    private ImageView groupChatIconView;
    @InjectView(R.id.block_all)
    private ChatInfoItemCheckBox blockAllCheckBox;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_group_single_chat_info;
    }

    @Override
    protected void setupViews() {
        // The base setup runs first so that singleChat and the shared views are ready before the
        // group-specific fields are filled.
        super.setupViews();
        MobileGroupSingleChat groupSingleChat = (MobileGroupSingleChat) singleChat;
        fromView.setText(getString(R.string.single_chat_info_item_from_group, groupSingleChat
                .getGroupChat().getName()));
        // Half of the icon size, in pixels, is passed to the avatar display options.
        int dimension = getResources().getDimensionPixelSize(
                R.dimen.single_chat_info_group_chat_icon_size) / 2;
        ImageLoader.getInstance().displayImage(groupSingleChat.getGroupChat().getIcon(),
                groupChatIconView, Utils.getAvatarDisplayImageOptions(dimension));
        blockAllCheckBox.setTitle(R.string.single_chat_info_item_block_all_for_group_chat);
        // The box starts from the chat's saved all-blocked flag.
        blockAllCheckBox.setChecked(groupSingleChat.isAllBlocked());
    }

    @Override
    protected void reverseCheckedState(BlockType type) {
        super.reverseCheckedState(type);
        if (type == BlockType.TYPE_ALL)
            blockAllCheckBox.setChecked(!blockAllCheckBox.isChecked());
    }

    public void clickOnGroupChatIcon(View view) {
        GroupChatActivity.startFrom(this, ((MobileGroupSingleChat) singleChat).getGroupChat());
    }

    public void clickOnBlockAll(View view) {
        // The box's checked state at click time is sent as the TYPE_ALL value for this chat id.
        getBlockTask().execute(singleChat.getChatId(), BlockType.TYPE_ALL,
                blockAllCheckBox.isChecked());
    }
}
