/*
 * Contract for turning a chat message into a row view, optionally reusing an existing view.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.models.entities.chat.ChatMessage;

public interface ChatMessageRenderer {
    View render(ChatMessage chatMessage, View view, ViewGroup parent);
}
