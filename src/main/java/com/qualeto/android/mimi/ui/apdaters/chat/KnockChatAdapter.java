/*
 * Shows knock chat sessions as list rows built from two caches, both looked up by session id on
 * every bind: the last message comes from the message cache and the chat itself from the chat-base
 * cache. For a NearbySingleChat, the row shows the other party's avatar and description, an
 * emoticon-aware preview of the last message with a sending or failed icon, and an unread badge.
 * The adapter owns its own session list and copies in whatever setSessions receives. Each row is
 * tagged with its session under chat_preview_tag for click handling by other code.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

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
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class KnockChatAdapter extends BaseAdapter {
    private AppModels models = AppModels.getInstance();
    private int iconSize;
    private Context context;
    private LayoutInflater inflater;
    private List<ChatSession> sessions;
    /**
     * Static, so all instances share one options object, and each constructor rebuilds it with the
     * list avatar size.
     */
    private static DisplayImageOptions avatarOptions;

    public KnockChatAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
        // Owned by the adapter. setSessions copies into it, so later changes to the caller's list
        // are not seen until setSessions is called again.
        this.sessions = new ArrayList<ChatSession>();
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.send_status_icon_size);

    }

    public void setSessions(List<ChatSession> sessions) {
        // Passing the adapter's own list skips the copy. A null list makes addAll throw
        // NullPointerException.
        if (this.sessions != sessions) {
            this.sessions.clear();
            this.sessions.addAll(sessions);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return sessions.size();
    }

    public ChatSession getSession(int position) {
        return sessions.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getSession(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = getHolderView(position, convertView, parent);
        // Set after binding so the row's keyed tag matches the session it now shows.
        convertView.setTag(R.id.chat_preview_tag, getSession(position));
        return convertView;
    }

    private View getHolderView(int position, View convertView, ViewGroup parent) {
        ChatSession session = getSession(position);
        KnockChatHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.knock_chat_list_item, parent, false);
            holder = new KnockChatHolder(convertView);
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (KnockChatHolder) convertView.getTag(R.id.holder_tag);
        }
        holder.bind(session);
        return convertView;
    }

    private class KnockChatHolder {
        private ImageView avatar;
        private TextView title;
        private TextView lastMessage;
        private TextView unreadCount;

        public KnockChatHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.avatar);
            title = (TextView) v.findViewById(R.id.title);
            lastMessage = (TextView) v.findViewById(R.id.last_message);

            unreadCount = (TextView) v.findViewById(R.id.unread_count);
        }

        protected void bind(ChatSession session) {
            // A null result means there is no cached message. The row then shows no status icon,
            // and the preview is built from null.
            ChatMessage message = models.getMessageCache().getLastMessage(session.getSessionId());
            Drawable d = null;
            if (message != null) {
                // 1: sending, 2: send failed
                switch (message.getStatus()) {
                    case ChatMessage.STATUS_SENDING:
                        d = lastMessage.getContext().getResources().getDrawable(R.drawable.ic_chat_list_sending);
                        break;
                    case ChatMessage.STATUS_FAILED:
                        d = lastMessage.getContext().getResources().getDrawable(R.drawable.ic_chat_list_send_failed);
                        break;
                    default:
                        break;
                }
                if (d != null) {
                    // setCompoundDrawables uses the drawable's bounds as given, so the icon is
                    // sized to iconSize in both directions. A null drawable clears the icon of a
                    // recycled row.
                    d.setBounds(0, 0, iconSize, iconSize);
                }
            } else {
                message = null;
                d = null;
            }
            lastMessage.setCompoundDrawables(d, null, null, null);


            ChatBase chat = models.getChatBaseCache().getBase(session.getSessionId());
            // Preview, title, avatar and badge are filled only for a NearbySingleChat.
            if (chat instanceof NearbySingleChat) {
                NearbySingleChat nearbySingleChat = (NearbySingleChat) chat;
                long unreadCount = session.getUnreadCount();
                String preview = AppUtils.getChatPreviewText(context, message);
                // An empty preview sets empty text so a recycled row does not keep another
                // session's message.
                if (org.apache.commons.lang.StringUtils.isNotEmpty(preview)) {
                    EmoticonHelper.setEmoticonText(lastMessage, preview);
                } else {
                    lastMessage.setText("");
                }
                title.setText(nearbySingleChat.getNearbyConverser().getDescription());

                ImageLoader.getInstance().displayImage(nearbySingleChat.getConverserAvatar(), avatar, avatarOptions);
                // A zero count hides the badge; any other count is formatted by formatCount and
                // shown.
                if (unreadCount == 0) {
                    AppUtils.setVisibilityIfChanged(this.unreadCount, View.GONE);
                } else {
                    this.unreadCount.setText(AppUtils.formatCount(unreadCount));
                    AppUtils.setVisibilityIfChanged(this.unreadCount, View.VISIBLE);
                }
            }
        }
    }
}
