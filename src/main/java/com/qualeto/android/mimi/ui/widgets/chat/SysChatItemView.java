/*
 * Fills the shared ViewHolder's content text from a ChatMsgSys item; the cast throws
 * ClassCastException if another message type is routed to this renderer.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;

import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSys;

public class SysChatItemView extends ChatItemRenderer {

    public SysChatItemView(Context context) {
        super(context);
    }

    @Override
    protected void bindHolder(ChatMessage chatMessage, ViewHolder holder) {
        ChatMsgSys msgSys = (ChatMsgSys) chatMessage.getChatMsgItem();
        holder.contentView.setText(msgSys.getContent());
    }
}
