package com.qualeto.android.controller.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.HttpJsonResponse;
import com.qualeto.android.model.domain.HttpRequest;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.RoboGuice;

/**
 * Http处理机
 * 异步http请求处理
 */
public class HttpProcessor {

	private static Logger logger = LoggerFactory.getLogger(HttpProcessor.class);	
	private static final String RESPONSE_FIELD_NAME_DATA = "data";
	private static final String ERROR_FIELD_MSG = "msg";
	private static final String ERROR_FIELD_CODE = "code";
	
	private static HttpProcessor instance;
	private Executor executor;
	private HttpHelper httpHelper;
	private PreferencesHelper prefHelper;
	private Map<String, HttpCallBack> mapCmdToCallBack;
	private Map<String, FutureTask<Void>> cacheFutures;
	private Handler handler;
	
	/**
	 * 取得实例
	 */
	public static HttpProcessor getInstance() {
		if (instance == null) {
			instance = new HttpProcessor();
		}
		return instance;
	}
	
	/**
	 * Http回调处理
	 */
	public interface HttpCallBack {
		void onResponse(HttpRequest request, HttpJsonResponse response);
	}
	
	/**
	 * 固定线程池
	 * 设置线程池个数
	 * 也就是同时处理请求线程个数
	 */
	private HttpProcessor() {
		// Up to 25 requests run at once; further requests wait in the pool's queue until a thread
		// frees up.
		this.executor = Executors.newFixedThreadPool(25);
		this.httpHelper = RoboGuice.getInjector(MainApplication.getContext()).getInstance(HttpHelper.class);
		this.prefHelper = RoboGuice.getInjector(MainApplication.getContext()).getInstance(PreferencesHelper.class);
		this.mapCmdToCallBack = new HashMap<String, HttpProcessor.HttpCallBack>();
		this.cacheFutures = new HashMap<String, FutureTask<Void>>();
		// Bound to the main looper, so every callback and every read of mapCmdToCallBack inside a
		// posted Runnable runs on the UI thread.
		this.handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * 注册callback
	 * @param cmd
	 * @param callBack
	 */
	public void registerCallback(String cmd, HttpCallBack callBack) {
		mapCmdToCallBack.put(cmd, callBack);
	}
	
	/**
	 * 发送请求
	 * 查看该请求是否在注册的cmd中，不在则抛出异常
	 * @param request
	 */
	public void sendRequest(HttpRequest request) {
		// Only commands registered beforehand are accepted. execute() skips this check.
		if (!mapCmdToCallBack.containsKey(request.getCmd())) {
			throw new UnsupportedOperationException("Unsupported cmd : " + request.getCmd());
		}		
		execute(request);
	}	
	
	/**
	 * 执行请求
	 * 把Task包装成FutureTask放入线程池执行，并按请求key缓存FutureTask以便取消
	 * @param request
	 */
	public void execute(HttpRequest request) {
		FutureTask<Void> future = new FutureTask<Void>(new Task(this, httpHelper, request));
		executor.execute(future);
		synchronized (cacheFutures) {
			// Keyed by request key, so a later request with the same key replaces the entry, and
			// cancelRequest then reaches only the newest one.
			cacheFutures.put(request.getKey(), future);
		}
	}
	
	/**
	 * 取消请求
	 * 并从cache中remove
	 * @param key
	 */
	public void cancelRequest(String key) {
		if (key != null) {
			synchronized (cacheFutures) {
				FutureTask<Void> future = cacheFutures.get(key);
				if (future != null) {
					// A task cancelled before it starts never runs, so no callback fires. If it is
					// running, the thread is interrupted, and an InterruptedException reaching
					// Task.call is reported as CANCELLED.
					future.cancel(true);
					cacheFutures.remove(key);
				}
			}
		}
	}
	
	/**
	 * 在finally中被调用
	 * 去掉cache请求
	 * @param request
	 */
	private void onFinally(HttpRequest request) {
		synchronized (cacheFutures) {
			cacheFutures.remove(request.getKey());
		}
	}
	
	/**
	 * 根据服务端返回的extras决定是否上传全部联系人
	 * @param extras
	 */
	private void notifyUploadContacts(JsonNode extras) {
		if (extras != null) {
			JsonNode node = extras.get("X-Upload-All-Contacts");
			// Only a text value such as "true", "yes" or "on" counts. A non-text node has no
			// textValue and reads as false.
			if (node != null && BooleanUtils.toBoolean(node.textValue())) {
				AccountManager accountManager = AccountManager.get(MainApplication.getContext());
				Account[] accounts = accountManager.getAccountsByType(Constants.ContactSync.TYPE);
				// Only the first contact sync account is used.
				if (accounts.length == 0) {
					logger.error("Fail to notify upload contacts because contact sync account doesn't exist!");
				} else {
					// The sync restarts only when no type is stored yet or the stored type is
					// below 2.
					notifyUploadContacts(
							2, 
							accounts[0], 
							accountManager);
				}
			}
		}
	}
	
	/**
	 * 处理成功的请求
	 * @param request
	 * @param responseNode
	 */
	private void handleSuccessResponse(final HttpRequest request, final JsonNode responseNode) {
		// Runs on the main thread. Data is null when the response or its "data" field is missing.
		handler.post(new Runnable() {
			@Override
			public void run() {
				JsonNode responseData = null;
				if (responseNode != null) {
					responseData = responseNode.get(RESPONSE_FIELD_NAME_DATA);
					JsonNode extras = responseNode.get("extras");
					notifyUploadContacts(extras);
					notifyUpdateConfig(extras);
				}
				HttpCallBack callBack = mapCmdToCallBack.get(request.getCmd());
				if (callBack != null) {
					callBack.onResponse(request, new HttpJsonResponse(0, null, responseData));
				}
			}
		});
	}
	
	/**
	 * 处理错误请求
	 * @param request
	 * @param e
	 */
	private void handleErrorResponse(final HttpRequest request, Exception e) {
		// The session is ended here and no callback is invoked for this request.
		if (e instanceof HttpHelper.AuthenticationException) { //验证信息失败
			Utils.logout();
			ContextToast.show(
					MainApplication.getContext(), 
					R.string.toast_authentication_invalid, 
					Toast.LENGTH_LONG);
		} else {
			// Any exception not matched below is reported as UNKNOWN.
			int errorCode = ErrorCode.UNKNOWN; // 未知异常
			String errorMsg = null;			
			if (e instanceof HttpHelper.NetworkConnectionException) { // 网络连接异常
				errorCode = ErrorCode.NETWORK_CONNECTION;
				errorMsg = MainApplication.getContext().getString(R.string.toast_network_error);
			} else if (e instanceof HttpHelper.NetworkErrorException) { // 网络连接不存在
				errorCode = ErrorCode.NETWORK_ERROR;				
				errorMsg = MainApplication.getContext().getString(R.string.toast_network_offline);
			} else if (e instanceof JacksonMapper.JacksonException) { // 解析失败
				errorCode = ErrorCode.JACKSON_DECODE;
				errorMsg = MainApplication.getContext().getString(R.string.toast_server_error);
			} else if (e instanceof InterruptedException) { // 线程中断异常
				errorCode = ErrorCode.CANCELLED;
			} else if (e instanceof HttpHelper.ClientException) {
				final HttpHelper.ClientException ce = (HttpHelper.ClientException) e;
				final JsonNode error = ce.getError();
				if (error != null) {
					JsonNode msgNode = error.get(ERROR_FIELD_MSG);
					if (msgNode != null) {
						errorMsg = msgNode.textValue();
					}
					JsonNode codeNode = error.get(ERROR_FIELD_CODE);
					if (codeNode != null) {
						// A code from the server replaces the local one. If the node is missing,
						// the code stays UNKNOWN.
						errorCode = codeNode.intValue();
					}
				}
				if (errorMsg != null) {
					logger.warn(errorMsg, e);
				}
				// Extras on a client error can still trigger a contacts upload, but a config
				// update is checked only on success.
				notifyUploadContacts(ce.getExtras());
			}
			final int finalErrorCode = errorCode;
			final String finalErrorMsg = errorMsg;
			handler.post(new Runnable() {
				@Override
				public void run() {
					HttpCallBack callBack = mapCmdToCallBack.get(request.getCmd());
					if (callBack != null) {
						callBack.onResponse(
								request, 
								new HttpJsonResponse(finalErrorCode, finalErrorMsg, null));
					}
				}
			});
						
		}				
	}
	
	/**
	 * 通知联系人上传
	 * 仅当新的上传类型大于账户中已记录的类型时，才取消当前同步并重新请求同步
	 * @param contactsUploadType
	 * @param account
	 * @param accountManager
	 */
	private void notifyUploadContacts(int contactsUploadType, Account account, AccountManager accountManager) {
		String uploadType = accountManager.getUserData(
				account, 
				"contactsUploadType");
		// An equal or lower type does nothing, so repeated notices do not restart an upload
		// already at this level.
		if (uploadType == null || 
			contactsUploadType > Integer.valueOf(uploadType)) {
			ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
			accountManager.setUserData(
					account, 
					"contactsUploadType", 
					String.valueOf(contactsUploadType));
			Utils.requestSyncContactsManually(account);
		}				
	}
	
	/**
	 * 通知配置更新
	 * @param extras
	 */
	private void notifyUpdateConfig(JsonNode extras) {
		if (extras != null) {
			JsonNode node = extras.get("X-App-Config-Version");
			if (node != null) {		
				String prefConfigVersion = prefHelper.getPublic(
						String.class, 
						"app_config_version", 
						"bk5");					
				// Any mismatch, including a missing header text, starts a remote sync, not only a
				// newer version.
				if (!StringUtils.equals(node.textValue(), prefConfigVersion)) {
					AppConfigManager.getInstance(MainApplication.getContext()).syncFromRemote();
				}
			}
		}
	}
	
	/**
	 * 错误码
	 */
	private static class ErrorCode {
		/**
		 * Negative values keep local failures apart from 0, which callers treat as success.
		 */
		public static final int NETWORK_ERROR = -1000; // 网络不存在
		public static final int NETWORK_CONNECTION = -1001; // 网络连接异常
		public static final int JACKSON_DECODE = -1002; // json格式错误
		public static final int UNKNOWN = -1004; // 未知错误
		public static final int CANCELLED = -1005; // 线程中断
	}
	
	/**
	 * 任务线程
	 */
	private static class Task implements Callable<Void> {
		protected HttpProcessor parent;
		protected HttpHelper httpHelper;
		protected HttpRequest request;
		
		public Task(HttpProcessor parent,			
				HttpHelper httpHelper,
				HttpRequest request) {
			this.parent = parent;
			this.httpHelper = httpHelper;
			this.request = request;
		}

		@Override
		public Void call() throws Exception {
			JsonNode response = null;
			try {
				// A method outside these three cases leaves the response null and is still
				// reported as success with null data.
				switch(request.getMethod()) {
				case GET:
					response = httpHelper.get(request.getCmd(), request.getParams());
					break;
				case POST:
					response = httpHelper.post(request.getCmd(), request.getParams());
					break;
				case MULTIPART_POST:
					response = httpHelper.multipartPost(request.getCmd(), request.getParams());
					break;
				}
				doComplete(request, response);
			} catch (Exception e) {
				logger.error(e.toString(), e);
				doException(request, e);
			} finally {
				// Runs after success, error or interruption, so the key no longer maps to a
				// finished task.
				doFinally(request);
			}
			return null;
		}
		
		private void doComplete(HttpRequest request, JsonNode response) {
			parent.handleSuccessResponse(request, response);
		}
		
		private void doException(HttpRequest request, Exception e) {
			parent.handleErrorResponse(request, e);
		}
		
		private void doFinally(HttpRequest request) {
			parent.onFinally(request);
		}
	}
	
	/**
	 * 清空实例
	 */
	public void clear() {
		// This only drops the static reference. The next getInstance builds a new processor with
		// no registered callbacks, so managers must be created again to register.
		instance = null;
	}
}
