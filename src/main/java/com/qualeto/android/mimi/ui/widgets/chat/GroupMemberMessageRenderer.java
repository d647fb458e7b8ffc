/*
 * Builds the system row shown when group membership changes: a kick, a removal of inactive
 * members, a forced join, or a plain join or quit. render reuses a row whose tag holds an
 * ItemViewHolder and hides every optional view. It then shows only the views the member status
 * needs and loads the member avatar into the title icon. Kick reasons become text by lookup in the
 * chat report types, which are fetched once and kept.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupMember;
import com.qualeto.android.mimi.util.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class GroupMemberMessageRenderer implements ChatMessageRenderer {

    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions avatarOptions;
    /**
     * Lazily filled by findReportDescription on the first non-null reason and reused afterwards.
     */
    private List<Violation.ReportItem> reportTypes;

    public GroupMemberMessageRenderer(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        int avatarSize = resources.getDimensionPixelSize(R.dimen.chat_system_message_item_avatar_size);
        this.avatarOptions = AppUtils.buildAvatarOptions(avatarSize);
    }

    @Override
    public View render(ChatMessage chatMessage, View view, ViewGroup parent) {
        ItemViewHolder holder;
        // A missing view, or one tagged by another renderer, is inflated afresh so the cast below
        // cannot fail.
        if (view == null || !(view.getTag() instanceof ItemViewHolder)) {
            view = inflater.inflate(R.layout.chat_item_group_member, parent, false);
            holder = new ItemViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        // All four optional views start hidden so a recycled row never keeps what the previous
        // message made visible.
        AppUtils.setVisibilityIfChanged(holder.titleText, View.GONE);
        AppUtils.setVisibilityIfChanged(holder.titleIcon, View.GONE);
        AppUtils.setVisibilityIfChanged(holder.contentText, View.GONE);
        AppUtils.setVisibilityIfChanged(holder.contentIcon, View.GONE);

        // A message that is not a group member event keeps everything hidden and shows at most the
        // time.
        if (chatMessage.isGroupMember()) {
            ChatMsgGroupMember msg = (ChatMsgGroupMember) chatMessage.getChatMsgItem();
            GroupMemberStatus status = msg.getStatus();
            ImageView imageView;
            if (status == GroupMemberStatus.KICKED) {
                imageView = holder.titleIcon;
                String desc = findReportDescription(msg.getKickedReason());
                // A null description means the reason is absent or unknown, so only the owner-kick
                // text shows; a known reason adds the reports title line.
                if (desc == null) {
                    holder.contentText.setText("被群主踢出群聊");
                } else {
                    holder.titleText.setText("经多人举报，");
                    holder.contentText.setText("因发送" + desc + "信息已被踢出群聊");
                    AppUtils.setVisibilityIfChanged(holder.titleText, View.VISIBLE);
                }
                AppUtils.setVisibilityIfChanged(holder.contentText, View.VISIBLE);
            } else if (status == GroupMemberStatus.REMOVED) {
                imageView = holder.titleIcon;
                holder.titleText.setText("不活跃成员");
                // The count is boxed and may be null, so it is checked before unboxing: a count of
                // 3 gives the plural text with 3, while null, 0 or 1 give the single-member text.
                if (msg.getRemovedMemberCount() != null && msg.getRemovedMemberCount() > 1) {
                    holder.contentText.setText(String.format("等%d人已被群主移出此群", msg.getRemovedMemberCount()));
                } else {
                    holder.contentText.setText("已被群主移出此群");
                }

                AppUtils.setVisibilityIfChanged(holder.titleText, View.VISIBLE);
                AppUtils.setVisibilityIfChanged(holder.contentText, View.VISIBLE);
            } else if (status == GroupMemberStatus.FORCE_JOINED) {
                imageView = holder.titleIcon;
                holder.contentText.setText("加入群聊， 并挤走了很久未打开群的成员");

                AppUtils.setVisibilityIfChanged(holder.contentText, View.VISIBLE);
            } else {
                imageView = holder.titleIcon;
                if (status == GroupMemberStatus.JOINED) {
                    holder.titleText.setText("新成员加入");
                } else if (status == GroupMemberStatus.QUITED) {
                    holder.titleText.setText("有成员退出");
                }
                AppUtils.setVisibilityIfChanged(holder.titleText, View.VISIBLE);
            }

            AppUtils.setVisibilityIfChanged(imageView, View.VISIBLE);
            ImageLoader.getInstance().displayImage(msg.getMemberAvatar(), imageView, avatarOptions);
        }

        // The time label is set or hidden on every call so a recycled row does not keep a stale
        // timestamp.
        if (chatMessage.isNeedShowTimePoint()) {
            holder.timeText.setText(chatMessage.getDisplayTime());
            AppUtils.setVisibilityIfChanged(holder.timeText, View.VISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(holder.timeText, View.GONE);
        }

        return view;
    }

    /**
     * Returns the description of the report type whose type equals reason, or null when reason is
     * null or matches none.
     */
    private String findReportDescription(String reason) {
        if (reason != null) {
            if (reportTypes == null) {
                reportTypes = Violation.getReportTypeAboutChat(true);
            }
            for (Violation.ReportItem item : reportTypes) {
                if (item.getType().equals(reason)) {
                    return item.getDesc();
                }
            }
        }
        return null;
    }

    private static class ItemViewHolder {
        private TextView timeText;
        private TextView titleText;
        private ImageView titleIcon;
        private TextView contentText;
        private ImageView contentIcon;

        ItemViewHolder(View view) {
            timeText = (TextView) view.findViewById(R.id.time);
            titleText = (TextView) view.findViewById(R.id.text1);
            titleIcon = (ImageView) view.findViewById(R.id.image1);
            contentText = (TextView) view.findViewById(R.id.text2);
            contentIcon = (ImageView) view.findViewById(R.id.image2);
        }
    }
}
