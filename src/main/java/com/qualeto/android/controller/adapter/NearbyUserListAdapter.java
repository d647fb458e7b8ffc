/*
 * Lists nearby users, showing for each a gender icon as the avatar background, a description, a
 * distance and a last-active time. Rows are recycled with a holder stored under holder_tag. Each
 * row's untagged slot holds the user it currently shows. setNearbyUsers swaps in the caller's list
 * and refreshes the view.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Nearby用户列表适配器
 * 
 */
public class NearbyUserListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;
    private List<MobileNearbyUser> nearbyUsers;

    public NearbyUserListAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
        // Starts with an empty list so that getCount returns 0 before any data is set.
        this.nearbyUsers = new ArrayList<MobileNearbyUser>();
    }

    public void setNearbyUsers(List<MobileNearbyUser> nearbyUsers)
    {
        // Keeps the caller's list itself, not a copy; getNearbyUsers returns that same object.
        this.nearbyUsers = nearbyUsers;
        notifyDataSetChanged();
    }

    public List<MobileNearbyUser> getNearbyUsers()
    {
        return nearbyUsers;
    }

    @Override
    public int getCount()
    {
        return nearbyUsers.size();
    }

    @Override
    public MobileNearbyUser getItem(int position)
    {
        return nearbyUsers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it changes when users are reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder vHolder = null;
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.nearby_user_list_item, parent, false);
            vHolder = new ViewHolder(convertView);
            // Uses a keyed tag so that the plain tag set below can hold the user without
            // overwriting the holder.
            convertView.setTag(R.id.holder_tag, vHolder);
        }
        else
        {
            vHolder = (ViewHolder) convertView.getTag(R.id.holder_tag);
        }
        MobileNearbyUser nearbyUser = getItem(position);
        // The gender value picks a GenderType, whose icon becomes the avatar's background
        // resource.
        vHolder.avatarView.setBackgroundResource(GenderType.valueOfGender(nearbyUser.getGender())
                .genderIcon());
        vHolder.introView.setText(nearbyUser.getDescription());
        vHolder.distanceView.setText(nearbyUser.getDistance());
        // A null last-active time sets null text, which clears a time left behind by a recycled
        // row.
        vHolder.timeView
                .setText(nearbyUser.getLastActiveTime() != null ? Utils.calcDisplayTime(nearbyUser
                        .getLastActiveTime()) : null);
        // Replaced on every call, because a recycled row moves to a different user.
        convertView.setTag(nearbyUser);
        return convertView;
    }

    private class ViewHolder
    {
        private ImageView avatarView;
        private TextView introView;
        private TextView distanceView;
        private TextView timeView;

        public ViewHolder(View convertView)
        {
            avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            introView = (TextView) convertView.findViewById(R.id.intro);
            distanceView = (TextView) convertView.findViewById(R.id.distance);
            timeView = (TextView) convertView.findViewById(R.id.time);
        }
    }
}
