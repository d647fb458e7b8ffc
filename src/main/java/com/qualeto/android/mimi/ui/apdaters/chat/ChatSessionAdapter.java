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
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.widgets.chat.CountDownProgressBar;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of the chat list: single and group chats, and the aggregate rows of knocks, system
 * notifications and group applications. The row, its avatar and its countdown bar carry the
 * session under chat_preview_tag; the row calls clickOnChat and the avatar clickOnChatInfo of the
 * hosting activity. A chat that destroys itself shows its time left in the countdown bar.
 */
public class ChatSessionAdapter extends BaseAdapter {
    private AppModels models = AppModels.getInstance();
    private Context context;
    private LayoutInflater inflater;
    private CountDownProgressBar.CountdownCallback countdownCallback;
    private List<ChatSession> sessions;
    private DisplayImageOptions avatarOptions;
    private int iconSize;
    private int firstVisiblePosition;
    private int headerCount;

    public ChatSessionAdapter(Context context, CountDownProgressBar.CountdownCallback countdownCallback,
                              List<ChatSession> sessions) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.countdownCallback = countdownCallback;
        this.sessions = new ArrayList<ChatSession>();
        avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.send_status_icon_size);
        setSessions(sessions);
    }

    /**
     * The sessions are copied into the adapter's own list; null empties it.
     */
    public void setSessions(List<ChatSession> sessions) {
        if (this.sessions != sessions) {
            this.sessions.clear();
            if (sessions != null) {
                this.sessions.addAll(sessions);
            }
        }
        notifyDataSetChanged();
    }

    public List<ChatSession> getSessions() {
        return sessions;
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

    /**
     * Remembers the first visible list position, so findNextUnreadPosition searches from there.
     */
    public void setUnreadRange(int firstVisibleItem, int headerCount) {
        this.firstVisiblePosition = firstVisibleItem - headerCount;
        this.headerCount = headerCount;
    }

    /**
     * The list position of the next session with unread messages after the first visible one,
     * wrapping round to the top; the top of the list when none is unread.
     */
    public int findNextUnreadPosition() {
        int count = sessions.size();
        for (int i = 1; i <= count; i++) {
            int position = (Math.max(firstVisiblePosition, 0) + i) % count;
            if (sessions.get(position).getUnreadCount() > 0) {
                return position + headerCount;
            }
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SessionHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_list_item_base, parent, false);
            holder = new SessionHolder(convertView);
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (SessionHolder) convertView.getTag(R.id.holder_tag);
        }
        ChatSession session = getSession(position);
        convertView.setTag(R.id.chat_preview_tag, session);
        holder.bind(session);
        return convertView;
    }

    private class SessionHolder {
        private ImageView avatar;
        private TextView title;
        private TextView lastMessage;
        private TextView time;
        private TextView unreadCount;
        private CountDownProgressBar countDown;

        SessionHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.avatar);
            title = (TextView) v.findViewById(R.id.title);
            lastMessage = (TextView) v.findViewById(R.id.last_message);
            time = (TextView) v.findViewById(R.id.time);
            unreadCount = (TextView) v.findViewById(R.id.unread_count);
            countDown = (CountDownProgressBar) v.findViewById(R.id.progress);
        }

        void bind(ChatSession session) {
            avatar.setTag(R.id.chat_preview_tag, session);
            avatar.setTag(null);
            countDown.setTag(R.id.chat_preview_tag, session);
            countDown.stop();
            countDown.setCountdownCallback(null);
            AppUtils.setVisibilityIfChanged(countDown, View.GONE);

            ChatMessage message = models.getMessageCache().getLastMessage(session.getSessionId());
            bindPreview(message);
            time.setText(session.getLastUpdateTime() > 0
                    ? AppUtils.formatChatTime(new Date(session.getLastUpdateTime())) : "");

            long unread = session.getUnreadCount();
            if (unread == 0) {
                AppUtils.setVisibilityIfChanged(unreadCount, View.GONE);
            } else {
                unreadCount.setText(AppUtils.formatCount(unread));
                AppUtils.setVisibilityIfChanged(unreadCount, View.VISIBLE);
            }

            switch (session.getType()) {
                case ChatSession.ChatSessionType.KNOCK_AGGREGATE:
                    title.setText(R.string.label_chat_knock);
                    avatar.setImageResource(R.drawable.ic_default_avatar);
                    break;
                case ChatSession.ChatSessionType.SYS_NOTIFICATION:
                    title.setText(R.string.sys_notification);
                    avatar.setImageResource(R.drawable.ic_default_avatar);
                    break;
                case ChatSession.ChatSessionType.GROUP_APPLICATION_AGGREGATE:
                    title.setText(R.string.group_application_aggregate_title);
                    avatar.setImageResource(R.drawable.ic_default_avatar);
                    break;
                default:
                    bindChat(models.getChatBaseCache().getBase(session.getSessionId()));
                    break;
            }
        }

        private void bindPreview(ChatMessage message) {
            Drawable d = null;
            if (message != null && message.getStatus() == ChatMessage.STATUS_SENDING) {
                d = context.getResources().getDrawable(R.drawable.ic_chat_list_sending);
            } else if (message != null && message.getStatus() == ChatMessage.STATUS_FAILED) {
                d = context.getResources().getDrawable(R.drawable.ic_chat_list_send_failed);
            }
            if (d != null) {
                d.setBounds(0, 0, iconSize, iconSize);
            }
            lastMessage.setCompoundDrawables(d, null, null, null);
            String preview = message == null ? null : AppUtils.getChatPreviewText(context, message);
            if (StringUtils.isNotEmpty(preview)) {
                EmoticonHelper.setEmoticonText(lastMessage, preview);
            } else {
                lastMessage.setText("");
            }
        }

        private void bindChat(ChatBase chat) {
            if (chat instanceof GroupChat) {
                GroupChat groupChat = (GroupChat) chat;
                title.setText(groupChat.getName());
                ImageLoader.getInstance().displayImage(groupChat.getIcon(), avatar, avatarOptions);
            } else if (chat instanceof SingleChatBase) {
                SingleChatBase singleChat = (SingleChatBase) chat;
                if (StringUtils.isNotBlank(singleChat.getRemark())) {
                    title.setText(singleChat.getRemark());
                } else if (chat instanceof SecretSingleChat) {
                    title.setText(((SecretSingleChat) chat).getSecretContent());
                } else {
                    title.setText(R.string.chat_detail_start);
                }
                if (chat instanceof SecretSingleChat) {
                    // The info click opens the secret the chat started from.
                    avatar.setTag(((SecretSingleChat) chat).getSecretId());
                }
                ImageLoader.getInstance().displayImage(singleChat.getConverserAvatar(), avatar, avatarOptions);
                bindCountDown(singleChat);
            } else {
                title.setText("");
                avatar.setImageResource(R.drawable.ic_default_avatar);
            }
        }

        /**
         * Same reckoning as the chat screen: the stored time left, less what passed since it was
         * computed.
         */
        private void bindCountDown(SingleChatBase chat) {
            Long remainTimeInMs = chat.getRemainTimeInMs();
            if (chat.getTotalTimeInMs() == 0 || remainTimeInMs == null) {
                return;
            }
            long elapsed = chat.getLastCalRemainTimeInMs() > 0
                    ? System.currentTimeMillis() - chat.getLastCalRemainTimeInMs() : 0;
            if (remainTimeInMs > elapsed) {
                AppUtils.setVisibilityIfChanged(countDown, View.VISIBLE);
                countDown.setCountdownCallback(countdownCallback);
                countDown.start(chat.getTotalTimeInMs(), remainTimeInMs - elapsed);
            }
        }
    }
}
