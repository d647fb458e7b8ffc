/*
 * Shows the info screen for a one-to-one chat that came out of a group chat, building on the
 * shared single-chat info screen. On each refresh it looks up its own views, lets the parent
 * refresh, then reads the parent group from the chat base cache to fill the "from" label and group
 * icon. It also sets the block-all box from the chat's flag. Tapping the group icon opens that
 * group chat, and tapping block-all hands the box state to the shared block task.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.chat.BlockType;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

public class GroupSingleChatInfoActivity extends AbsSingleChatInfoActivity {

    private TextView fromView;
    private ImageView groupIconView;
    private ChatInfoItemCheckBox blockAllBox;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_single_chat_info;
    }

    private void findViews() {
        fromView = (TextView) findViewById(R.id.from);
        groupIconView = (ImageView) findViewById(R.id.group_chat_icon);
        blockAllBox = (ChatInfoItemCheckBox) findViewById(R.id.block_all);
    }

    @Override
    protected void refreshViews() {
        // Views are looked up here, not once, so the fields are assigned before the lines below
        // use them on every refresh.
        findViews();

        super.refreshViews();
        GroupSingleChat groupSingleChat = (GroupSingleChat) chat;
        // Half the icon size is passed on, so an 80px icon gives 40.
        int px = getResources().getDimensionPixelSize(R.dimen.single_chat_info_group_chat_icon_size)/2;

        GroupChat groupChat = (GroupChat) appContainer.getChatBaseCache().getBase(groupSingleChat.getGroupChatId());
        // If the group is not in the cache, the label and icon keep whatever they showed before.
        if(groupChat != null){
            fromView.setText(getString(R.string.single_chat_info_item_from_group, groupChat.getName()));
            ImageLoader.getInstance().displayImage(groupChat.getIcon(), groupIconView, AppUtils.buildAvatarOptions(px));
        }
        blockAllBox.setTitle(R.string.single_chat_info_item_block_all_for_group_chat);
        blockAllBox.setChecked(groupSingleChat.isAllBlocked());
    }

    @Override
    protected void toggleBlockOther(BlockType blockType) {
        super.toggleBlockOther(blockType);

        // Only TYPE_ALL flips this box; other block types are left to the parent's handling.
        if(blockType == BlockType.TYPE_ALL) {
            blockAllBox.setChecked(!blockAllBox.isChecked());
        }
    }

    public void clickOnGroupChatIcon(View view){
        GroupSingleChat groupSingleChat = (GroupSingleChat) chat;
        GroupChatActivity.start(this, groupSingleChat.getGroupChatId());
    }

    public void clickOnBlockAll(View view){
        // Sends the box's current checked state with the chat id and TYPE_ALL to the shared block
        // task.
        getBlockTask().setParams(chat.getChatId(), BlockType.TYPE_ALL, blockAllBox.isChecked());
    }
}
