/*
 * Shows group-join application sessions as list rows: the other party's avatar, a title built from
 * the group name, a preview of the last cached message with a sending or failed icon, an unread
 * badge and an application status icon. Each bind looks up the last message in the message cache
 * and the chat in the chat-base cache by session id, so a row reflects those caches at the moment
 * it is drawn. When a click listener is set, the row and the status icon share it. The row carries
 * its session under the chat_preview_tag key, and the icon carries it as its plain tag.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatSession;
import com.qualeto.android.mimi.models.entities.chat.GroupApplicationChat;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupApplicationAdapter extends BaseAdapter {
    private static final Logger log = LoggerFactory.getLogger(GroupApplicationAdapter.class);
    private AppModels models = AppModels.getInstance();
    private int iconSize;
    private Context context;
    private LayoutInflater inflater;
    private List<ChatSession> sessions;
    private OnClickListener clickListener;
    /**
     * Static, so all instances share one options object, and each constructor rebuilds it with the
     * list avatar size.
     */
    private static DisplayImageOptions avatarOptions;

    public GroupApplicationAdapter(Context context, List<ChatSession> sessions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
        // The caller's list is kept, and setSessions and clear change it in place, so the caller
        // sees those changes.
        this.sessions = sessions;
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.send_status_icon_size);
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSessions(List<ChatSession> sessions) {
        // Passing the same list only triggers a refresh. Any other list has its contents copied
        // in, and a null list makes addAll throw NullPointerException.
        if (this.sessions != sessions) {
            this.sessions.clear();
            this.sessions.addAll(sessions);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        sessions.clear();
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
        // Tagging after the bind lets click handlers read the session from the row with
        // getTag(R.id.chat_preview_tag).
        convertView.setTag(R.id.chat_preview_tag, getSession(position));
        return convertView;
    }

    private View getHolderView(int position, View convertView, ViewGroup parent) {
        ChatSession session = getSession(position);
        ApplicationHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_application_chat_list_item, parent, false);
            holder = new ApplicationHolder(convertView);
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (ApplicationHolder) convertView.getTag(R.id.holder_tag);
        }
        holder.bind(session);
        // Rows are wired for clicks only once setClickListener has been called; the listener takes
        // effect on rows bound from then on.
        if (clickListener != null) {
            holder.statusIcon.setTag(session);
            holder.statusIcon.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
        }
        return convertView;
    }

    private class ApplicationHolder {
        private ImageView avatar;
        private TextView title;
        private TextView lastMessage;
        private TextView unreadCount;
        private ImageView statusIcon;

        public ApplicationHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.avatar);
            title = (TextView) v.findViewById(R.id.title);
            lastMessage = (TextView) v.findViewById(R.id.last_message);

            unreadCount = (TextView) v.findViewById(R.id.unread_count);
            statusIcon = (ImageView) v.findViewById(R.id.application_status);
        }

        protected void bind(ChatSession session) {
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
                    // setCompoundDrawables draws with the drawable's own bounds, so they are set
                    // here to an iconSize square. A null drawable clears an icon left by a
                    // recycled row.
                    d.setBounds(0, 0, iconSize, iconSize);
                }
            } else {
                message = null;
                d = null;
            }
            lastMessage.setCompoundDrawables(d, null, null, null);


            ChatBase chat = models.getChatBaseCache().getBase(session.getSessionId());
            if (chat instanceof GroupApplicationChat) {
                GroupApplicationChat groupApplicationChat = (GroupApplicationChat) chat;
                long unreadCount = session.getUnreadCount();
                // message may be null here. An empty preview sets empty text rather than leaving a
                // recycled row's old text in place.
                String preview = AppUtils.getChatPreviewText(context, message);
                if (org.apache.commons.lang.StringUtils.isNotEmpty(preview)) {
                    EmoticonHelper.setEmoticonText(lastMessage, preview);
                } else {
                    lastMessage.setText("");
                }

                title.setText(context.getResources().getString(R.string.group_application_item_title, groupApplicationChat.getGroupName()));

                ImageLoader.getInstance().displayImage(groupApplicationChat.getConverser().getAvatar(), avatar, avatarOptions);
                // A zero count hides the badge; any other count is shown through formatCount.
                if (unreadCount == 0) {
                    AppUtils.setVisibilityIfChanged(this.unreadCount, View.GONE);
                } else {
                    this.unreadCount.setText(AppUtils.formatCount(unreadCount));
                    AppUtils.setVisibilityIfChanged(this.unreadCount, View.VISIBLE);
                }

                // getStatusIconRes returns 0 for an unknown status, and setBackgroundResource(0)
                // removes the background.
                statusIcon.setBackgroundResource(getStatusIconRes(groupApplicationChat));
            }
        }

        /**
         * Maps the status to an icon. PROCESSING shows the approve icon to the group owner and the
         * processing icon to others. APPROVED and REJECTED have their own icons. Any other status
         * is logged and yields 0.
         */
        private int getStatusIconRes(GroupApplicationChat chat) {
            int resId = 0;
            AppConfigModule.GroupChatApplicationStatus status = chat.getApplicationStatus();
            switch (status) {
                case PROCESSING:
                    if (chat.isGroupOwner()) {
                        resId = R.drawable.ic_group_application_approve;
                    } else {
                        resId = R.drawable.ic_group_application_processing;
                    }
                    break;
                case APPROVED:
                    resId = R.drawable.ic_group_application_approved;
                    break;
                case REJECTED:
                    resId = R.drawable.ic_group_application_rejected;
                    break;
                default:
                    log.error("Undefined status type: " + status);
                    break;
            }
            return resId;
        }
    }
}
