/*
 * Base for item views that build their view lazily. The constructor caches the context, its
 * resources and a layout inflater, and getView asks the subclass's createView for the view once.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseItemView {
    protected ViewGroup parent;

    protected Context context;
    protected Resources resources;
    protected LayoutInflater inflater;

    protected int layoutId;
    protected View view;

    public BaseItemView(Context context, ViewGroup parent, int layoutId) {
        this.context = context;
        this.parent = parent;
        this.resources = context.getResources();
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public View getView() {
        // The view is built only on the first request and the same instance is returned
        // afterwards, so createView runs at most once while view stays set.
        if (view == null) {
            view = createView();
        }
        return view;
    }

    protected abstract View createView();
}
