/*
 * Builds one header view once and, on each bind, fills it for the chat's source type. Only a
 * GroupApplicationChat changes it: a freshly inflated system-message view replaces the detail
 * container's children, and the text is set from the owner or member string with the group name.
 * For any other ChatBase the header comes back holding whatever an earlier call left in it.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;

/**
 * 根据会话来源显示相应的文字描述
 */
public class ChatFromHeader
{

    private TextView messageText;
    private LayoutInflater inflater;
    private Context context;
    private FrameLayout detailContainer;
    private ViewGroup headerView;

    public ChatFromHeader(Context context)
    {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // The header is inflated with no parent, so its root gets no parent layout params. This
        // same instance is returned by every bind call.
        headerView = (ViewGroup) inflater.inflate(R.layout.chat_item_from_header, null);
        detailContainer = (FrameLayout) headerView.findViewById(R.id.from_message_detail);
        messageText = (TextView) headerView.findViewById(R.id.from_message_text);
    }

    public View bind(ChatBase chatBase)
    {
        View contentView = null;
        if (chatBase instanceof GroupApplicationChat)
        {
            contentView = createSysMessageView();
            GroupApplicationChat groupApplicationChat = (GroupApplicationChat) chatBase;
            messageText.setText(context.getResources().getString(groupApplicationChat.isGroupOwner() ? R.string.group_application_sys_message_owner
                    : R.string.group_application_sys_message_user, 
                    groupApplicationChat.getGroupName()));
        }
        
        if (contentView != null)
        {
            detailContainer.removeAllViews();
            detailContainer.addView(contentView);
        }
        return headerView;
    }
    
    private View createSysMessageView()
    {
        // headerView is passed as the root only so that the inflated view gets layout params. It
        // is not attached here, because bind adds it to detailContainer.
        return inflater.inflate(R.layout.chat_item_from_sys_message, headerView, false);
    }

}
