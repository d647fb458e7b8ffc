/*
 * Renders a chat message that shares a group chat as a card with a title, a description and a
 * rounded icon. getChatItemView inflates the card and attaches a holder under R.id.holder_tag.
 * display must then be called with that view: it reads the holder back and fills it from the
 * message's ChatMsgGroupChat payload. The failed and sending indicators in the shared status
 * holder show only for the logged-in user's own messages in those states.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupChat;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class GroupChatMessageChatItemBuilder extends BaseChatItemBuilder {
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions displayImageOptions;

    public GroupChatMessageChatItemBuilder(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The corner radius from resources feeds the RoundedBitmapDisplayer, so icons are clipped
        // to rounded corners. RGB_565 uses two bytes per pixel and drops alpha.
        int cornerRadius = context.getResources()
                .getDimensionPixelSize(R.dimen.chat_group_chat_message_item_corner_radius);
        displayImageOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565).displayer((new RoundedBitmapDisplayer(cornerRadius))).build();
    }

    @Override
    public View getChatItemView(ChatMessage message) {
        View convertView = inflater.inflate(R.layout.chat_item_group_chat, null);
        // AbsListView params let the row be placed straight into a list, since inflating without a
        // parent gives it no layout params.
        convertView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        convertView.setTag(R.id.holder_tag, new GroupChatItemViewHolder(convertView));
        return convertView;
    }

    @Override
    public void display(View childView, ChatMessage message, ChatItemStatusViewHolder chatItemStatusViewHolder) {
        // The cast assumes the message's payload is a ChatMsgGroupChat; any other payload type
        // throws ClassCastException here.
        ChatMsgGroupChat msg = (ChatMsgGroupChat) message.getChatMsgItem();
        GroupChatItemViewHolder holder = (GroupChatItemViewHolder) childView.getTag(R.id.holder_tag);
        holder.groupDescription.setText(msg.getDescription());
        // The title is a format string with the shared chat's name filled in.
        holder.groupName.setText(context.getResources().getString(R.string.chat_share_group_chat_message_item_title, msg.getChatName()));
        ImageLoader.getInstance().displayImage(msg.getImageUrl(), holder.image, displayImageOptions);
        Utils.setVisibility(chatItemStatusViewHolder.failedView,
                (message.isFromLoginUser() && message.getStatus() == ChatMessage.STATUS_FAILED) ? View.VISIBLE : View.GONE);
        Utils.setVisibility(chatItemStatusViewHolder.loadingView,
                (message.isFromLoginUser() && message.getStatus() == ChatMessage.STATUS_SENDING) ? View.VISIBLE : View.GONE);
        // The plain tag holds the chat id, separate from the holder under R.id.holder_tag, so code
        // that receives the view can read which group was shared.
        childView.setTag(msg.getChatId());

        // Only own messages store the message on the failed view, which is also the only case
        // where that view can be made visible.
        if (message.isFromLoginUser())
            chatItemStatusViewHolder.failedView.setTag(R.id.chat_message_tag, message);
    }


    private static class GroupChatItemViewHolder {
        private TextView groupName, groupDescription;
        private ImageView image;

        GroupChatItemViewHolder(View convertView) {
            groupName = (TextView) convertView.findViewById(R.id.group_name);
            groupDescription = (TextView) convertView.findViewById(R.id.group_description);
            image = (ImageView) convertView.findViewById(R.id.group_icon);
        }
    }
}
