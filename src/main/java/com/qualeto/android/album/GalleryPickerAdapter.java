package com.qualeto.android.album;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the album list: the first image of the album and its name with its image count.
 */
public class GalleryPickerAdapter extends BaseAdapter {
	private Context context;
	private List<ImageGroup> groups = new ArrayList<ImageGroup>();
	private int thumbSize;

	public GalleryPickerAdapter(Context context) {
		this.context = context;
		thumbSize = Utils.dipToPixels(context.getResources().getDisplayMetrics(), 64);
	}

	public void addGroup(ImageGroup group) {
		groups.add(group);
		notifyDataSetChanged();
	}

	public void clear() {
		groups.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public ImageGroup getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			ImageView thumbView = new ImageView(context);
			thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			row.addView(thumbView, new LinearLayout.LayoutParams(thumbSize, thumbSize));
			TextView nameView = new TextView(context);
			nameView.setPadding(thumbSize / 4, 0, 0, 0);
			row.addView(nameView);
		}
		ImageGroup group = getItem(position);
		ImageLoader.getInstance().displayImage(group.getThumbUri(), (ImageView) row.getChildAt(0));
		((TextView) row.getChildAt(1)).setText(group.getName() + " (" + group.getCount() + ")");
		return row;
	}
}
