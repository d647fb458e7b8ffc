/*
 * Adapts a list of notifications to the system notification ListView. Each row reuses its view
 * through a holder kept in the view's default tag. It also stores the row's notification under a
 * keyed tag, and the list activity's click handler reads that tag back.
 */
package com.qualeto.android.mimi.ui.activities.sysnotify;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.SysNotification;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SysNotificationAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<SysNotification> notifications;

	public SysNotificationAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		notifications = new ArrayList<SysNotification>();
	}

    /**
     * Keeps the caller's list reference rather than copying it, then tells the ListView to redraw.
     */
    public void setNotifications(List<SysNotification> notifications) {
		this.notifications = notifications;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

    @Override
    public Object getItem(int position) {
        return getNotification(position);
    }
    public SysNotification getNotification(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = inflater.inflate(R.layout.sys_notification_item, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}

        SysNotification notification = getNotification(position);
        // The keyed tag sits beside the default tag that holds the ViewHolder, so both survive
        // view reuse.
        view.setTag(R.id.sys_notification_tag, notification);
        holder.titleView.setText(notification.getTitle());
        // createTime is treated as epoch milliseconds.
        holder.timeView.setText(AppUtils.formatRelativeTime(new Date(notification.getCreateTime())));

        // The detail indicator is hidden only when content is null.
        AppUtils.setVisibilityIfChanged(holder.detailView, notification.getContent() == null ? View.GONE : View.VISIBLE);
		return view;
	}

    private static class ViewHolder {
        private TextView titleView;
        private TextView timeView;
		private TextView detailView;

        ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.title);
            timeView = (TextView) view.findViewById(R.id.time);
            detailView = (TextView) view.findViewById(R.id.detail);
        }
	}
}
