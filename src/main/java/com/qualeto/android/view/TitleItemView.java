/*
 * Shows a clickable row with a title and a value, both taken from XML attributes when the view is
 * created. Values set with isDefaultValue true appear in gray and leave valueSetted false. A value
 * the user chose is shown in a highlight color and sets the flag, so callers can tell a
 * placeholder from a real choice. An optional notice image is looked up and wired the first time
 * it is shown.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

public class TitleItemView extends FrameLayout {
	private LayoutInflater inflater;
	private TextView itemTitle;
	private TextView itemValue;
	private ImageView imageView;
	/**
	 * True only after setValue was called with isDefaultValue false, meaning the user picked a
	 * value.
	 */
	private boolean valueSetted;
	/**
	 * Holds the value read from XML at construction. setDefaultValue replaces it but does not
	 * change the displayed text.
	 */
	private String defaultValue;

	public TitleItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	public TitleItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TitleItemView(Context context) {
		this(context, null);
	}

	private void initView(Context context, AttributeSet attrs) {
		inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.create_group_permission_item, this);
		itemTitle = (TextView) v.findViewById(R.id.item);
		itemValue = (TextView) v.findViewById(R.id.value);
		this.setBackgroundResource(R.drawable.item_background_holo_light_white_bg);
		// Reads the first and second entries of the TitleItemView styleable as the title and the
		// value. Either one is null if the attribute is absent, which then shows as empty text.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitleItemView);
		String title = a.getString(0);
		String value = a.getString(1);
		defaultValue=value;
		// The XML value is applied as a default, so the row starts clickable and gray with
		// valueSetted false.
		setValue(value, true, true);
		setTitle(title);
		a.recycle();
	}

	/**
	 * A null value is shown as an empty string. The isDefaultValue flag decides both the text
	 * color and valueSetted, and every call overwrites that flag.
	 */
	public void setValue(CharSequence value, boolean isClickable, boolean isDefaultValue) {
		itemValue.setText(value == null ? "" : value);
		setClickable(isClickable);
		if (!isDefaultValue) {
			this.valueSetted = true;
			itemValue.setTextColor(getContext().getResources().getColor(R.color.create_group_permission_text_color_set));
		} else {
			this.valueSetted = false;
			itemValue.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
		}
	}

	/**
	 * The listener is attached only here, on the first showNoticeImage call. Listeners passed on
	 * later calls are ignored.
	 */
	private void initNoticeImage(OnClickListener listener) {
		imageView = (ImageView) TitleItemView.this.findViewById(R.id.image);
		imageView.setOnClickListener(listener);
	}

	public void showNoticeImage(OnClickListener listener) {
		if (imageView == null) {
			initNoticeImage(listener);
		}
		imageView.setVisibility(View.VISIBLE);
	}

	public void hideNoticeImage() {
		// Does nothing if the image was never shown. INVISIBLE keeps the image's space in the
		// layout.
		if (imageView != null) {
			imageView.setVisibility(View.INVISIBLE);
		}
	}

	public boolean isValueSetted() {
		return valueSetted;
	}

	/**
	 * Returns the displayed text, which may still be the default; use isValueSetted to tell the
	 * two apart.
	 */
	public String getValue() {
		return itemValue.getText().toString();
	}

	public void setTitle(CharSequence title) {
		itemTitle.setText(title == null ? "" : title);
	}

	public String getTitle() {
		return itemTitle.getText().toString();
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

}
