/*
 * Shows chat sessions as list rows. Each row shows the last message with a send-status icon, the
 * converser's description, an avatar and an unread badge. getView hands off to getKnockChatView,
 * which inflates or recycles a row together with the holder stored under holder_tag, and then
 * calls holder.display to fill it. The last message is looked up by chat id in the
 * ChatMessageCenter singleton rather than taken from the session. The avatar display options are a
 * static field that each constructor call reassigns.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.activity.ChatMessageCenter;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Nearby聊天列表适配器
 * 
 */
public class KnockChatListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    /**
     * Static, so every adapter instance shares it; the adapter built most recently decides the
     * avatar options for all of them.
     */
    private static DisplayImageOptions displayImageOptions;
    private List<ChatSession> chatSessions;
    /**
     * Pixel edge of the sending/failed icon, read once from resources; display uses it as the
     * drawable's bounds.
     */
    private int sendStatusIconSize;

    public KnockChatListAdapter(Context context, List<ChatSession> chatPreviews)
    {
        this.inflater = LayoutInflater.from(context);
        displayImageOptions = Utils.getAvatarDisplayImageOptions(context.getResources()
                .getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
        // The caller's list is kept by reference, so setChatPreviews later clears and refills that
        // same list object.
        this.chatSessions = chatPreviews;
        sendStatusIconSize = context.getResources().getDimensionPixelSize(R.dimen.send_status_icon_size);
    }

    public void setChatPreviews(List<ChatSession> chatPreviews)
    {
        // When the same list object is passed back, copying is skipped; clear() would empty the
        // source before addAll, leaving the adapter with zero rows.
        if (this.chatSessions != chatPreviews)
        {
            this.chatSessions.clear();
            this.chatSessions.addAll(chatPreviews);
        }
        // Called even when the list is unchanged, so edits the caller made in place still reach
        // the view.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return chatSessions.size();
    }

    @Override
    public ChatSession getItem(int position)
    {
        return chatSessions.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so it does not follow a session when the list order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View ret = getKnockChatView(position, convertView, parent);
        // Set on every call because recycled rows move between sessions; the row always carries
        // the session it currently shows.
        ret.setTag(R.id.chat_preview_tag, getItem(position));
        return ret;
    }

    private View getKnockChatView(int position, View convertView, ViewGroup parent)
    {
        KnockChatViewHolder holder = null;
        ChatSession chatSession = getItem(position);
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.knock_chat_list_item, parent, false);
            holder = new KnockChatViewHolder(convertView);
            // Uses a keyed tag so that chat_preview_tag stays free for the session set in getView.
            convertView.setTag(R.id.holder_tag, holder);
        }
        else
        {
            holder = (KnockChatViewHolder) convertView.getTag(R.id.holder_tag);
        }
        holder.display(chatSession);
        return convertView;
    }

    private class KnockChatViewHolder
    {
        private ImageView avatarView;
        private TextView titleView;
        private TextView lastMessageView;
        private TextView unreadCountView;

        public KnockChatViewHolder(View convertView)
        {
            avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            titleView = (TextView) convertView.findViewById(R.id.title);
            lastMessageView = (TextView) convertView.findViewById(R.id.last_message);
            unreadCountView = (TextView) convertView.findViewById(R.id.unread_count);
        }

        protected void display(ChatSession chatSession)
        {
            MobileChat chat = chatSession.getChat();

            ChatMessage lastMessage = null;
            ChatMessage lastChatMessage = ChatMessageCenter.getInstance().getLastChatMessageByChatId(
                    chat.getChatId());
            Drawable statusDrawable = null;
            if (lastChatMessage != null)
            {
                lastMessage = lastChatMessage;
                // Only the sending and failed statuses get an icon; any other status leaves
                // statusDrawable null.
                switch (lastChatMessage.getStatus())
                {
                // sending
                case ChatMessage.STATUS_SENDING:
                    statusDrawable = lastMessageView.getContext().getResources()
                            .getDrawable(R.drawable.ic_chat_list_sending);
                    break;
                // send failed
                case ChatMessage.STATUS_FAILED:
                    statusDrawable = lastMessageView.getContext().getResources()
                            .getDrawable(R.drawable.ic_chat_list_send_failed);
                    break;
                }
                if (statusDrawable != null)
                {
                    // setCompoundDrawables draws with the drawable's own bounds, so they are set
                    // here to a square of sendStatusIconSize pixels.
                    statusDrawable.setBounds(0, 0, sendStatusIconSize, sendStatusIconSize);
                }
            }
            // Runs even when no icon applies; passing null clears an icon left behind by a
            // recycled row.
            lastMessageView.setCompoundDrawables(statusDrawable, null, null, null);

            // Message text, title, avatar and unread badge are filled only for MobileNearbyChat
            // sessions.
            if (chat instanceof MobileNearbyChat)
            {
                MobileNearbyChat nearbyChat = (MobileNearbyChat) chat;

                long count = chatSession.getUnreadCount();
                String lastMessageContent = Utils.convertLastMessage(lastMessage);
                // Empty content still sets "" explicitly, so a recycled row does not keep another
                // chat's text.
                if (StringUtils.isNotEmpty(lastMessageContent))
                {
                    EmoticonHelper.setEmoticonText(lastMessageView, lastMessageContent);
                }
                else
                {
                    lastMessageView.setText("");
                }
                // The title comes from getNearbyConverser(), while the avatar URL comes from
                // getConverser().
                titleView.setText(nearbyChat.getNearbyConverser().getDescription());
                ImageLoader.getInstance().displayImage(nearbyChat.getConverser().getAvatar(), avatarView,
                        displayImageOptions);

                // A count of zero hides the badge; a count such as 7 shows
                // Utils.getFormattedNum(7) and makes the badge visible again.
                if (count == 0)
                {
                    Utils.setVisibility(unreadCountView, View.GONE);
                }
                else
                {
                    unreadCountView.setText(Utils.getFormattedNum(count));
                    Utils.setVisibility(unreadCountView, View.VISIBLE);
                }
            }
        }
    }
}
