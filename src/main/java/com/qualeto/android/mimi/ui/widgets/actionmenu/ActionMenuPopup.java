/*
 * Drop-down menu that wraps an ActionMenuAdapter in a ListView inside a focusable PopupWindow
 * 236dp wide. Item clicks from the adapter first dismiss the popup and then reach the listener set
 * here. Callers add items, call refresh to update the list, and show it below an anchor view.
 */
package com.qualeto.android.mimi.ui.widgets.actionmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.ActionBarMenu.MenuItemListener;
import com.qualeto.android.mimi.util.AppUtils;

public class ActionMenuPopup {
	private PopupWindow popup;
	private MenuItemListener itemClickListener;
	
	private ActionMenuAdapter adapter;
	
	private int yOffset;
	
	public ActionMenuPopup(Context context) {
		DisplayMetrics metric = context.getResources().getDisplayMetrics();
		
		// 16dp is converted to pixels once. show passes its negative as the vertical offset,
		// pulling the popup up over the anchor.
		yOffset = AppUtils.dpToPx(metric, 16.0F);
		
		adapter = new ActionMenuAdapter(context);
		adapter.setItemClickListener(new MenuItemListener() {
			@Override
			public void onItemSelected(ActionMenuItem menuItem) {
				// The popup is dismissed before the outer listener is called. Both steps are
				// skipped individually when their target is null.
				if (popup != null) {
					popup.dismiss();
				}
				
				if (itemClickListener != null) {
					itemClickListener.onItemSelected(menuItem);
				}
			}
		});
		
		ListView listView = (ListView) LayoutInflater.from(context).inflate(R.layout.action_bar_more_actions, null);
		listView.setAdapter(adapter);

		popup = new PopupWindow(listView, 
				AppUtils.dpToPx(metric, 236.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
		// PopupWindow needs a background drawable for outside-touch dismissal, and a transparent
		// one leaves the list's own appearance unchanged.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
	}
	
	public void setItemClickListener(MenuItemListener listener) {
		itemClickListener = listener;
	}
	
	public void addItem(ActionMenuItem menuItem) {
		adapter.addItem(menuItem);
	}

	public void clearItems() {
		adapter.clearItems();
	}

	/**
	 * Needed after addItem, which does not notify the adapter itself.
	 */
	public void refresh() {
		adapter.notifyDataSetChanged();
	}
	
	public void show(View anchor) {
		popup.showAsDropDown(anchor, 0, -yOffset);
	}
}
