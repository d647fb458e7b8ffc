/*
 * Makes an image chat bubble open the full image viewer when tapped, reusing the parent class's
 * content view.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgImgBase;
import com.qualeto.android.mimi.ui.activities.ImageActivity;

public class ImageMessageItem extends ChatImageItem {

    /**
     * One listener for all rows; it reads the message from the view's tag set in
     * createContentView.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatMessage chatMessage = (ChatMessage) v.getTag();
            ChatMsgImgBase imgBase = (ChatMsgImgBase) chatMessage.getChatMsgItem();

            // StringUtils.isEmpty treats null and empty alike, so images without a full URL ignore
            // taps.
            if (!org.apache.commons.lang.StringUtils.isEmpty(imgBase.getUrl())) {
                ImageActivity.start(context, imgBase.getUrl(), imgBase.getThumbUrl());
            }
        }
    };

    public ImageMessageItem(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
    }

    @Override
    public View createContentView(ChatMessage message, View view, ViewGroup parent) {
        View v = super.createContentView(message, view, parent);
        v.setTag(message);
        v.setOnClickListener(imageClickListener);
        return v;
    }

}
