/*
 * Drives a custom action bar: the title, subtitle and home button, a search mode that swaps the
 * title block for a search view, and a row of action item views. Callers collect items with
 * addItem, setupSearch or setupMoreMenu, then call renderItems, which inflates one view per item
 * into the actions layout and records it by key in itemViews so updateItem can find it later. Taps
 * on item views come back through onClick, which opens search or the overflow popup for the two
 * reserved keys and then passes the item to the MenuItemListener.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.ActionBarViewHolder;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuPopup;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActionBar菜单
 * 
 */
public class ActionBarMenu implements View.OnClickListener {

	/**
	 * Ordered items to render; created on the first addItem, so it stays null until then.
	 */
	private List<ActionMenuItem> items;
	/**
	 * View rendered for each item key, filled by renderItems and read by updateItem; an item with
	 * a repeated key overwrites the earlier mapping.
	 */
	private Map<String, View> itemViews;
	
	private ActionBarViewHolder views;
	
	/**
	 * True from openSearch until closeSearch; the home button reads it to decide what a tap does.
	 */
	private boolean searchOpen;

	private ActionMenuItem searchItem;
	private MenuItemListener itemListener;
	private ActionMenuPopup morePopup;
	private ActionMenuItem moreItem;
	private Context context;
	private InputMethodManager inputMethodManager;

	public ActionBarMenu(View actionBarView, Context context,
			InputMethodManager inputMethodManager) {
		this.views = new ActionBarViewHolder(actionBarView);
		this.context = context;
		this.inputMethodManager = inputMethodManager;

		this.itemViews = new HashMap<String, View>();
	}

	public void setHomeIcon(int iconResId) {
		views.getHomeButton().setImageResource(iconResId);
	}

	public void setTitle(String title) {
		views.getTitleView().setText(title);
	}

	public void setSubtitle(String subtitle) {
		views.getSubtitleView().setText(subtitle);
		// A null, empty or whitespace-only subtitle hides the view, so the title block does not
		// keep an empty line.
		AppUtils.setVisibilityIfChanged(views.getSubtitleView(), StringUtils.isBlank(subtitle) ? View.GONE : View.VISIBLE);
	}

	public void setNavClickListener(View.OnClickListener clickListener) {
		views.getTitleBlock().setOnClickListener(clickListener);
	}

	public void setNavIcon(final MenuCallback callback){
		// With no callback the home button is hidden, but it still gets a listener so search can
		// be closed if it is shown later.
		AppUtils.setVisibilityIfChanged(views.getHomeButton(), callback == null ? View.GONE : View.VISIBLE);
		views.getHomeButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (searchOpen) {
					closeSearch();
				} else if (callback != null) {
					callback.perform();
				}
			}
		});
	}

	public boolean isSearchOpen() {
		return searchOpen;
	}

	public void openSearch() {
		searchOpen = true;
		AppUtils.setVisibilityIfChanged(views.getSearchView(), View.VISIBLE);
		AppUtils.setVisibilityIfChanged(views.getTitleBlock(), View.GONE);
	}

	public void closeSearch() {
		searchOpen = false;
		AppUtils.setVisibilityIfChanged(views.getSearchView(), View.GONE);
		AppUtils.setVisibilityIfChanged(views.getTitleBlock(), View.VISIBLE);

		// Uses the search view's window token to hide the soft keyboard once the search field is
		// gone.
		AppUtils.hideSoftInput(inputMethodManager, views.getSearchView()
				.getWindowToken());
	}

	public void setItemListener(MenuItemListener itemListener) {
		this.itemListener = itemListener;
		// If the popup is built later, setupMoreMenu passes the listener on at that point, so the
		// two calls may come in either order.
		if (morePopup != null) {
			morePopup.setItemClickListener(itemListener);
		}
	}

	@Override
	public void onClick(View v) {
		// bindItem sets the tag and this listener only on enabled items, so the tag here is always
		// an ActionMenuItem.
		ActionMenuItem item = (ActionMenuItem) v.getTag();
		// The reserved keys do their own work and still fall through, so the listener is told
		// about them too.
		if (morePopup != null && "menuMore".equals(item.getKey())) {
			morePopup.show(v);
		}
		if ("menuSearch".equals(item.getKey())) {
			openSearch();
		}
		if (itemListener != null) {
			itemListener.onItemSelected(item);
		}
	}

	/**
	 * Returns whether there were any items; the popup is refreshed even when the list is empty.
	 */
	public boolean renderItems() {
		if (!AppUtils.isCollectionEmpty(items)) {
			itemViews.clear();
			for (ActionMenuItem item : items) {
				View itemView = createItemView(item);
				bindItem(itemView, item);
				itemViews.put(item.getKey(), itemView);
				views.getActionsLayout().addView(itemView);
			}
		}
		if (morePopup != null) {
			morePopup.refresh();
		}
		return !AppUtils.isCollectionEmpty(items);
	}

	public void clearItems() {
		if (!AppUtils.isCollectionEmpty(items)) {
			items.clear();
			views.getActionsLayout().removeAllViews();
		}
		if (morePopup != null) {
			morePopup.clearItems();
		}
	}

	public void addItem(String key, int iconResId, CharSequence title) {
		addItem(new ActionMenuItem(key, iconResId, title));
	}

	public void addItem(ActionMenuItem item) {
		if (items == null) {
			items = new ArrayList<ActionMenuItem>();
		}
		// Duplicates are judged by ActionMenuItem.equals; re-adding the same instance is a no-op.
		if (!items.contains(item)) {
			items.add(item);
		}
	}
	
	/**
	 * Acts only after renderItems has filled itemViews. It swaps the stored item by key, repaints
	 * the icon or text according to which view type was inflated, and rebinds the enabled state
	 * and click handling.
	 */
	public void updateItem(ActionMenuItem item){
		if(!itemViews.isEmpty()){
			View itemView = itemViews.get(item.getKey());
			if (itemView != null) {
				replaceItem(item);
				if (itemView instanceof ImageView) {
					((ImageView) itemView).setImageResource(item.getIconRes());
				} else if (itemView instanceof TextView) {
					((TextView) itemView).setText(item.getTitle());
				}
				bindItem(itemView, item);	
			}
		}
	}

	public void setupSearch(String hint, MimiSearchView.SearchListener searchListener) {
		views.getSearchView().setListener(searchListener);
		views.getSearchView().setHint(hint);

		// The search item is added once. Later calls change only the listener and the hint, and
		// hint serves as both the hint and the title.
		if (searchItem == null) {
			// The key "menuSearch" is the one onClick checks to open search.
			searchItem = new ActionMenuItem("menuSearch",
					R.drawable.ic_menu_search, hint);
			addItem(searchItem);
		}
	}

	/**
	 * Each call adds one sub-item to the popup. The same moreItem instance is passed to addItem
	 * each time, so the contains check keeps only one copy of it in the bar.
	 */
	public void setupMoreMenu(ActionMenuItem subItem) {
		if (moreItem == null) {
			moreItem = new ActionMenuItem("menuMore",
					R.drawable.ic_action_more,
					context.getString(R.string.action_more));
		}
		addItem(moreItem);
		if (morePopup == null) {
			morePopup = new ActionMenuPopup(context);
			if (itemListener != null) {
				morePopup.setItemClickListener(itemListener);
			}
		}
		morePopup.addItem(subItem);
	}

	private View createItemView(ActionMenuItem item) {
		View itemView;
		// An icon resource of 0 means no icon, so the item is shown as text with its title;
		// otherwise an image view is used.
		if (item.getIconRes() == 0) {
			// Inflating against the actions layout with attachToRoot false gives the view that
			// layout's params without adding it; renderItems adds it.
			TextView textView = (TextView) LayoutInflater.from(context)
					.inflate(R.layout.action_bar_menu_text_item,
							views.getActionsLayout(), false);
			textView.setText(item.getTitle());
			itemView = textView;
		} else {
			ImageView imageView = (ImageView) LayoutInflater.from(context)
					.inflate(R.layout.action_bar_menu_image_item,
							views.getActionsLayout(), false);
			imageView.setImageResource(item.getIconRes());
			itemView = imageView;
		}
		return itemView;
	}
	
	/**
	 * Replaces the first item whose key matches, compared null-safely; does nothing if the list is
	 * empty or no key matches.
	 */
	private void replaceItem(ActionMenuItem item){
		if(!AppUtils.isCollectionEmpty(items)){
			int count = items.size();
			for (int i = 0; i < count; i++) {
				ActionMenuItem temp = items.get(i);
				if (StringUtils.equals(temp.getKey(), item.getKey())) {
					items.set(i, item);
					return;
				}
			}	
		}
	}

	/**
	 * Enabled items get this as click listener and themselves as tag; disabled ones get neither
	 * and are shown disabled.
	 */
	private void bindItem(View itemView, ActionMenuItem item) {
		if (item.isEnabled()) {
			itemView.setOnClickListener(this);
			itemView.setTag(item);
		} else {
			itemView.setOnClickListener(null);
			itemView.setTag(null);
		}
		itemView.setEnabled(item.isEnabled());
	}

	public ActionBarViewHolder getViews() {
		return views;
	}

	public static interface MenuCallback {
		public void perform();
	}

	public static interface MenuItemListener {
		void onItemSelected(ActionMenuItem item);
	}
}
