/*
 * Shows a list of organizations under a title section that is hidden when the list is empty, and
 * reuses row views between updates. updateViews finds the title layout within this view's own
 * hierarchy, then fills one row per organization. It reuses earlier rows by position, inflates new
 * ones only when the list grows, and hides surplus rows when it shrinks. Each row holds its
 * organization as its tag, and the shared onClick reads it back and hands it to the listener.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

import java.util.ArrayList;
import java.util.List;

public class OrgHistoryList extends LinearLayout implements View.OnClickListener {
    private LayoutInflater inflater;
    private View titleLayout;
    /**
     * Kept in the order their rows were added, so index i always backs the row for the
     * organization at index i.
     */
    private List<OrgItemViewHolder> vHolders;

    public OrgHistoryList(Context context) {
        this(context, null);
    }

    public OrgHistoryList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrgHistoryList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);

        inflater = LayoutInflater.from(context);
    }

    public void setItemClickListener(OnOrgClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick((MobileOrganization) v.getTag());
        }
    }

    private OnOrgClickListener listener;

    public interface OnOrgClickListener {
        public void onClick(MobileOrganization org);
    }

    public void updateViews(List<MobileOrganization> orgs) {
        if (titleLayout == null) {
            // Looked up on the first update rather than in the constructor, then cached; the
            // search covers only this view and its descendants.
            titleLayout = findViewById(R.id.title_layout);
        }
        Utils.setVisibility(titleLayout, Utils.isEmpty(orgs) ? View.GONE: View.VISIBLE);

        if (vHolders == null) {
            vHolders = new ArrayList<OrgHistoryList.OrgItemViewHolder>();
        }

        int count = orgs.size();
        for (int i = 0; i < count; i++) {
            OrgItemViewHolder vHolder;
            // Example: after five rows exist, an update with three organizations reuses rows 0 to
            // 2 and the loop below hides rows 3 and 4; a later update with six reuses all five and
            // inflates one more.
            if (i < vHolders.size()) {
                vHolder = vHolders.get(i);
                // A reused row may have been hidden by an earlier, shorter update, so it is made
                // visible again.
                vHolder.itemView.setVisibility(View.VISIBLE);
            } else {
                View itemView = inflater.inflate(R.layout.org_history_list_item, this, false);

                vHolder = new OrgItemViewHolder(itemView);
                vHolders.add(vHolder);

                itemView.setOnClickListener(this);
                addView(itemView);
            }
            // The last shown row gets the closing divider, even when hidden rows follow it.
            vHolder.display(orgs.get(i), i == count - 1);
        }
        for (int i = count; i < vHolders.size(); i++) {
            vHolders.get(i).itemView.setVisibility(View.GONE);
        }
    }

    private static class OrgItemViewHolder {
        private View itemView;
        private TextView itemTitleView;
        private View lineView1;
        private View lineView2;

        private OrgItemViewHolder(View itemView) {
            this.itemView = itemView;
            itemTitleView = (TextView) itemView.findViewById(R.id.title);
            lineView1 = itemView.findViewById(R.id.line1);
            lineView2 = itemView.findViewById(R.id.line2);
        }

        private void display(MobileOrganization item, boolean isLastOne) {
            itemTitleView.setText(item.getName());

            if (isLastOne) {
                Utils.setVisibility(lineView1, View.GONE);
                Utils.setVisibility(lineView2, View.VISIBLE);
            } else {
                Utils.setVisibility(lineView1, View.VISIBLE);
                Utils.setVisibility(lineView2, View.GONE);
            }

            // The tag is refreshed on every display so a reused row reports the organization it
            // now shows.
            itemView.setTag(item);
        }
    }
}
