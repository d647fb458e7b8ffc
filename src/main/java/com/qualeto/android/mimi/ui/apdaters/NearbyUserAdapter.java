/*
 * List adapter for nearby users. It inflates a nearby_user_list_item row and caches the row's four
 * views in a holder. Each row is filled with the user's gender icon, description, distance and
 * relative last-active time.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.NearbyUser;
import com.qualeto.android.mimi.models.entities.circle.GenderType;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class NearbyUserAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<NearbyUser> users;

    public NearbyUserAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        users = new ArrayList<NearbyUser>();
    }

    public void setUsers(List<NearbyUser> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    public List<NearbyUser> getUsers() {
        return users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }


    public NearbyUser getUser(int position) {
        return users.get(position);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NearbyUserViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.nearby_user_list_item, parent, false);
            holder = new NearbyUserViewHolder(convertView);
            // The holder is kept under the R.id.holder_tag key because the view's plain tag is
            // overwritten with the bound user further down.
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (NearbyUserViewHolder) convertView.getTag(R.id.holder_tag);
        }

        NearbyUser user = getUser(position);

        // The avatar shows a gender icon set as a background resource, chosen from the user's
        // gender value.
        holder.avatarView.setBackgroundResource(GenderType.valueOfGender(user.getGender()).genderIcon());
        holder.introView.setText(user.getDescription());
        holder.distanceView.setText(user.getDistance());

        // A missing last-active time clears the text, so a recycled row does not keep its previous
        // user's time.
        holder.timeView.setText(user.getLastActiveTime() != null ? AppUtils.formatRelativeTime(user.getLastActiveTime()) : null);

        // Storing the user as the plain tag lets handlers on the row read the user straight from
        // the view.
        convertView.setTag(user);

        return convertView;
    }

    /**
     * Holds the row's views so recycled rows skip the findViewById lookups.
     */
    private class NearbyUserViewHolder {
        private ImageView avatarView;
        private TextView introView;
        private TextView distanceView;
        private TextView timeView;

        public NearbyUserViewHolder(View itemView) {
            avatarView = (ImageView)itemView.findViewById(R.id.avatar);
            introView = (TextView)itemView.findViewById(R.id.intro);
            distanceView = (TextView)itemView.findViewById(R.id.distance);
            timeView = (TextView)itemView.findViewById(R.id.time);
        }
    }
}
