package com.qualeto.android.controller.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.domain.NotificationResult;
import com.qualeto.android.model.entity.Notification;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.service.NotificationService;
import com.qualeto.mimi.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理通知
 */
public class NotificationManager extends BaseManager {
	private static final Logger logger = LoggerFactory.getLogger(NotificationManager.class);
	
	private static final String REQUEST_KEY_LOAD_NOTIFICATIONS = "loadNotifications";
	
	private static final String CMD_LOAD_NOTIFICATIONS = "notifications";
	private static final String EXTEND_INFO_KEY_NOTIFICATION_EVENT = "notificationEvent";
	
	private TypeReference<List<MobileNotification>> notificationsTypeRef;
	
	/**
	 * 传递事件类型
	 */
	public enum NotificationEvent {RELOAD, REFRESH, REMOVE, UPDATE};
	
	/**
	 * 初始化NotificationManager
	 */
	public NotificationManager(){
		// Must happen before any sendRequest with this command, or sendRequest throws. A later
		// manager registering the same command replaces this callback.
		httpProcessor.registerCallback(CMD_LOAD_NOTIFICATIONS, this);
		notificationsTypeRef = new TypeReference<List<MobileNotification>>(){};
	}
	
	/**
	 * http返回后的通知
	 */
	@Override
	public void onResponse(HttpRequest request, HttpJsonResponse response) {
		Map<String, Object> map = (Map<String, Object>) request.getExtendInfos();
		// The event is whatever refresh() or reload() stored, so the UI can tell which action a
		// result belongs to.
		NotificationEvent event = (NotificationEvent) map.get(EXTEND_INFO_KEY_NOTIFICATION_EVENT);
		if (response.getStatusCode() != 0) {
			// error 操作
			notifyUI(new NotificationResult(
					response.getStatusCode(), 
					response.getErrMsg(), 
					null,
					event));
		} else {
			JsonNode dataResponseNode = response.getData();
			NotificationResult notificationResult;
			try {
				// Any parse or conversion failure falls to the catch below and is reported with
				// -1004, the same value as the processor's unknown error.
				List<MobileNotification> mns =
						jacksonMapper.fromJson(dataResponseNode, notificationsTypeRef, "notifications");
				List<Notification> ns = new ArrayList<Notification>();
				for (MobileNotification mn: mns) {
					ns.add(new Notification(mn));
				}
				// success 操作
				notificationResult = new NotificationResult(
						0, 
						null, 
						ns, 
						event);
				// The notifications are stored only after the result is built. If storing throws,
				// the UI gets the failure result instead.
				NotificationService.getInstance().putNotifications(ns);
			} catch (Exception e) {
				logger.warn(e.toString(), e);
				notificationResult = new NotificationResult(
						-1004, 
						context.getString(R.string.toast_operation_failed),
						null, 
						event);
			}
			notifyUI(notificationResult);
		}
	}
	
	/**
	 * 重载所有notification
	 * @param needRefresh 是否需要刷新请求
	 */
	@SuppressWarnings("unchecked")
	public void reload(boolean needRefresh) {
		List<Notification> notifications = NotificationService.getInstance().getNotifications();
		if (notifications != null && !notifications.isEmpty()) {
			for (Notification notification: notifications) {
				// Cached notifications are marked read before they are shown.
				notification.setRead(true); //标记为已读
			}
			notifyUI(new NotificationResult(
					0,
					null, 
					notifications, 
					NotificationEvent.RELOAD));
			// The cached list is shown at once, and the server is asked only when a refresh is
			// requested.
			if (needRefresh) {
				// 虽然本地有数据但是还是需要刷新
				reload();
			}
		} else {
			// 本地无数据则直接刷新
			reload();
		}
	}
	
	/**
	 * refresh notifications
	 */
	public void refresh() {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_NOTIFICATION_EVENT, NotificationEvent.REFRESH);
		HttpRequest request = new HttpRequest(
				HttpRequest.Method.GET,
				CMD_LOAD_NOTIFICATIONS,
				REQUEST_KEY_LOAD_NOTIFICATIONS,
				Collections.<String, Object>emptyMap(),
				extendInfos);
		httpProcessor.sendRequest(request);
		// Status -1 tells the UI a load is in progress. Refresh and reload share one request key,
		// so only the newest of them can be cancelled by key.
		notifyUI(new NotificationResult(-1, null, null, NotificationEvent.REFRESH));
	}
	
	/**
	 * reload notifications
	 */
	private void reload() {
		Map<String, Object> extendInfos = new HashMap<String, Object>();
		extendInfos.put(EXTEND_INFO_KEY_NOTIFICATION_EVENT, NotificationEvent.RELOAD);
		HttpRequest request = new HttpRequest(
				HttpRequest.Method.GET,
				CMD_LOAD_NOTIFICATIONS,
				REQUEST_KEY_LOAD_NOTIFICATIONS,
				Collections.<String, Object>emptyMap(),
				extendInfos);
		httpProcessor.sendRequest(request);
		notifyUI(new NotificationResult(-1, null, null, NotificationEvent.RELOAD));
	}
	
	
	/**
	 * 根据secretId删除相应notification
	 * @param secretId
	 */
	public void removeNotificationBySecretId(String secretId){
		boolean result = NotificationService.getInstance().removeNotificationBySecretId(secretId);
		// The UI is notified only when the service reports that something changed.
		if(result)
			notifyUI(new NotificationResult(
					0, 
					null, 
					NotificationService.getInstance().getNotifications(), 
					NotificationEvent.REMOVE));
	}
	
	/**
	 * 更新相应notification
	 * @param secret
	 */
	public void updateNotificationWithSecret(Secret secret){
		boolean result = NotificationService.getInstance().updateNotificationWithSecret(secret,true);
		if(result)
			notifyUI(new NotificationResult(
					0, 
					null, 
					NotificationService.getInstance().getNotifications(), 
					NotificationEvent.UPDATE));
	}
	
	/**
	 * 更新相应notification
	 * @param notification
	 */
	public void updateNotification(Notification notification){
		boolean result = NotificationService.getInstance().updateNotification(notification);
		if(result)
			notifyUI(new NotificationResult(
					0, 
					null, 
					NotificationService.getInstance().getNotifications(), 
					NotificationEvent.UPDATE));
	}
	
	/**
	 * 清空数据
	 */
	@Override
	public void clear() {
		NotificationService.getInstance().clear();
	}
}
