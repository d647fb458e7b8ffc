/*
 * Lists inactive group members, each row showing the member's avatar, how long ago they last spoke
 * or a never-spoke text, and a remove button. The avatar and the remove button both carry the
 * member's user as their tag and share one click listener, so the caller tells them apart by view
 * and reads the user from the tag. Members can be replaced, cleared or removed one at a time by
 * user id, and getUserIds returns the ids in list order.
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
import com.qualeto.android.mimi.models.entities.AppConfigModule.InactiveMember;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class InactiveMemberAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private OnClickListener clickListener;
    private List<InactiveMember> members;
    private DisplayImageOptions avatarOptions;
    private String neverSpokeText;
    /**
     * Created once in the constructor and cloned for each row, so relative times count back from
     * when the adapter was built, not from when the row is drawn.
     */
    private GregorianCalendar calendar;

    public InactiveMemberAdapter(Context context, OnClickListener clickListener) {
        this.clickListener = clickListener;
        this.inflater = LayoutInflater.from(context);

        this.members = new ArrayList<InactiveMember>();
        avatarOptions = AppUtils.buildAvatarOptions(context.getResources().getDimensionPixelSize(R.dimen.chat_list_item_avatar_size));
        neverSpokeText = context.getString(R.string.group_chat_member_manager_inactive_never_speak);
        calendar = new GregorianCalendar();
    }

    public void setMembers(List<InactiveMember> members) {
        // The list is kept by reference, so clear and removeMember change the caller's list.
        this.members = members;
        notifyDataSetChanged();
    }

    public void clear() {
        members.clear();
        notifyDataSetChanged();
    }

    public void removeMember(String userId) {
        // Only the first member with a matching id is removed, and the method returns at once, so
        // the cached size is not used after the list shrinks. An id with no match changes nothing
        // and sends no notification. StringUtils.equals treats two nulls as equal.
        for (int i = 0, size = members.size(); i < size; i++) {
            if (org.apache.commons.lang.StringUtils.equals(members.get(i).getUser().getId(), userId)) {
                members.remove(i);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public List<String> getUserIds() {
        List<String> ids = new ArrayList<String>();
        for (InactiveMember member : members) {
            ids.add(member.getUser().getId());
        }
        return ids;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    public InactiveMember getMember(int position) {
        return members.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getMember(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        InactiveMemberHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_chat_inactive_member_item, parent, false);
            holder = new InactiveMemberHolder(convertView);
            // The holder goes in the plain tag because this row stores nothing else there.
            convertView.setTag(holder);
        } else {
            holder = (InactiveMemberHolder) convertView.getTag();
        }

        InactiveMember member = getMember(position);
        // A negative day count marks a member who never spoke.
        if (member.getInactiveDays() < 0) {
            holder.titleView.setText(neverSpokeText);
        } else {
            GregorianCalendar inactiveDate = (GregorianCalendar) calendar.clone();
            // Example: with 3 inactive days, the date is three days before the calendar's time,
            // and formatRelativeTime renders that date.
            inactiveDate.add(Calendar.DAY_OF_YEAR, -((int) member.getInactiveDays()));
            holder.titleView.setText(AppUtils.formatRelativeTime(inactiveDate.getTime()));
        }

        // Tags are reset on every bind so a recycled row reports the member it now shows.
        holder.avatar.setTag(member.getUser());
        holder.removeButton.setTag(member.getUser());
        holder.avatar.setOnClickListener(clickListener);
        holder.removeButton.setOnClickListener(clickListener);

        ImageLoader.getInstance().displayImage(member.getUser().getAvatar(), holder.avatar, avatarOptions);
        return convertView;
    }

    private static class InactiveMemberHolder {
        private ImageView avatar;
        private TextView titleView;
        private ImageView removeButton;

        public InactiveMemberHolder(View v) {
            avatar = (ImageView) v.findViewById(R.id.avatar);
            titleView = (TextView) v.findViewById(R.id.title);
            removeButton = (ImageView) v.findViewById(R.id.remove);
        }
    }
}
