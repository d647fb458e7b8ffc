/*
 * A list row for a discover screen: it looks up its title, red dot, new-count badge and divider
 * line by id on demand, and shows a number, a dot or nothing for a list item.
 */
package com.qualeto.android.mimi.ui.widgets.discover;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.ListItem;
import com.qualeto.android.mimi.util.AppUtils;

public class DiscoverItemView extends RelativeLayout {
	private View lineView;
	
	private TextView titleView;

	private ImageView redDotView;

    private TextView newCountView;

	public DiscoverItemView(Context context) { this(context, null); }

	public DiscoverItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Each getter caches the child on its first call. If findViewById returns null because the
     * children are not there yet, the field stays null, and the next call tries again.
     */
    public TextView getTitleView() {
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.title);
        }

        return titleView;
    }

	public ImageView getRedDotView() {
		if (null == redDotView) {
			redDotView = (ImageView) findViewById(R.id.red_dot);
		}

		return redDotView;
	}

    public TextView getNewCountView() {
        if (null == newCountView) {
            newCountView = (TextView) findViewById(R.id.new_count);
        }

        return newCountView;
    }

    public View getLine() {
		if (null == lineView) {
			lineView = findViewById(R.id.line);
		}
		
		return lineView;
	}

    public void setLineVisibility(int visibility) {
        getLine().setVisibility(visibility);
    }

	/**
	 * The icon is sized to a 32 dp square through AppUtils.dpToPx and placed at the start of the
	 * title. setCompoundDrawables uses the bounds set on the drawable, so it would get no usable
	 * size without setBounds.
	 */
	public void setCompoundDrawables(Resources res, int iconId) {
	    int width = AppUtils.dpToPx(res.getDisplayMetrics(), 32);
        Drawable iconDrawable = res.getDrawable(iconId);
        iconDrawable.setBounds(0, 0, width, width);
        getTitleView().setCompoundDrawables(iconDrawable, null, null, null);
	}

	public void setText(int resId) {
		getTitleView().setText(resId);
	}

	public void setText(String text) {
		getTitleView().setText(text);
	}

	/**
	 * The new count takes priority over the red dot. A count above zero shows the number and hides
	 * the dot, even if isRedDot is true. The dot flag only matters when the count is zero or less,
	 * and with neither both badges are hidden. A reused row therefore never keeps an old badge.
	 */
	public void bind(ListItem listItem) {
        if (listItem.getNewCount() > 0) {
            // 显示有新数据;
            getRedDotView().setVisibility(View.GONE);
            getNewCountView().setVisibility(View.VISIBLE);
            getNewCountView().setText(String.valueOf(listItem.getNewCount()));
        } else if (listItem.isRedDot()) {
            getRedDotView().setVisibility(View.VISIBLE);
            getNewCountView().setVisibility(View.GONE);
        } else {
            getRedDotView().setVisibility(View.GONE);
            getNewCountView().setVisibility(View.GONE);
        }
    }
}
