/*
 * Fills a shared group chat card with the chat's description, a title containing its name, and its
 * image, and makes a tap open the group's guest info screen.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupChat;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatInfoGuestActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GroupChatShareItem extends ChatShareItem{

    public GroupChatShareItem(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    protected void bindShare(ChatMessage message, View wrapper, ShareHolder holder) {
        ChatMsgGroupChat msgGroupChat = (ChatMsgGroupChat) message.getChatMsgItem();
        holder.contentView.setText(msgGroupChat.getDescription());
        holder.titleView.setText(context.getResources().getString(R.string.chat_share_group_chat_message_item_title, msgGroupChat.getChatName()));
        ImageLoader.getInstance().displayImage(msgGroupChat.getImageUrl(), holder.imageView, shareImageOptions);
        // The chat id rides on the wrapper's tag so one listener serves every row; each bind
        // overwrites it.
        wrapper.setTag(msgGroupChat.getChatId());
        wrapper.setOnClickListener(openGroupChatListener);
    }

    View.OnClickListener openGroupChatListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String chatId = (String) v.getTag();

            // context must be an Activity, since the cast throws otherwise and a result is
            // requested.
            GroupChatInfoGuestActivity.startForResult((Activity) context, chatId);
        }
    };
}
