/*
 * Lists reported chat messages, each row showing the reported message rendered for its type, the
 * report reason, the report time and the reporter's avatar. Row view types are ChatViewFactory
 * MessageType ordinals, so ListView only hands back a recycled row that was built for a message of
 * the same kind. The renderer fills the content area inside the row's container. The report is
 * tagged onto the content view so one shared listener can open TransientImageActivity for unread
 * transient images.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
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
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMessageReport;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgTransientImg;
import com.qualeto.android.mimi.ui.ChatViewFactory;
import com.qualeto.android.mimi.ui.activities.TransientImageActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatItemBase;
import com.qualeto.android.mimi.ui.widgets.chat.ChatMessageRenderer;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ChatReportAdapter extends BaseAdapter {
    protected List<ChatMessageReport> reports;
    private ChatViewFactory chatViewFactory;
    protected LayoutInflater inflater;
    protected Context context;
    private DisplayImageOptions avatarOptions;
    /**
     * Shared by all rows. It recovers the report from the keyed tag set in getView and opens the
     * image viewer only when the message is a transient image, still in normal status and not yet
     * read. context is cast to Activity here, so the adapter must be built with an Activity for
     * this path to work.
     */
    private OnClickListener reportClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ChatMessageReport report = (ChatMessageReport) v.getTag(R.id.chat_message_report_tag);
            ChatMessage message = report.getMessage();
            if (message.isTransientImage()) {
                if (report != null && message.isTransientImage()) {
                    ChatMsgTransientImg chatMsg = (ChatMsgTransientImg) message.getChatMsgItem();
                    if (message.getStatus() == ChatMessage.STATUS_NORMAL && !chatMsg.isRead()) {
                        TransientImageActivity.start((Activity) context, report.getBanId(), chatMsg.getUrl(),
                                chatMsg.getThumbUrl(), report.getId(), true);
                    }
                }
            }
        }
    };

    public ChatReportAdapter(Context context, DisplayMetrics metrics) {
        this.context = context;
        this.reports = new ArrayList<ChatMessageReport>();
        this.chatViewFactory = new ChatViewFactory(metrics);
        inflater = LayoutInflater.from(context);
        avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.report_user_avatar_size));
    }

    public void setReports(List<ChatMessageReport> reports) {
        // A null list is ignored, leaving the current reports shown and sending no change
        // notification.
        if(reports != null) {
            this.reports = reports;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        ChatMessageReport report = getReport(position);
        // The ordinal always falls in 0 to values().length minus one, matching getViewTypeCount,
        // which ListView requires of every type it receives.
        return chatViewFactory.toMessageType(report.getMessage().getType()).ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ChatViewFactory.MessageType.values().length;
    }


    @Override
    public int getCount() {
        return reports.size();
    }

    public ChatMessageReport getReport(int position) {
        return reports.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getReport(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatMessageReport report = getReport(position);

        // The factory picks the renderer from the message. Only a ChatItemBase can build a content
        // view, so no row is produced for any other renderer.
        ChatMessageRenderer renderer = chatViewFactory.getMessageView(context, report.getMessage());
        if (!(renderer instanceof ChatItemBase)) {
            return null;
        }
        ChatItemBase v = (ChatItemBase) renderer;
        ReportHolder holder;
        if (convertView == null) {
            // A fresh row gets its content view built once and attached to the container. A
            // recycled row has the same view type and already holds one, so nothing is added
            // again.
            convertView = inflater.inflate(R.layout.group_banned_item, parent, false);
            holder = new ReportHolder(convertView);
            convertView.setTag(R.id.holder_tag, holder);
            holder.contentView = v.createContentView(report.getMessage(), holder.contentView, holder.contentContainer);
            holder.contentContainer.addView(holder.contentView);
        } else {
            holder = (ReportHolder) convertView.getTag(R.id.holder_tag);
        }
        holder.contentView.setOnClickListener(reportClickListener);
        // Rebinding hands the current content view and container to createContentView so they are
        // filled with this report's message. The report is then tagged on the returned view for
        // the click listener.
        holder.contentView = v.createContentView(report.getMessage(), holder.contentView, holder.contentContainer);
        holder.contentView.setTag(R.id.chat_message_report_tag, report);
        // The reason is inserted into the report_reason format string rather than shown raw.
        holder.reasonView.setText(holder.reasonView.getContext().getString(R.string.report_reason, report.getReason()));
        holder.timeView.setText(report.getDisplayTime());

        ImageLoader.getInstance().displayImage(report.getReportUserAvatar(), holder.avatarView, avatarOptions);

        return convertView;
    }

    protected static class ReportHolder {
        private ViewGroup contentContainer;
        private View contentView;
        private TextView reasonView;
        private ImageView avatarView;
        private TextView timeView;

        ReportHolder(View view) {
            contentContainer = (ViewGroup) view.findViewById(R.id.content_container);
            reasonView = (TextView) view.findViewById(R.id.report_reason);
            avatarView = (ImageView) view.findViewById(R.id.report_user_avatar);
            timeView = (TextView) view.findViewById(R.id.report_time);
        }
    }
}
