/*
 * Draws a one-line preview bar for a chat message: an avatar on the left and the ellipsized
 * message text beside it. display picks the text according to the message type and renders
 * emoticons into it. It then starts loading the sender's avatar through Universal Image Loader.
 * The bar is hidden when there is nothing to preview.
 */
package com.qualeto.android.view;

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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgGroupChat;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgSummons;
import com.qualeto.android.model.chat.entity.chatmsg.ChatMsgText;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.util.Utils;

public class ChatMoreNewMessageBar extends LinearLayout {
    private ImageView avatarView;
    private TextView messageView;
    private DisplayImageOptions displayOptions;
    
    public ChatMoreNewMessageBar(Context context)
    {
        this(context,null);
    }

    public ChatMoreNewMessageBar(Context context, AttributeSet attrs)
    {
        this(context, attrs,0);
    }

    public ChatMoreNewMessageBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        DisplayMetrics dM=context.getResources().getDisplayMetrics();
        setBackgroundResource(R.drawable.chat_more_message_bar_bg);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int p=Utils.dipToPixels(dM, 10);
        setPadding(p, 0, p, 0);
        // Height comes from a dimension resource and width fills the parent.
        LayoutParams lp=new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.chat_more_message_bar_height));
        setLayoutParams(lp);
        avatarView=new ImageView(context);
        // The avatar is 28 dp square, and the same size is passed to getAvatarDisplayImageOptions
        // for the loaded image.
        int avatarSize=Utils.dipToPixels(dM, 28);
        android.widget.LinearLayout.LayoutParams avatarLp=new LayoutParams(avatarSize,avatarSize);
        avatarView.setLayoutParams(avatarLp);
        addView(avatarView);
        messageView=new TextView(context);
        messageView.setSingleLine();
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setEllipsize(TextUtils.TruncateAt.END);
        // Message text fills the remaining width after a 10 dp gap, and single-line END
        // ellipsizing cuts long text.
        android.widget.LinearLayout.LayoutParams messageLp=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        messageLp.setMargins(Utils.dipToPixels(dM, 10), 0, 0, 0);
        messageView.setLayoutParams(messageLp);
        addView(messageView);
        displayOptions= Utils.getAvatarDisplayImageOptions(avatarSize);
    }

    /**
     * A null message hides the bar, and so does any type not matched below.
     */
    public void display(ChatMessage message){
        if(message==null){
            setVisibility(View.GONE);
        }else{
            String messagecontent=null;
            // The first matching type wins. Group chat and summons use the item's own text, image
            // and secret types use fixed labels, and both image kinds get the same label. The
            // casts rely on the type check matching the item's class.
            if(message.isGroupChat()){
                messagecontent="[群聊]："+((ChatMsgGroupChat)message.getChatMsgItem()).getChatName();
            }else if(message.isSummons()){
                messagecontent=((ChatMsgSummons)message.getChatMsgItem()).getContent();
            }else if(message.isImage()){
                messagecontent="[图片]";
            }else if(message.isSecret()){
                messagecontent="[秘密]";
            }else if(message.isText()){
                messagecontent=((ChatMsgText)message.getChatMsgItem()).getContent();
            }else if(message.isTransientImage()){
                messagecontent="[图片]";
            }
            // No preview text means a type not handled above, so the bar is hidden rather than
            // left showing old text.
            if(messagecontent==null){
                setVisibility(View.GONE);
            }else{
                EmoticonHelper.setEmoticonText(messageView, messagecontent);
                // The avatar URL comes from the message, and the loader fills avatarView
                // asynchronously using the avatar options.
                ImageLoader.getInstance().displayImage(message.getAvatar(), avatarView, displayOptions);
                setVisibility(View.VISIBLE);
            }
        }
    }
}
