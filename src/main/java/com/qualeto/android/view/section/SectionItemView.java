/*
 * Builds a full-width row 48dp tall. It reads the optional name and icon attributes, inflates
 * section_list_item and shows the name in black with the icon on its left. Before attaching the
 * inflated row, it lets the subclass fill the extension slot through renderExtensionView. That
 * call runs inside this constructor, so a subclass's own field initialisers and constructor body
 * have not yet run when it does.
 */
package com.qualeto.android.view.section;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

public abstract class SectionItemView extends RelativeLayout {
	protected ViewHolder vholder;
	protected Resources res;
	protected DisplayMetrics displayMetrics;
	
	public SectionItemView(Context context) {
		this(context, null);
	}

	public SectionItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SectionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		res = context.getResources();
		displayMetrics = context.getResources().getDisplayMetrics();
		// When attrs is null, as when the row is built in code, both name and icon come back null,
		// and setIcon is skipped.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SectionItemView);
		CharSequence name = array.getText(R.styleable.SectionItemView_siName);
		Drawable icon = array.getDrawable(R.styleable.SectionItemView_siIcon);
		array.recycle();

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
                Utils.dipToPixels(displayMetrics, 48));
		setLayoutParams(params);

		// With a null root, the layout_ attributes on the XML root are ignored, and addView gives
		// the row default params.
		RelativeLayout itemView = (RelativeLayout) LayoutInflater.from(
				context).inflate(R.layout.section_list_item, null);
		vholder = new ViewHolder(itemView);
		vholder.name.setText(name);
		vholder.name.setTextColor(Color.BLACK);

		if (icon != null) {
			setIcon(icon);
		}

		// vholder.extension already exists here, but the row has not yet been added to this view.
		renderExtensionView();

		addView(itemView);

	}

	public void setName(int nameId) {
		vholder.name.setText(nameId);
	}

	public void setName(String name) {
		vholder.name.setText(name);
	}

	/**
	 * The cast assumes the text is a plain String; a styled CharSequence would throw
	 * ClassCastException.
	 */
	public String getName() {
		return (String) vholder.name.getText();
	}

	public void setIcon(int iconId) {
		Drawable iconRes = res.getDrawable(iconId);
		setIcon(iconRes);
	}

	/**
	 * setCompoundDrawables draws the drawable at its set bounds, so the 32dp square bounds fix the
	 * icon's size.
	 */
	private void setIcon(Drawable iconDrawable) {
		int side = Utils.dipToPixels(displayMetrics, 32);
		iconDrawable.setBounds(0, 0, side, side);
		vholder.name.setCompoundDrawables(iconDrawable, null, null, null);
	}

	protected abstract void renderExtensionView();

	static class ViewHolder {
		TextView name;
		FrameLayout extension;

		public ViewHolder(View parentView) {
			name = (TextView) parentView.findViewById(R.id.section_item_name);
			extension = (FrameLayout) parentView.findViewById(R.id.section_item_ext);

		}
	}

}
