/*
 * Renders a summons message by reusing TextChatItemView's bubble and holder, then replacing the
 * content with the summons text. bindTime is overridden so the time slot shows the summons' system
 * text and is always made visible.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSummons;
import com.qualeto.android.mimi.util.AppUtils;

public class SummonsChatItemView extends TextChatItemView {
    public SummonsChatItemView(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    public View createContentView(ChatMessage chatMessage, View reusedView, ViewGroup parent) {
        // The parent call handles inflation or reuse, colour, link text and the movement method;
        // the text is then replaced here. The parent also casts the item to ChatMsgText, so
        // ChatMsgSummons must be compatible with that cast.
        View view = super.createContentView(chatMessage, reusedView, parent);
        TextHolder holder = (TextHolder) view.getTag(R.id.holder_tag);

        ChatMsgSummons summons = (ChatMsgSummons) chatMessage.getChatMsgItem();
        holder.getContentView().setTextColor(chatMessage.isFromLoginUser() ? loginTextColor : converserTextColor);
        holder.getContentView().setText(summons.getContent());
        return view;
    }

    @Override
    protected void bindTime(ChatMessage chatMessage, ContentHolder holder) {
        // Runs for every summons row, so the time view never stays hidden for this type.
        ChatMsgSummons summons = (ChatMsgSummons) chatMessage.getChatMsgItem();
        holder.getTimeView().setText(summons.getSysContent());
        AppUtils.setVisibilityIfChanged(holder.getTimeView(), View.VISIBLE);
    }
}
