/*
 * A vertical container for a group of section rows, spaced from what is above by top padding and
 * optionally followed by a title line. The constructor reads the title and spacing from XML
 * attributes, and onFinishInflate appends the title view after the XML children have been added,
 * so it ends up last.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;

import org.apache.commons.lang.StringUtils;

public class SectionView extends LinearLayout {
	private CharSequence title;
	private LayoutInflater inflater;

	public SectionView(Context context) {
		this(context, null);
	}

	public SectionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SectionView);
		title = a.getText(1);
		Resources res = context.getResources();
		// Falls back to the section_space dimension when the attribute is absent.
		int dividerHeight = a.getDimensionPixelSize(2,
				res.getDimensionPixelOffset(R.dimen.section_space));
		a.recycle();
		inflater = LayoutInflater.from(context);
		setOrientation(LinearLayout.VERTICAL);
		setPadding(0, dividerHeight, 0, 0);
	}

	@Override
	protected void onFinishInflate() {
		if (StringUtils.isNotBlank((String) title)) {
			TextView titleView = (TextView) inflater
					.inflate(R.layout.section_list_footer,
							null);
			titleView.setText(title);
			addView(titleView);
		}
		super.onFinishInflate();
	}
}
