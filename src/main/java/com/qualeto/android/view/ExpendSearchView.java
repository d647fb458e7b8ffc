package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

/**
 * Search field placed in a list header rather than in the action bar; the screen expands it
 * itself.
 */
public class ExpendSearchView extends SearchView {

	public ExpendSearchView(Context context) {
		super(context);
	}

	public ExpendSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
