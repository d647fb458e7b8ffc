/*
 * Shows organization search results as a single-section pinned list whose headers are empty views.
 * setResults replaces the data: null empties it, and any list becomes one section under a fixed
 * title. Each row shows the circle's name. For OrganizationV2 entries, the name is prefixed with a
 * grey company or school label chosen by type. The last row hides its bottom divider.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class SearchOrgAdapter2 extends SectionedBaseAdapter {
    private LayoutInflater inflater;
    private SectionMap<String, Circle> sections;
    /**
     * Built once in the constructor with a grey span over the whole prefix, trailing space
     * included, then appended before names.
     */
    private SpannableString companyPrefix;
    private SpannableString schoolPrefix;

    public SearchOrgAdapter2(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.sections = new SectionMap<String, Circle>();
        companyPrefix = new SpannableString("公司 ");
        schoolPrefix = new SpannableString("学校 ");

        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(android.R.color.darker_gray));
        // The same span object is set on both strings, each time from index 0 to the prefix
        // length. EXCLUSIVE_EXCLUSIVE marks it not to expand over text inserted at either end.
        companyPrefix.setSpan(colorSpan, 0, "公司 ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        schoolPrefix.setSpan(colorSpan, 0, "学校 ".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setResults(List<Circle> circles) {
        // A null list resets the existing map. A non-null one replaces the map outright, so any
        // earlier sections are dropped.
        if (circles == null) {
            sections.reset();
        } else {
            sections = new SectionMap<String, Circle>();
            sections.add("搜索结果", circles);
        }

        notifyDataSetChanged();
    }

    public Circle getCircle(int section, int position) {
        return sections.getData(section).get(position);
    }

    @Override
    public Object getItem(int section, int position) {
        return getCircle(section, position);
    }

    @Override
    public long getItemId(int section, int position) {
        return 0;
    }

    @Override
    public int getSectionCount() {
        return sections.count();
    }

    @Override
    public int getCountForSection(int section) {
        return sections.count(section);
    }

    @Override
    public View getItemView(int section, int position, View convertView, ViewGroup parent) {
        SearchOrgViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_org_list_item, parent, false);
            holder = new SearchOrgViewHolder(convertView);
            // The holder is kept under holder_tag because the plain tag is overwritten with the
            // bound Circle at the end of each bind.
            convertView.setTag(R.id.holder_tag, holder);
        } else {
            holder = (SearchOrgViewHolder) convertView.getTag(R.id.holder_tag);
        }

        Circle circle = getCircle(section, position);
        // Cleared first because the text is built by appending; without this, a recycled row would
        // keep its old name in front.
        holder.orgName.setText("");
        if (circle instanceof OrganizationV2) {
            OrganizationV2 org = (OrganizationV2) circle;
            // An OrganizationV2 of any other type, or any other Circle, gets no prefix.
            if (org.getType() == OrganizationType.COMPANY) {
                holder.orgName.append(companyPrefix);
            } else if (org.getType() == OrganizationType.SCHOOL) {
                holder.orgName.append(schoolPrefix);
            }
        }
        holder.orgName.append(circle.getName());

        // For example, with 3 results the row at position 2 equals 3 - 1, so its divider is GONE,
        // while rows 0 and 1 show it.
        AppUtils.setVisibilityIfChanged(holder.bottomLine,
                position == getCountForSection(section) - 1 ? View.GONE : View.VISIBLE);

        // Replaced on every bind, so code holding only the row view can read the circle it
        // currently shows.
        convertView.setTag(circle);
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // Each header is a bare new View with no content, so no header text appears.
        return new View(parent.getContext());
    }

    private static class SearchOrgViewHolder {
        TextView orgName;
        View bottomLine;

        public SearchOrgViewHolder(View itemView) {
            orgName = (TextView) itemView.findViewById(R.id.org);
            bottomLine = itemView.findViewById(R.id.bottom_line);
        }
    }
}
