/*
 * Shows a square card with the user's small-circle count and a button that starts the Weixin
 * invite unlock flow.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;

public class SmallCircleCardView extends FeedCard {

    private View rootView;
    private TextView numView;
    private TextView contentView;
    private Button   unlockButton;


    public SmallCircleCardView(Context context) {
        this(context, null);
    }

    public SmallCircleCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmallCircleCardView(Context context, AttributeSet attrs, int defStyle) {
        // The unlock click casts getContext() to Activity, so this card must be created with an
        // Activity context.
        super(context, attrs, defStyle);
        numView = (TextView)findViewById(R.id.num);
        contentView = (TextView)findViewById(R.id.content);
        unlockButton = (Button)findViewById(R.id.unlock);
        rootView.getLayoutParams().height = screenWidth;

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WXEntryActivity.unlockInvite((Activity) getContext(), v.getResources().getDisplayMetrics(), new EventBus());
            }
        });
    }

    @Override
    protected View createContentView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.card_small_circle, this, false);
        return rootView;
    }

    /**
     * Both texts are set only when String.valueOf(count) does not equal numView's current text, so
     * the number and the content line are written together. For example, count 4 writes "4" and
     * the content string formatted with 4.
     */
    public void setCount(int count) {
        if (!String.valueOf(count).equals(numView.getText())) {
            numView.setText(String.valueOf(count));
            contentView.setText(contentView.getResources().getString(R.string.card_small_circle_content,count));
        }

    }
}
