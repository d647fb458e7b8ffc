/*
 * Drives a pinned-header list of circles split into headed sections held in a SectionMap, filled
 * by addSection and emptied by clear. The section index decides how a row is drawn. Section 0 rows
 * get a join or leave button chosen by the circle's type, and section 1 rows get a fixed grey
 * button. Every action button shares the click listener passed in, which can tell the two actions
 * apart by which of the join_tag and subscribe_tag keys holds the circle. The header of section 1
 * is replaced by a notice whose text and tap target depend on whether the user has an organization
 * set.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.model.domain.SectionMap;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.ui.activities.circle.CircleFeedbackActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter;

public class MyCircleAdapter extends SectionedBaseAdapter {
    private LayoutInflater inflater;
    /**
     * Headers and their row lists, looked up by section index and emptied by clear.
     */
    private SectionMap<String, Circle> sections;
    private Context context;
    private View.OnClickListener clickListener;

    public MyCircleAdapter(Context context, View.OnClickListener clickListener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.sections = new SectionMap<String, Circle>();
        this.clickListener = clickListener;
    }

    public void addSection(String header, List<Circle> circles) {
        sections.add(header, circles);
        notifyDataSetChanged();
    }

    public void clear() {
        sections.reset();
        notifyDataSetChanged();
    }

    /**
     * position indexes the list stored for that section.
     */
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
        MyCircleViewHolder holder;
        // A new row builds its holder and wires the shared click listener once. A recycled row
        // gets both back through its plain tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_circie_item, parent, false);
            holder = new MyCircleViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.circle_name);
            holder.actionView = (TextView) convertView.findViewById(R.id.operation);
            holder.actionView.setOnClickListener(clickListener);
            convertView.setTag(holder);
        } else {
            holder = (MyCircleViewHolder) convertView.getTag();
        }

        Circle circle = getCircle(section, position);
        // Re-enabled on every bind, so a recycled row starts enabled whatever state its earlier
        // position left.
        holder.actionView.setEnabled(true);

        // Section 0 uses 16dp text. CircleCategory rows get a label chosen by isJoined, Crowd rows
        // always get the grey leave label, and any other circle type hides the button.
        if (section == 0) {
            holder.actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            if(circle instanceof CircleCategory) {
                holder.nameView.setText(circle.getName());
                holder.actionView.setTag(circle);
                // For example, a joined category gets the first label on the grey background, and
                // an unjoined one gets the second label on the green background.
                boolean isJoined=((CircleCategory) circle).isJoined();
                holder.actionView.setText(isJoined?"退出":"加入");
                holder.actionView.setBackgroundResource(
                        isJoined
                                ?R.drawable.grey_btn_bg
                                :R.drawable.circle_operation_green_btn_bg
                        );

                AppUtils.setVisibilityIfChanged(holder.actionView, View.VISIBLE);
            }else if(circle instanceof Crowd) {
                holder.nameView.setText(circle.getName());
                holder.actionView.setTag(circle);
                AppUtils.setVisibilityIfChanged(holder.actionView, View.VISIBLE);
                holder.actionView.setText("退出");
                holder.actionView.setBackgroundResource(R.drawable.grey_btn_bg);
            }else {
                holder.nameView.setText(circle.getName());
                // GONE rather than INVISIBLE, so the button's space collapses in that row.
                AppUtils.setVisibilityIfChanged(holder.actionView, View.GONE);
            }


            // In this section join_tag always holds the circle and subscribe_tag is cleared. This
            // keeps a row recycled from section 1 from leaving a stale subscribe target for the
            // shared listener.
            holder.actionView.setTag(R.id.join_tag, circle);
            holder.actionView.setTag(R.id.subscribe_tag, null);


        } else if (section == 1) {
            // Section 1 uses smaller 12dp text and always shows the button with a fixed label on
            // grey. The tags are flipped so that only subscribe_tag holds the circle.
            holder.actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            holder.nameView.setText(circle.getName());

            AppUtils.setVisibilityIfChanged(holder.actionView, View.VISIBLE);
            holder.actionView.setText("取消关注");
            holder.actionView.setBackgroundResource(R.drawable.grey_btn_bg);

            holder.actionView.setTag(R.id.join_tag, null);
            holder.actionView.setTag(R.id.subscribe_tag, circle);
        }
        return convertView;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        // A fresh header is inflated on every call; convertView is not reused.
        View contentView = inflater.inflate(R.layout.pinned_header_list_view_section_header_item, parent, false);
        TextView header = (TextView) contentView;
        header.setText(sections.getHeader(section));

        // Section 1's header becomes the org notice layout, and the plain header text is added
        // only when the section has rows. For example, with zero rows only the notice shows. Every
        // other section gets the plain TextView.
        if (section == 1) {
            ViewGroup viewGroup;
            // With an organization set, the notice names it and a tap opens the feedback screen
            // for it. Without one, the notice prompts the user to set one and a tap opens
            // SetOrgActivity.
            if (AppModels.getInstance().getUserService().getAppOrganization() != null) {
                viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.my_circle_org_notice, null);
                contentView = viewGroup;
                TextView notice = (TextView) viewGroup.findViewById(R.id.notice);
                // Cleared first because the highlighted pieces are added with append.
                notice.setText("");
                notice.append(AppUtils.highlightText(AppModels.getInstance().getUserService().getAppOrganization().getName() + "圈子的成员可以加入以上相关圈子，若你有更好的圈子建议，请",
                        context.getResources().getColor(R.color.light_black)));
                notice.append(AppUtils.highlightText("提交给我们", context.getResources().getColor(R.color.green)));
                notice.append(AppUtils.highlightText("。", context.getResources().getColor(R.color.light_black)));

                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The organization is read again at click time, not captured when the
                        // header was built.
                        CircleFeedbackActivity.start(context, AppModels.getInstance().getUserService().getAppOrganization());
                    }
                });
                // addView places the header text after the notice's existing children.
                if (getCountForSection(section) > 0)
                    viewGroup.addView(header);
            } else {
                viewGroup = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.my_circle_org_notice, null);
                contentView = viewGroup;
                TextView notice = (TextView) viewGroup.findViewById(R.id.notice);
                notice.setText("");
                notice.append(AppUtils.highlightText("设置公司/学校后", context.getResources().getColor(R.color.green)));
                notice.append(AppUtils.highlightText("，可立即找到更多相关的圈子。",
                        context.getResources().getColor(R.color.light_black)));

                viewGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Casts the clicked view's context to Activity, so this header must be
                        // shown in an Activity context.
                        SetOrgActivity.start((Activity) v.getContext(), false);
                    }
                });
                if (getCountForSection(section) > 0)
                    viewGroup.addView(header);
            }
        } else {
            contentView = header;
        }
        return contentView;
    }

    /**
     * Stored as each row's plain tag. Its package-visible fields are filled once when the row is
     * inflated in getItemView.
     */
    public static class MyCircleViewHolder {
        TextView nameView;
        TextView actionView;
    }
}
