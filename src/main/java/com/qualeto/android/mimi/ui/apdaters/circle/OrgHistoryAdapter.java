/*
 * Lists a user's past organizations and circles. Each title starts with a gray type prefix, and a
 * remove icon sits on each row. setItems swaps in a caller-owned list. getView binds a ViewHolder
 * that writes the bound Circle into the tags of both the row and the remove button. The adapter's
 * single onClick reads that tag and passes it to OrgActionListener, choosing the callback by the
 * clicked view's id.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;

import java.util.ArrayList;
import java.util.List;

public class OrgHistoryAdapter extends BaseAdapter implements
		View.OnClickListener {

	private LayoutInflater inflater;

	private List<Circle> items;

	private OrgActionListener listener;

	/**
	 * The three prefixes are built once in the constructor and reused in every bind. They share
	 * one gray ForegroundColorSpan that covers each whole prefix, including its trailing space.
	 */
	private SpannableString companyPrefix;

	private SpannableString schoolPrefix;
	
	private SpannableString circlePrefix;

	public OrgHistoryAdapter(Context context) {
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

	/**
	 * A null list is ignored and the current items stay. A non-null list is kept by reference, not
	 * copied.
	 */
	public void setItems(List<Circle> list) {
		if (list != null) {
			this.items = list;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return items == null ? -1 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getCircle(position);
	}

	public Circle getCircle(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.org_history_list_item,
					parent, false);
			holder = new ViewHolder(convertView);
			// The holder uses the keyed holder_tag slot because bind puts the Circle in the row's
			// plain tag.
			convertView.setTag(R.id.holder_tag, holder);
			// Listeners are attached only at inflation. The tags bind refreshes later keep a
			// recycled row's clicks pointing at its current circle.
			holder.removeButton.setOnClickListener(this);
			holder.itemView.setOnClickListener(this);
		} else {
			holder = (ViewHolder) convertView.getTag(R.id.holder_tag);
		}

		Circle item = getCircle(position);

		// Whether a row is last decides which divider it shows. With 3 items, only position 2 gets
		// line2.
		holder.bind(item, position == items.size() - 1);
		return convertView;
	}

	public void setListener(OrgActionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Clicks on any other id, or any click while no listener is set, are ignored.
		if (listener != null) {
			switch (v.getId()) {
			case R.id.remove:
				listener.onRemove((Circle) v.getTag());
				break;
			case R.id.org_item:
				listener.onItemClick((Circle) v.getTag());
				break;
			}
		}
	}

	private class ViewHolder {

		private TextView titleView;

		private ImageView removeButton;

		private View line1;

		private View line2;

		private View itemView;

		private ViewHolder(View itemView) {
			this.itemView = itemView;
			titleView = (TextView) itemView.findViewById(R.id.title);
			line1 = itemView.findViewById(R.id.line1);
			line2 = itemView.findViewById(R.id.line2);
			removeButton = (ImageView) itemView.findViewById(R.id.remove);
		}

		/**
		 * Clears the text first because the prefix and name are added with append, and a recycled
		 * row would otherwise keep its old title. An OrganizationV2 that is neither COMPANY nor
		 * SCHOOL, and any other Circle type, gets just the name.
		 */
		private void bind(Circle item, boolean isLast) {
			titleView.setText("");
			if (item instanceof OrganizationV2) {
				OrganizationV2 org = (OrganizationV2) item;
				if (org.getType() == OrganizationType.COMPANY) {
					titleView.append(companyPrefix);
				} else if (org.getType() == OrganizationType.SCHOOL) {
					titleView.append(schoolPrefix);
				}
			} else if(item instanceof CircleCategory) {
				titleView.append(circlePrefix);
			}
			titleView.append(item.getName());
				// Both dividers are set every time, because a recycled row may have been the last
				// row before.
				if (isLast) {
					AppUtils.setVisibilityIfChanged(line1, View.GONE);
					AppUtils.setVisibilityIfChanged(line2, View.VISIBLE);
				} else {
					AppUtils.setVisibilityIfChanged(line1, View.VISIBLE);
					AppUtils.setVisibilityIfChanged(line2, View.GONE);
				}
			itemView.setTag(item);
			removeButton.setTag(item);
		}
	}

	public static interface OrgActionListener {
		public void onRemove(Circle org);

		public void onItemClick(Circle org);
	}

}
