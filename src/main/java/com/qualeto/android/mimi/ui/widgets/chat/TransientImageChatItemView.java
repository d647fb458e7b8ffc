/*
 * Renders a one-time image message on top of ChatImageItem's image layout, switching between the
 * image and a read notice by the message's read flag. After binding, the chat message itself is
 * stored as the view's plain tag, which is separate from the holder kept under holder_tag.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.android.mimi.util.AppUtils;

public class TransientImageChatItemView extends ChatImageItem {
    public TransientImageChatItemView(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    public View createContentView(ChatMessage chatMessage, View reusedView, ViewGroup parent) {
        View imageLayout = super.createContentView(chatMessage, reusedView, parent);
        ImageHolder holder = (ImageHolder) imageLayout.getTag(R.id.holder_tag);
        ChatMsgTransientImg msgImage = (ChatMsgTransientImg) chatMessage.getChatMsgItem();

        // Read messages show the tip and hide the image; unread ones show the image and hide the
        // tip.
        AppUtils.setVisibilityIfChanged(holder.readTipsView, msgImage.isRead() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the image's space in the layout, so the row keeps its
        // size once read.
        AppUtils.setVisibilityIfChanged(holder.imageView, msgImage.isRead() ? View.INVISIBLE : View.VISIBLE);

        imageLayout.setTag(chatMessage);
        return imageLayout;
    }
}
