/*
 * Fills a chat info row with three values: like count, rank and VIP level. The impact layout is
 * inflated into the inherited contentLayout on the first setupView call and placed to the right of
 * the title. Later calls reuse it through the ViewHolder and only rewrite the texts.
 */
package com.qualeto.android.view;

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
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;

public class ChatInfoItemImpactView extends ChatInfoItemTitleView {
    private Resources res;
    private LinearLayout convertView;
    private ViewHolder vholder;
    private LayoutInflater inflater;

    public ChatInfoItemImpactView(Context context) {
        this(context, null);
    }

    public ChatInfoItemImpactView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatInfoItemImpactView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        res = context.getResources();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Can be called repeatedly to refresh the row; only the first call adds views.
     */
    public void setupView(MobileGroupChatImpact item, int groupChatMemberCount) {
        if (convertView == null) {
            // Inflating with contentLayout as the parent, without attaching, yields RelativeLayout
            // params from the XML, which the cast below needs.
            convertView = (LinearLayout) inflater.inflate(R.layout.chat_info_item_impact,
                    contentLayout, false);
            vholder = new ViewHolder(convertView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) convertView
                    .getLayoutParams();
            // The title view's id is set in the base class, so this rule places the values beside
            // the title.
            params.addRule(RelativeLayout.RIGHT_OF, titleView.getId());
            contentLayout.addView(convertView, params);
        }
        vholder.likeCount.setText(res.getString(R.string.group_chat_info_item_impact_liked_value,
                item.getMsgLikeCount()));

        // Rank shows the "none" text when it is missing or larger than the member count. For
        // example, rank 12 in a chat of 10 members shows "none", while rank 3 shows the formatted
        // rank.
        vholder.rankCount.setText(
                (item.getRank() == null || item.getRank() > groupChatMemberCount) ? res
                        .getString(R.string.group_chat_info_item_impact_rank_value_none)
                        : res.getString(R.string.group_chat_info_item_impact_rank_value,
                                item.getRank()));

        vholder.level.setText(item.isVip() ? R.string.group_chat_info_item_impact_level_value_vip
                : R.string.group_chat_info_item_impact_level_value);
    }

    /**
     * Saves and restores contentLayout's padding, since setting a background drawable can replace
     * the padding with the drawable's own.
     */
    public void setContentBackground(int drawableId) {
        Drawable drawableBg = getResources().getDrawable(drawableId);
        int left = contentLayout.getPaddingLeft();
        int top = contentLayout.getPaddingTop();
        int right = contentLayout.getPaddingRight();
        int bottom = contentLayout.getPaddingBottom();
        contentLayout.setBackgroundDrawable(drawableBg);
        contentLayout.setPadding(left, top, right, bottom);
    }

    private static class ViewHolder {
        private TextView likeCount;
        private TextView rankCount;
        private TextView level;

        public ViewHolder(View v) {
            likeCount = (TextView) v.findViewById(R.id.like_count);
            rankCount = (TextView) v.findViewById(R.id.rank_count);
            level = (TextView) v.findViewById(R.id.level);
        }
    }
}
