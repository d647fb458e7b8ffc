/*
 * Shows the typing indicator row as an animated image. getChatItemView inflates the row and stores
 * its holder. display hides both status indicators, since this row is never a sent message, then
 * sets the animation drawable and starts it.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

public class InputtingChatItemBuilder extends BaseChatItemBuilder {

    public InputtingChatItemBuilder(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    public View getChatItemView(ChatMessage message) {
        View convertView = inflater.inflate(R.layout.chat_item_inputting, null);
        InputtingChatItemViewHolder vholder = new InputtingChatItemViewHolder(convertView);
        convertView.setTag(R.id.holder_tag, vholder);
        return convertView;
    }

    @Override
    public void display(View convertView, ChatMessage message, ChatItemStatusViewHolder chatItemStatusViewHolder) {
        InputtingChatItemViewHolder vholder = (InputtingChatItemViewHolder) convertView.getTag(R.id.holder_tag);

        Utils.setVisibility(chatItemStatusViewHolder.loadingView, View.GONE);
        Utils.setVisibility(chatItemStatusViewHolder.failedView, View.GONE);

        // Setting the background on every bind provides the AnimationDrawable that the cast below
        // depends on. start then begins its frames, and nothing here stops them.
        vholder.inputtingView.setBackgroundResource(R.drawable.inputting);
        AnimationDrawable animationDrawable = (AnimationDrawable) vholder.inputtingView.getBackground();
        animationDrawable.start();
    }

    private class InputtingChatItemViewHolder {
        private ImageView inputtingView;

        InputtingChatItemViewHolder(View convertView) {
            inputtingView = (ImageView) convertView.findViewById(R.id.inputting);

        }
    }
}
