/*
 * Feed tabs, each carrying a display label returned by getName.
 */
package com.qualeto.android.mimi.models.entities.secret;

public enum FeedTab {
	NEWEST("最新"),
	HOTEST("最热");
	
	private String name;
	
	private FeedTab(String name){
		this.name = name;
	}
	
	public String getName(){
		return name;
	}
}
