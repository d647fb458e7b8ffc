/*
 * Lists organization and circle search results with the same gray type prefixes as the history
 * list. setItems copies the results into the adapter's own list. getView builds each title by
 * appending a prefix chosen by the circle's type, then the name, and leaves the bound Circle in
 * the row's plain tag.
 */
package com.qualeto.android.mimi.ui.apdaters.circle;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;

import java.util.ArrayList;
import java.util.List;

public class SearchOrgAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<Circle> items;
	
	/**
	 * Built once in the constructor. One gray span covers each whole prefix, including its
	 * trailing space.
	 */
	private SpannableString companyPrefix;

	private SpannableString schoolPrefix;
	
	private SpannableString circlePrefix;

	public SearchOrgAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		this.items = new ArrayList<Circle>();
		companyPrefix = new SpannableString("\u516c\u53f8 ");
		schoolPrefix = new SpannableString("\u5b66\u6821 ");
		circlePrefix = new SpannableString("\u5708\u5b50 ");
		ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(android.R.color.darker_gray));
		companyPrefix.setSpan(span, 0, "\u516c\u53f8 ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		schoolPrefix.setSpan(span, 0, "\u5b66\u6821 ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		circlePrefix.setSpan(span, 0, "\u5708\u5b50 ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	public void setItems(List<Circle> list) {
		// Copies the given entries into the adapter's own list, so later changes to the caller's
		// list do not show until setItems runs again. A null list means no rows.
		items.clear();
		if (list != null) items.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getCircle(position);
	}

	public Circle getCircle(int position) {
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_org_list_item, null);
			// The title TextView is cached under the holder_tag key, leaving the plain tag free
			// for the bound circle.
			convertView.setTag(R.id.holder_tag,
					convertView.findViewById(R.id.org));
		}
		Circle circle = getCircle(position);
		TextView holder = (TextView) convertView.getTag(R.id.holder_tag);
		// Cleared before appending so a recycled row doesn't keep its previous title.
		holder.setText("");
		if (circle instanceof OrganizationV2) {
			OrganizationV2 org = (OrganizationV2) circle;
			if (org.getType() == OrganizationType.COMPANY) {
				holder.append(companyPrefix);
			} else if (org.getType() == OrganizationType.SCHOOL) {
				holder.append(schoolPrefix);
			}
		} else if(circle instanceof CircleCategory) {
			holder.append(circlePrefix);
		}
		holder.append(circle.getName());

		// Each bind overwrites the plain tag with the current circle, so code reading the row's
		// tag gets the entry it now shows.
		convertView.setTag(circle);
		return convertView;
	}

}
