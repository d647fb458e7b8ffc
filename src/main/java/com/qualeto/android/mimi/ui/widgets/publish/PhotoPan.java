/*
 * A bottom-pan item built on BaseItemView with the photo icon. It also keeps a reference to a
 * caller-supplied ImageView, and its panel inflates the main bottom-pan layout.
 */
package com.qualeto.android.mimi.ui.widgets.publish;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.BaseItemView;

public class PhotoPan extends BaseItemView {

	private ImageView photoIcon;
	public PhotoPan(Context context, ViewGroup parent,
			ImageView photoIcon) {
		super(context, parent, R.drawable.ic_publish_operation_bar_photo);
		this.photoIcon = photoIcon;
	}


	@Override
	public View createView() {
		// The layout is inflated against parent without attaching it, and it is also stored in the
		// inherited view field before being returned.
		view = inflater.inflate(R.layout.publish_bottom_pan_main, parent, false);
		return view;
	}
}
