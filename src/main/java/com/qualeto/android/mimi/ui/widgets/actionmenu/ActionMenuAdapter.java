/*
 * List adapter for an action menu. It holds ActionMenuItem objects, inflates one row per item
 * showing its title, and forwards row clicks to a MenuItemListener, using the item stored as the
 * row's tag. addItem does not notify the list but clearItems does, so callers must notify after
 * adding.
 */
package com.qualeto.android.mimi.ui.widgets.actionmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.ActionBarMenu.MenuItemListener;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ActionMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private MenuItemListener itemClickListener;
	
	private List<ActionMenuItem> items;
		
	@Override
	public Object getItem(int position) {
		return getActionItem(position);
	}

	public ActionMenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		
		items = new ArrayList<ActionMenuItem>();
	}
	
	public void setItemClickListener(MenuItemListener listener) {
		itemClickListener = listener;
	}
	
	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Does not call notifyDataSetChanged. ActionMenuPopup.refresh does that after items are added.
	 */
	public void addItem(ActionMenuItem menuItem) {
		items.add(menuItem);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	public ActionMenuItem getActionItem(int position) {
		return items.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item across clearItems or
		// reordering.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.action_bar_more_menu_item, parent, false);
			// The click listener is attached only when a row is first inflated. It reads the item
			// from the tag at click time, so a recycled row reports the item it was last bound to.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field is read at click time, so a listener set after rows exist still
					// receives clicks.
					MenuItemListener listener = itemClickListener;
					if (listener != null) {
						listener.onItemSelected((ActionMenuItem) v.getTag());
					}
				}
			});
		}
		
		ActionMenuItem menuItem = getActionItem(position);
		
		convertView.setTag(menuItem);
		
		TextView titleView = (TextView) convertView.findViewById(R.id.more_menu_item_title);
		// Only the title is bound here. The item's icon and enabled state are not used by this
		// adapter.
		titleView.setText(menuItem.getTitle());

		// the divider line is hidden under the last item
		AppUtils.setVisibilityIfChanged(convertView.findViewById(R.id.more_menu_item_line), (position == getCount() - 1) ? View.GONE : View.VISIBLE);
		
		return convertView;
	}
}
