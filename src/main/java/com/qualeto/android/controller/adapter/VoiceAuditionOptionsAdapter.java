/*
 * Lists every VoiceAudition constant in declaration order and highlights the row at the position
 * last passed to setPosition. Each row's text view is stored directly as the row's tag, and
 * getView restyles that view on every call.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.VoiceAudition;

public class VoiceAuditionOptionsAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Row to highlight. It starts at 0, so the first constant is highlighted until setPosition is
     * called.
     */
    private int selectedPosition;

    public VoiceAuditionOptionsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setPosition(int position) {
        this.selectedPosition = position;
        // Makes the list rebuild its visible rows, so both the old and the new highlighted row are
        // restyled.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return VoiceAudition.values().length;
    }

    @Override
    public VoiceAudition getItem(int position) {
        return VoiceAudition.values()[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_voice_audition_option, parent, false);
            convertView.setTag(convertView.findViewById(R.id.voice_audition_desc));
        }

        VoiceAudition va = getItem(position);
        String desc = va.desc();
        TextView descView = (TextView) convertView.getTag();
        descView.setText(desc);
        // Both branches set size and color; otherwise a recycled row would keep the style of the
        // row it showed before. The selected row grows from 12 to 16 dip and uses one color for
        // DEFAULT and another for any other value.
        if (selectedPosition == position) {
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            descView.setTextColor(context.getResources().getColor( va == VoiceAudition.DEFAULT ? R.color.voice_audition_normal : R.color.voice_audition_change));
        } else {
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            descView.setTextColor(context.getResources().getColor(R.color.voice_audition_desc));
        }
        return convertView;
    }
}
