/*
 * Wraps one row of a group chat list. The constructor inflates the row layout and looks up its
 * child views once, and setData fills them from a MobileGroupChat each time the row is bound.
 * Callers take the row from getConvertView and can reuse the holder for another chat. Whether the
 * owner line shows is set by the two-argument constructor or by setShowOwner, and it only takes
 * effect on the next setData.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;

public class GroupChatViewHolder {
    private ImageView image, reddot;
    private TextView name;
    private TextView description;
    private TextView member;
    private TextView owner;
    private View line;
    private View bottomLine;
    private View convertView;
    private Resources res;
    private DisplayImageOptions options;
    private TextView todayMsgCount;
    private boolean showOwner;

    public GroupChatViewHolder(Context context) {
        // convertView is always null at this point in a new holder, so each holder inflates its
        // own row.
        if (convertView == null) {
            convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.group_chat_item, null);
        }
        res = context.getResources();
        // Avatar display options are sized to the list avatar dimension.
        options = Utils.getAvatarDisplayImageOptions(context.getResources().getDimensionPixelSize(
                R.dimen.chat_list_item_avatar_size));

        image = (ImageView) convertView.findViewById(R.id.image);
        reddot = (ImageView) convertView.findViewById(R.id.reddot);
        name = (TextView) convertView.findViewById(R.id.name);
        description = (TextView) convertView.findViewById(R.id.description);
        member = (TextView) convertView.findViewById(R.id.member);
        owner = (TextView) convertView.findViewById(R.id.owner);
        line = convertView.findViewById(R.id.line);
        bottomLine = convertView.findViewById(R.id.bottom_line);
        todayMsgCount = (TextView) convertView.findViewById(R.id.today_msg);
    }

    public GroupChatViewHolder(Context context, boolean showOwner) {
        this(context);
        this.showOwner = showOwner;
    }

    public void setData(MobileGroupChat groupChat) {
        ImageLoader.getInstance().displayImage(groupChat.getIcon(), image, options);
        name.setText(groupChat.getName());
        description.setText(groupChat.getDescription());
        // INVISIBLE rather than GONE keeps the dot's space, so rows line up whether or not the
        // chat is new.
        reddot.setVisibility(groupChat.isNewGroupChat() ? View.VISIBLE : View.INVISIBLE);
        // The count text is set even when the count is zero, but the view is hidden unless the
        // count is positive.
        todayMsgCount.setVisibility(groupChat.getTodayMsgCount() > 0 ? View.VISIBLE : View.GONE);
        todayMsgCount.setText(res.getString(R.string.group_list_item_today_msg_count, groupChat.getTodayMsgCount()));
        // The member line shows the total member count and the count of members from the circle,
        // and only when at least one member comes from the circle. For example, 12 members with 3
        // from the circle fills both numbers, while 0 from the circle hides the line.
        if (groupChat.getMemberFromCircleCount() > 0) {
            member.setText(res.getString(
                    R.string.group_list_item_member
                    , String.valueOf(groupChat.getMemberCount())
                    , String.valueOf(groupChat.getMemberFromCircleCount())));
            member.setVisibility(View.VISIBLE);
        } else member.setVisibility(View.GONE);

        if (!showOwner) {
            owner.setVisibility(View.GONE);
        } else {
            owner.setVisibility(View.VISIBLE);
            owner.setText(groupChat.isOwnerFromCircle() ? R.string.group_chat_info_master_circle :
                    R.string.group_chat_info_master_stranger);
        }

        // Tags the row with the chat under R.id.group_chat_tag and with the holder itself as the
        // plain tag, so listeners on the row can get both.
        convertView.setTag(R.id.group_chat_tag, groupChat);
        convertView.setTag(GroupChatViewHolder.this);
    }

    public void setShowOwner(boolean showOwner) {
        this.showOwner = showOwner;
    }

    public View getConvertView() {
        return convertView;
    }

    /**
     * Hides the normal divider and shows the bottom one. setData never resets either view, so the
     * change stays when the holder is reused.
     */
    public void showBottomLine() {
        line.setVisibility(View.GONE);
        bottomLine.setVisibility(View.VISIBLE);
    }
}
