/*
 * Renders plain text chat messages as the content part of a row built through ChatItemBase.
 * createContentView reuses a view only when its holder_tag is a TextHolder, so views recycled from
 * other content types are inflated afresh. Text colour depends on whether the logged-in user sent
 * the message. The content is wrapped in LinkifiedEditable with LinkMovementMethod so its spans
 * respond to taps. Subclasses call this method first and then adjust the holder.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.Resources;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.ui.widgets.LinkifiedEditable;

public class TextChatItemView extends ChatItemBase {
    /**
     * Resolved once in the constructor; protected so subclasses colour text the same way.
     */
    protected int loginTextColor, converserTextColor;

    public TextChatItemView(Context context, DisplayMetrics displayMetrics) {
        super(context, displayMetrics);
        Resources res = context.getResources();
        loginTextColor=res.getColor(R.color.chat_text_login_user);
        converserTextColor=res.getColor(R.color.chat_text_converser);
    }

    @Override
    public View createContentView(ChatMessage chatMessage, View reusedView, ViewGroup parent) {
        View textView;
        // The instanceof test also rejects a view with no holder_tag, so a null tag leads to a
        // fresh inflate.
        if(reusedView==null || (!(reusedView.getTag(R.id.holder_tag) instanceof TextHolder))) {
            textView = inflater.inflate(R.layout.chat_item_text, parent, false);
            textView.setTag(R.id.holder_tag, new TextHolder(textView));
        } else {
            textView=reusedView;
        }

        TextHolder holder = (TextHolder) textView.getTag(R.id.holder_tag);
        ChatMsgText msgText = (ChatMsgText) chatMessage.getChatMsgItem();
        holder.getContentView().setTextColor(chatMessage.isFromLoginUser() ? loginTextColor : converserTextColor);
        LinkifiedEditable spannable=new LinkifiedEditable(msgText.getContent(), 6);
        holder.getContentView().setText(spannable);
        // Without a movement method, link spans in a TextView are drawn but do not respond to
        // taps.
        holder.getContentView().setMovementMethod(LinkMovementMethod.getInstance());

        return textView;
    }

    /**
     * Inner, not static, so it can only be created from an instance of this renderer or a
     * subclass.
     */
    protected class TextHolder {
        private TextView contentView;

        TextHolder(View contentLayout) {
            contentView = (TextView)contentLayout.findViewById(R.id.message_content);
        }

        public TextView getContentView() {
            return contentView;
        }
    }
}
