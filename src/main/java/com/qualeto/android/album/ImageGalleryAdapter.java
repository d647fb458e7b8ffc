package com.qualeto.android.album;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Cells of the image grid of one album; each item is the file URI of an image.
 */
public class ImageGalleryAdapter extends BaseAdapter {
	private Context context;
	private List<String> imageUris = new ArrayList<String>();
	private int cellSize;

	public ImageGalleryAdapter(Context context) {
		this.context = context;
		cellSize = Utils.dipToPixels(context.getResources().getDisplayMetrics(), 100);
	}

	public void setImageUris(List<String> imageUris) {
		this.imageUris = imageUris;
		notifyDataSetChanged();
	}

	public void clear() {
		imageUris = new ArrayList<String>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imageUris.size();
	}

	@Override
	public String getItem(int position) {
		return imageUris.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellSize));
		}
		ImageLoader.getInstance().displayImage(getItem(position), imageView);
		return imageView;
	}
}
