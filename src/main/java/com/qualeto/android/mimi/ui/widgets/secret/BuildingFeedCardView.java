/*
 * A feed card whose content FeedCard's constructor inflates from card_building_feed; once that
 * constructor returns, the content height is set to the screen width in pixels.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.qualeto.android.mimi.R;

public class BuildingFeedCardView extends FeedCard {

    public BuildingFeedCardView(Context context) {
        this(context, null);
    }

    public BuildingFeedCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BuildingFeedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 强制高宽呈1:1比例
        contentView.getLayoutParams().height = screenWidth;
    }

    @Override
    protected View createContentView(Context context) {
        // attachToRoot is false so that FeedCard can add the view itself with addView. Passing
        // this as root still generates the layout params that the constructor then edits.
        return LayoutInflater.from(context).inflate(R.layout.card_building_feed, this, false);
    }
}
