/*
 * A one-line bar that previews a newly arrived chat message, showing the sender's avatar and a
 * text summary. The constructor builds a horizontal layout with a 28dp avatar image and an
 * ellipsized text. It also prepares avatar display options sized to that image. bindMessage turns
 * a message into its preview text and shows the bar, or hides the bar when there is nothing to
 * show.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupChat;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgSummons;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgText;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.util.AppUtils;

public class ChatMoreNewMessageBar extends LinearLayout {
    private ImageView avatarView;
    private TextView messageText;
    private com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;

    public ChatMoreNewMessageBar(Context context) {
        this(context, null);
    }
    
    public ChatMoreNewMessageBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatMoreNewMessageBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        
        setBackgroundResource(R.drawable.chat_more_message_bar_bg);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        
        int sidePadding = AppUtils.dpToPx(displayMetrics, 10f);
        setPadding(sidePadding, 0, sidePadding, 0);
        
        // The bar sets its own layout params: full width and a fixed height from the bar height
        // dimension. A parent that adds it with explicit params would override these.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.chat_more_message_bar_height)));

        avatarView = new ImageView(context);
        int avatarWidth = AppUtils.dpToPx(displayMetrics, 28);
        avatarView.setLayoutParams(new LayoutParams(avatarWidth, avatarWidth));
        addView(avatarView);
        
        messageText = new TextView(context);
        messageText.setSingleLine();
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        messageText.setTextColor(Color.DKGRAY);
        messageText.setEllipsize(TextUtils.TruncateAt.END);
        // The text takes the remaining width after the avatar. Single-line mode with END
        // ellipsizing cuts long previews with a trailing ellipsis.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(AppUtils.dpToPx(displayMetrics, 10f), 0, 0, 0);
        messageText.setLayoutParams(lp);
        addView(messageText);
        
        // The options are built once for the avatar's pixel width and reused on every bind.
        displayOptions = AppUtils.buildAvatarOptions(avatarWidth);
    }

    /**
     * A null message hides the bar. Otherwise the message type picks the preview text, and the bar
     * is shown only when a text was found.
     */
    public void bindMessage(ChatMessage message) {
        if (message == null) {
            setVisibility(View.GONE);
            return;
        }
        
        String content = null;
        // The type checks run in this order, and the first match wins. Group chat and summons
        // messages are checked before the image, secret and text types.
        if (message.isGroupChat()) {
            // A group chat message shows a fixed prefix followed by the chat name, which is read
            // by casting the message item to ChatMsgGroupChat.
            content = "[群聊]：" + ((ChatMsgGroupChat) message.getChatMsgItem()).getChatName();
        } else if (message.isSummons()) {
            content = ((ChatMsgSummons)message.getChatMsgItem()).getContent();
        } else if (message.isImage()) {
            // Image messages and transient image messages both map to the same fixed bracketed
            // placeholder, while secret messages get their own placeholder.
            content = "[图片]";
        } else if (message.isSecret()) {
            content = "[秘密]";
        } else if (message.isText()) {
            content = ((ChatMsgText)message.getChatMsgItem()).getContent();
        } else if (message.isTransientImage()) {
            content = "[图片]";
        }
        
        // A message of any other type leaves content null and hides the bar. The previous text and
        // avatar stay in the views until the next successful bind.
        if(content == null) {
            setVisibility(View.GONE);
        } else {
            // The text goes through EmoticonHelper so that emoticon codes in text and summons
            // content are rendered rather than shown raw.
            EmoticonHelper.setEmoticonText(messageText, content);
            // The avatar comes from the message's user, so getUser must be non-null for any
            // message type that produces a preview.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(message.getUser().getAvatar(), avatarView, displayOptions);
            
            setVisibility(View.VISIBLE);
        }
    }
}
