/*
 * Feeds a list of banned group-chat members into an AdapterView, one recycled row per
 * ChatBannedMember showing the banned user's avatar, a preview of the last reported message, the
 * ban time and a red dot for new entries. The whole list is replaced through setMembers, which
 * refreshes the view. Each row carries its member as the plain view tag, so the shared click
 * listener can tell which member was tapped, while the view holder sits under a separate keyed
 * tag.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.content.Context;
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
import com.qualeto.android.mimi.models.entities.chat.ChatBannedMember;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BannedMemberAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private OnClickListener clickListener;
    /**
     * Starts as an empty list so getCount works before setMembers is called; setMembers then swaps
     * in the caller's list by reference.
     */
    private List<ChatBannedMember> members;
    private DisplayImageOptions avatarOptions;

    public BannedMemberAdapter(Context context, OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);

        this.members = new ArrayList<ChatBannedMember>();
        avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
    }

    public void setMembers(List<ChatBannedMember> members) {
        this.members = members;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size();
    }

    public ChatBannedMember getMember(int position) {
        return members.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BannedMemberHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_chat_banned_member_item, parent, false);
            holder = new BannedMemberHolder(convertView);
            // The holder is stored under a keyed tag because the plain tag is overwritten with the
            // member each time the row is bound.
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (BannedMemberHolder) convertView.getTag(R.id.holder_tag);
        }

        ChatBannedMember member = getMember(position);
        ImageLoader.getInstance().displayImage(member.getBannedUser().getAvatar(), holder.avatar, avatarOptions);
        holder.contentView.setText(AppUtils.getChatPreviewText(holder.contentView.getContext(), member.getLastReportMessage()));
        // getBanTime is passed to Date(long), so it is read as milliseconds since the epoch and
        // shown with minute precision in year-month-day hour:minute order.
        holder.timeView.setText(AppUtils.formatDate("yyyy-MM-dd HH:mm", new Date(member.getBanTime())));

        // Setting GONE as well as VISIBLE stops a recycled row from keeping the dot of the member
        // it showed before.
        AppUtils.setVisibilityIfChanged(holder.redDot, member.isNew() ? View.VISIBLE : View.GONE);

        // The listener finds the tapped member through the plain tag set on the next line, which
        // is reset on every bind.
        convertView.setOnClickListener(clickListener);
        convertView.setTag(member);

        return convertView;
    }

    private static class BannedMemberHolder {
        private ImageView avatar;
        private TextView contentView;
        private TextView timeView;
        private ImageView redDot;

        public BannedMemberHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.avatar);
            contentView = (TextView) v.findViewById(R.id.banned_content);
            timeView = (TextView) v.findViewById(R.id.banned_time);
            redDot = (ImageView) v.findViewById(R.id.red_dot);
        }
    }
}
