package com.qualeto.android.controller.manager;

import android.content.Context;

/**
 * Manager Center
 * 处理事件管理
 */
public class ManagerCenter {

	private static ManagerCenter instance = null;
	
	/**
	 * Lazy singleton. Each manager is created on its first request.
	 */
	public static ManagerCenter getInstance() {
		if (null == instance)
			instance = new ManagerCenter();
		return instance;
	}
	
	private ManagerCenter() {}
	
	private FeedManager feedManager;
	private DiscoverManager discoverManager;
	private ChatManager chatManager;
	private NotificationManager notificationManager;
	private GroupChatManager groupChatManager;
	private GroupListManager groupListManager;
	private DraftManager draftManager;
	
	/**
	 * 取得feed管理事件
	 * 初始化
	 */
	public FeedManager getFeedManager() {
		if(feedManager == null)
			feedManager = new FeedManager();
		return feedManager;
	}
	
	/**
	 * 获取发现界面的操作事件管理
	 * 初始化
	 * @param context 
	 */
	public DiscoverManager getDiscoverManager(Context context) {
		// The context is used only on the first call. Later calls return the existing manager and
		// ignore the argument.
		if(discoverManager == null)
			discoverManager = new DiscoverManager(context);
		return discoverManager;
	}
	
	/**
	 * 获取message的操作事件
	 */
	public ChatManager getChatManager(){
		if(chatManager == null)
			chatManager = new ChatManager();
		return chatManager;
	}
	
	/**
	 * 取得notification管理事件
	 */
	public NotificationManager getNotificationManager(){
		if(notificationManager == null)
			notificationManager = new NotificationManager();
		return notificationManager;
	}
	
	/**
	 * 取得groupchat操作事件
	 */
	public GroupChatManager getGroupChatManager(){
		if(groupChatManager == null)
			groupChatManager = new GroupChatManager();
		return groupChatManager;
	}
	
	/**
	 * 取得groupList管理事件
	 */
	public GroupListManager getGroupListManager(){
		if(groupListManager == null)
			groupListManager = new GroupListManager();
		return groupListManager;
	}
	
	/**
	 * 取得draft管理事件
	 */
	public DraftManager getDraftManager(){
		if(draftManager == null)
			draftManager = new DraftManager();
		return draftManager;
	}
	
	/**
	 * 清空数据
	 */
	public void clear() {
		// Only managers that were created get cleared. Dropping the instance afterwards makes the
		// next getInstance build fresh managers, which register their callbacks again.
		if(feedManager!=null)
			feedManager.clear();
		if(discoverManager!=null)
			discoverManager.clear();
		if(chatManager!=null)
			chatManager.clear();
		if(notificationManager!=null)
			notificationManager.clear();
		if(groupChatManager!=null)
			groupChatManager.clear();
		if(groupListManager!=null)
			groupListManager.clear();
		if(draftManager!=null)
			draftManager.clear();
		instance=null;
	}
}
