/*
 * Shows a member's impact figures next to the inherited title: a like count, a rank and a level.
 * Nothing is added to the row in the constructor. The first call to setupView inflates the content
 * layout and places it right of the title. Later calls only rewrite the three texts through the
 * cached holder. setContentBackground is overridden for resource ids and keeps the container's
 * padding.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.GroupChatImpact;

public class ChatInfoItemImpactView extends ChatInfoItemTitleView {
    private LayoutInflater inflater;
    private Resources resources;

    private LinearLayout contentLayout;
    private ImpactHolder holder;

    public ChatInfoItemImpactView(Context context) {
        this(context, null);
    }

    public ChatInfoItemImpactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInfoItemImpactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        resources = context.getResources();
        inflater = LayoutInflater.from(context);
    }

    /**
     * The layout is built lazily, so setupView can be called again on rebind without stacking
     * duplicate content. impact must be non-null, because its like count and VIP flag are read
     * unconditionally.
     */
    public void setupView(GroupChatImpact impact, int maxRank) {
        if (contentLayout == null) {
            // Inflating against contentContainer without attaching gives the root generated
            // RelativeLayout.LayoutParams. The cast on the next line relies on that, and so does
            // the RIGHT_OF rule that uses the title row's id.
            contentLayout = (LinearLayout) inflater.inflate(R.layout.chat_info_item_impact, contentContainer, false);
            holder = new ImpactHolder(contentLayout);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) contentLayout.getLayoutParams();
            lp.addRule(RelativeLayout.RIGHT_OF, titleRow.getId());

            contentContainer.addView(contentLayout, lp);
        }

        holder.likeCountView.setText(resources.getString(R.string.group_chat_info_item_impact_liked_value, impact.getMsgLikeCount()));

        // A rank is shown only when it exists and falls within maxRank. For example, rank 5 with
        // maxRank 10 is formatted into the rank string, while rank 12 or a null rank shows the
        // "none" string instead.
        if (impact.getRank() != null && impact.getRank() <= maxRank) {
            holder.rankView.setText(resources.getString(R.string.group_chat_info_item_impact_rank_value, impact.getRank()));
        } else {
            holder.rankView.setText(resources.getString(R.string.group_chat_info_item_impact_rank_value_none));
        }

        // The level text is a fixed resource in both branches, chosen only by the VIP flag.
        if (impact.isVip()) {
            holder.levelView.setText(R.string.group_chat_info_item_impact_level_value_vip);
        } else {
            holder.levelView.setText(R.string.group_chat_info_item_impact_level_value);
        }


    }

    /**
     * Setting a background drawable can replace a view's padding with the drawable's own. The four
     * padding values are read first and restored afterwards.
     */
    @Override
    public void setContentBackground(int resId) {
        Drawable drawable = getResources().getDrawable(resId);

        int paddingStart = contentContainer.getPaddingLeft();
        int paddingTop = contentContainer.getPaddingTop();
        int paddingEnd = contentContainer.getPaddingRight();
        int paddingBottom = contentContainer.getPaddingBottom();

        contentContainer.setBackgroundDrawable(drawable);
        contentContainer.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    /**
     * Holds the three TextViews so that setupView does not repeat the findViewById lookups on each
     * call.
     */
    private static class ImpactHolder {
        private TextView likeCountView;
        private TextView rankView;
        private TextView levelView;

        public ImpactHolder(View contentView) {

            likeCountView = (TextView) contentView.findViewById(R.id.like_count);
            rankView = (TextView) contentView.findViewById(R.id.rank_count);
            levelView = (TextView) contentView.findViewById(R.id.level);
        }
    }
}
