/*
 * Renders a chat-list row for a retracted system message, showing only the sender's avatar. A new
 * row is inflated only when no view is offered for reuse, and an AvatarHolder is stored in its
 * tag. Later calls with that reused view skip the view lookup and only load the avatar URL from
 * the ChatMsgSysRetracted item through the shared image loader.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSysRetracted;
import com.qualeto.android.mimi.util.AppUtils;

public class RetractedChatItemView implements ChatMessageRenderer {
    private LayoutInflater inflater;
    private com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;

    public RetractedChatItemView(Context context) {
        inflater = LayoutInflater.from(context);
        // Built once per renderer from the system-message avatar size and reused for every row it
        // renders.
        avatarOptions = AppUtils.buildAvatarOptions(
                context.getResources().getDimensionPixelSize(R.dimen.chat_system_message_item_avatar_size));
    }

    @Override
    public View render(ChatMessage chatMessage, View reusedView, ViewGroup parent) {
        View retractView;
        if(reusedView==null) {
            retractView = inflater.inflate(R.layout.chat_item_sys_retracted, parent, false);
            retractView.setTag(new AvatarHolder(retractView));
        } else {
            retractView=reusedView;
        }

        // The cast expects only retracted-type messages to reach this renderer; any other item
        // type throws ClassCastException.
        ChatMsgSysRetracted retractMsg = (ChatMsgSysRetracted) chatMessage.getChatMsgItem();
        // A reused view must have been made by this renderer, since its plain tag is read back as
        // an AvatarHolder.
        AvatarHolder holder = (AvatarHolder) retractView.getTag();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(retractMsg.getSenderAvatar(), holder.avatarView, avatarOptions);

        return retractView;
    }

    public static class AvatarHolder {
        private ImageView avatarView;

        AvatarHolder(View contentView) {
            avatarView = (ImageView) contentView.findViewById(R.id.avatar);
        }
    }
}
