/*
 * A section row showing a centered text value in its extension container and reporting taps to a
 * TextItemListener. initContent creates the TextView, so setText, getText and getTextView depend
 * on it having run; the click handler is attached in the constructor and checks for a listener at
 * tap time, so setListener can be called at any point.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SectionTextItemView extends SectionItemView {
	private TextView textView;
	private TextItemListener listener;

	public SectionTextItemView(Context context) {
		this(context, null);
	}

	public SectionTextItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SectionTextItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		bindClickListener();
	}

	public void setListener(TextItemListener listener) {
		this.listener = listener;
	}

	@Override
	protected void initContent() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		textView = new TextView(getContext());
		holder.extContainer.addView(textView, lp);
	}

	public void setText(String text) {
		textView.setText(text);
	}

	public TextView getTextView() {
		return textView;
	}

	/**
	 * Returns the text as a plain String, dropping any spans.
	 */
	public String getText() {
		return textView.getText().toString();
	}

	private void bindClickListener() {
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(SectionTextItemView.this);
				}
			}
		});
	}

	public interface TextItemListener {
		public void onItemClick(SectionTextItemView v);
	}
}
