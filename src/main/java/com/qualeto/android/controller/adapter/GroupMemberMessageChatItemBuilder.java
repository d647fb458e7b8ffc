/*
 * Builds the system-style row that announces a change in group membership, reusing views through a
 * holder kept in the plain tag. getView reads the member status from a ChatMsgGroupMember payload,
 * then picks the message text and which of two avatar views shows the member's picture. It then
 * sets the time line. Unlike the other builders, it implements IChatItemBuilder directly and
 * handles view recycling itself.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.IChatItemBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupMember;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class GroupMemberMessageChatItemBuilder implements IChatItemBuilder {

    private Context context;
    private LayoutInflater inflater;

    private DisplayImageOptions displayImageOptions;

    public GroupMemberMessageChatItemBuilder(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.chat_system_message_item_avatar_size);
        displayImageOptions = Utils.getAvatarDisplayImageOptions(avatarSize);
    }

    @Override
    public View getView(ChatMessage message, View convertView, ViewGroup parent) {
        ChatMessageItemViewHolder vholder;
        if (convertView == null) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params without adding it to the parent.
            convertView = inflater.inflate(R.layout.chat_item_group_member, parent, false);
            vholder = new ChatMessageItemViewHolder(convertView);
            convertView.setTag(vholder);
        } else {
            vholder = (ChatMessageItemViewHolder) convertView.getTag();
        }

        String content = null;

        ImageView displayAvatarView;
        // Both avatars are hidden first so a recycled row never keeps the avatar of its previous
        // message; at most one is shown again below.
        Utils.setVisibility(vholder.userAvatarView, View.GONE);
        Utils.setVisibility(vholder.kickedUserAvatarView, View.GONE);
        // For a message that is not a group member message, both avatars stay hidden and content
        // stays null, so the content line is empty.
        if (message.isGroupMember()) {
            ChatMsgGroupMember groupMemberMsg = (ChatMsgGroupMember) message.getChatMsgItem();
            String status = groupMemberMsg.getMemberStatus();

            // KICKED and FORCE_JOINED use the kicked-user avatar slot; every other status uses the
            // normal avatar slot.
            if ("KICKED".equals(status)) {
                displayAvatarView = vholder.kickedUserAvatarView;
                content = context.getString(R.string.group_member_kicked);
            } else if ("FORCE_JOINED".equals(status)) {
                displayAvatarView = vholder.kickedUserAvatarView;
                content = context.getString(R.string.group_member_forced_joined);
            } else {
                displayAvatarView = vholder.userAvatarView;
                // Any status other than JOINED or QUITED leaves content null, so the row shows an
                // avatar but empty text.
                if ("JOINED".equals(status))
                    content = context.getString(R.string.group_member_joined);
                else if ("QUITED".equals(status))
                    content = context.getString(R.string.group_member_quited);
            }

            Utils.setVisibility(displayAvatarView, View.VISIBLE);
            ImageLoader.getInstance().displayImage(groupMemberMsg.getMemberAvatar(), displayAvatarView,
                    displayImageOptions);
        }

        // The time line appears only on messages flagged to show a time point. Otherwise it is
        // GONE and takes no space.
        if (message.isNeedShowTimePoint()) {
            vholder.timeView.setText(message.getDisplayTime());
            Utils.setVisibility(vholder.timeView, View.VISIBLE);
        } else {
            Utils.setVisibility(vholder.timeView, View.GONE);
        }
        vholder.contentView.setText(content);
        // Content is made visible on every bind, even when its text is null.
        Utils.setVisibility(vholder.contentView, View.VISIBLE);
        return convertView;
    }

    private static class ChatMessageItemViewHolder {
        private TextView timeView;
        private TextView contentView;
        private ImageView userAvatarView;
        private ImageView kickedUserAvatarView;

        ChatMessageItemViewHolder(View convertView) {
            timeView = (TextView) convertView.findViewById(R.id.time);
            contentView = (TextView) convertView.findViewById(R.id.content);
            userAvatarView = (ImageView) convertView.findViewById(R.id.user_avatar);
            kickedUserAvatarView = (ImageView) convertView.findViewById(R.id.kicked_user_avatar);

        }
    }
}
