/*
 * Lists every VoiceAudition enum value as a text option and highlights one by its index. getCount
 * and getAudition read the enum's values() in declaration order, so row positions line up with the
 * enum ordinals. setSelected changes which row is highlighted and redraws.
 */
package com.qualeto.android.mimi.ui.apdaters.chat;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;

public class VoiceAuditionAdapter extends BaseAdapter {

	private Context context;

	/**
	 * Holds a list position, not an enum value, and starts at 0, so the first enum value shows as
	 * selected until setSelected is called.
	 */
	private int selected;

	private LayoutInflater inflater;

	public VoiceAuditionAdapter(Context context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
	}

	public void setSelected(int selected) {
		this.selected = selected;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return VoiceAudition.values().length;
	}

	@Override
	public Object getItem(int position) {
		return getAudition(position);
	}

	public VoiceAudition getAudition(int position) {
		return VoiceAudition.values()[position];
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.adapter_voice_audition_option, parent, false);
			// The plain tag caches the description TextView for recycled rows.
			convertView.setTag(convertView
					.findViewById(R.id.voice_audition_desc));
		}
		VoiceAudition audition = getAudition(position);
		String desc = audition.desc();
		TextView holder = (TextView) convertView.getTag();
		holder.setText(desc);
		// A selected row is drawn at 16dip, and its colour depends on whether it is DEFAULT. Every
		// other row goes back to 12dip and the plain description colour, which is needed because a
		// recycled view may carry the selected style.
		if (selected == position) {
			holder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			holder.setTextColor(context
					.getResources()
					.getColor(
							audition == VoiceAudition.DEFAULT ? R.color.voice_audition_normal
									: R.color.voice_audition_change));
		} else {
			holder.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			holder.setTextColor(context.getResources().getColor(
					R.color.voice_audition_desc));
		}

		return convertView;
	}

}
