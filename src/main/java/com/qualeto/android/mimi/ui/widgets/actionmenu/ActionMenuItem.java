/*
 * Plain holder for one action menu entry: a string key, an optional icon resource id, a title and
 * an enabled flag that starts as true.
 */
package com.qualeto.android.mimi.ui.widgets.actionmenu;

public class ActionMenuItem {
	private String key;
	/**
	 * Stays 0 when a constructor without iconRes is used, unless setIconRes is called later.
	 */
	private int iconRes;
	private CharSequence title;
	private boolean enabled = true;
	
	public ActionMenuItem(String key) {
		this.key = key;
	}
	
	public ActionMenuItem(String key, int iconRes, CharSequence title) {
		this.key = key;
		this.iconRes = iconRes;
		this.title = title;
	}

	public ActionMenuItem(String key, CharSequence title) {
		this.key = key;
		this.title = title;
	}
	
	public String getKey() {
		return key;
	}
	
	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public CharSequence getTitle() {
		return title;
	}
	
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
