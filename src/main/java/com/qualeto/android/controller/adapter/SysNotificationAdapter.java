/*
 * Backs a list of system notifications: the list is replaced or cleared from outside, and getView
 * recycles rows through a holder, binding the title, a display time and a detail indicator for
 * each item.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileSysNotification;

import java.util.ArrayList;
import java.util.List;

public class SysNotificationAdapter extends BaseAdapter {
	private List<MobileSysNotification> sysNotifications;
	private LayoutInflater inflater;

	public SysNotificationAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		sysNotifications = new ArrayList<MobileSysNotification>();
	}

	/**
	 * Keeps the caller's list itself, so a later clearSysNotifications empties that same list; it
	 * must not be null because getCount calls size on it.
	 */
	public void setSysNotifications(List<MobileSysNotification> sysNotifications) {
		this.sysNotifications = sysNotifications;
		notifyDataSetChanged();
	}

	public void clearSysNotifications() {
		this.sysNotifications.clear();
		notifyDataSetChanged();
	}

	public List<MobileSysNotification> getSysNotifications() {
		return sysNotifications;
	}

	@Override
	public int getCount() {
		return sysNotifications.size();
	}

	@Override
	public MobileSysNotification getItem(int position) {
		return sysNotifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vholder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sys_notification_item, null);
			vholder = new ViewHolder(convertView);
			// The holder sits in the default tag while the notification goes under
			// sys_notification_tag, so the two never overwrite each other.
			convertView.setTag(vholder);
		} else {
			vholder = (ViewHolder) convertView.getTag();
		}

		MobileSysNotification sysNotification = getItem(position);
		convertView.setTag(R.id.sys_notification_tag, sysNotification);
		vholder.titleView.setText(sysNotification.getTitle());
		vholder.timeView.setText(Utils.calcDisplayTime(sysNotification.getCreationTime()));
		// The detail view is hidden only when content is null; an empty string still shows it.
		Utils.setVisibility(vholder.detailView, sysNotification.getContent() == null ? View.GONE : View.VISIBLE);

		return convertView;
	}

	private static class ViewHolder {
		private TextView titleView;
		private TextView timeView;
		private TextView detailView;

		ViewHolder(View convertView) {
			titleView = (TextView) convertView.findViewById(R.id.title);
			timeView = (TextView) convertView.findViewById(R.id.time);
			detailView = (TextView) convertView.findViewById(R.id.detail);
		}
	}
}
