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
	private List<String> imagePaths = new ArrayList<String>();
	private int cellSize;

	public ImageGalleryAdapter(Context context) {
		this.context = context;
		cellSize = Utils.dipToPixels(context.getResources().getDisplayMetrics(), 100);
	}

	public void setImagePaths(List<String> imagePaths) {
		this.imagePaths = imagePaths;
		notifyDataSetChanged();
	}

	public void clear() {
		imagePaths = new ArrayList<String>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return imagePaths.size();
	}

	@Override
	public String getItem(int position) {
		return imagePaths.get(position);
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
