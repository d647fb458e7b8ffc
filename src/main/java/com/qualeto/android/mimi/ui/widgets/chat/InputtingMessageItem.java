/*
 * Renders the typing indicator bubble: an animated image in place of message content, with the
 * send status indicators hidden.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.util.AppUtils;

public class InputtingMessageItem extends ChatItemBase {

    public InputtingMessageItem(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    public View createContentView(ChatMessage message, View convertView, ViewGroup parent) {
        // The holder sits under a keyed tag; a view lacking it, or holding another type, is
        // inflated fresh.
        if (convertView == null || !(convertView.getTag(R.id.holder_tag) instanceof ViewHolder)) {
            convertView = inflater.inflate(R.layout.chat_item_inputting, parent, false);
            convertView.setTag(R.id.holder_tag, new ViewHolder(convertView));
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag(R.id.holder_tag);

        // The background is reset on each bind and cast to AnimationDrawable, so
        // R.drawable.inputting must be a frame animation for the cast and start() to work.
        viewHolder.inputtingView.setBackgroundResource(R.drawable.inputting);
        AnimationDrawable frameAnimation = (AnimationDrawable) viewHolder.inputtingView.getBackground();
        frameAnimation.start();
        return convertView;
    }

    @Override
    public void bindStatus(ChatMessage chatMessage, StatusHolder statusHolder) {
        AppUtils.setVisibilityIfChanged(statusHolder.loadingBar, View.GONE);
        AppUtils.setVisibilityIfChanged(statusHolder.failedIcon, View.GONE);
    }

    private class ViewHolder {
        private ImageView inputtingView;

        ViewHolder(View view) {
            inputtingView = (ImageView) view.findViewById(R.id.inputting);
        }
    }
}
