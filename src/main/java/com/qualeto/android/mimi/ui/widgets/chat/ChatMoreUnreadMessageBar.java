package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

/**
 * Bar telling how many unread messages lie above the visible rows. A click (clickOnMoreUnreadMessageBar
 * in the layout) jumps to the first of them.
 */
public class ChatMoreUnreadMessageBar extends TextView {
    private long unreadCount;

    public ChatMoreUnreadMessageBar(Context context) {
        this(context, null);
    }

    public ChatMoreUnreadMessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.chat_more_message_bar_bg);
        setGravity(Gravity.CENTER);
    }

    public void showUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
        setText(getResources().getString(R.string.chat_more_unread_messages, unreadCount));
        setVisibility(View.VISIBLE);
    }

    public long getUnreadCount() {
        return unreadCount;
    }
}
