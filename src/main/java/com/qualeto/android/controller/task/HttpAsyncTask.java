/*
 * Runs one HTTP request per execution and turns its JsonNode result into subclass hooks and user
 * feedback. A response is split into its "data" and "extras" members, and the extras may start a
 * contacts re-upload on the sync account or a remote config sync before onDataReceived gets both.
 * Failures are sorted by exception type into toasts, a return to the navigation screen,
 * onClientError, onNetworkError or onOwnException. backgroundWork silences most toasts, and
 * isCanceled keeps a cancelled request's timeout from being shown as a network error.
 */
package com.qualeto.android.controller.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.activity.NavigationActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.model.service.JacksonMapper;

import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Future;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public abstract class HttpAsyncTask extends BaseAsyncTask<JsonNode> {
	public static final String RESPONSE_FIELD_NAME_DATA = "data";
	private static final String ERROR_FIELD_CODE = "code";
	private static final String ERROR_FIELD_MSG = "msg";
	@Inject
	protected HttpHelper httpHelper;
	@Inject
	protected PreferencesHelper prefHelper;
	@Inject
	protected UserService userService;
	@Inject
	protected ContextToast contextToast;
	/**
	 * When true, the base class skips most failure toasts, but the authentication toast still
	 * appears.
	 */
	protected boolean backgroundWork;
	private boolean isCanceled;

	protected HttpAsyncTask(final Context context) {
		this(context, null, false);
	}

	protected HttpAsyncTask(final Context context, final boolean backgroundWork) {
		this(context, null, backgroundWork);
	}

	protected HttpAsyncTask(final Context context, final Handler handler) {
		this(context, handler, false);
	}

	protected HttpAsyncTask(final Context context, final Handler handler, final boolean backgroundWork) {
		super(context, handler);
		this.backgroundWork = backgroundWork;
	}

	@Override
	protected void onInterrupted(final Exception e) {
		// Only a timeout on a foreground task that was not stopped through cancel shows the toast;
		// all other interruptions go to the base handling.
		if (!isCanceled && e instanceof SocketTimeoutException && !backgroundWork) {
			ContextToast.show(context, R.string.toast_network_error, Toast.LENGTH_SHORT);
		} else {
			super.onInterrupted(e);
		}
	}

	@Override
	public void execute() {
		// Reset on each run so that an earlier cancel cannot hide this run's timeout.
		isCanceled = false;
		super.execute();
	}

	@Override
	public boolean cancel() {
		isCanceled = super.cancel();
		return isCanceled;
	}

	@Override
	protected final void onSuccess(final JsonNode node, final Future<Void> future) throws Exception {
		JsonNode data = null;
		JsonNode extras = null;
		// With a null node, data and extras stay null and the extras checks are skipped, but
		// onDataReceived still runs.
		if (node != null) {
			data = getResponseData(node);
			extras = node.get("extras");
			notifyUploadContacts(extras);
			notifyUpdateConfig(extras);
		}
		onDataReceived(data, extras, future);
	}

	/**
	 * Final and empty: subclasses receive results through onDataReceived instead.
	 */
	@Override
	protected final void onSuccess(final JsonNode t) throws Exception {
	}

	protected JsonNode getResponseData(final JsonNode node) {
		return node == null ? null : node.get(RESPONSE_FIELD_NAME_DATA);
	}

	/**
	 * Forwards to the two-argument form; override this one only when the future is needed, for
	 * example to ignore a cancelled run.
	 */
	protected void onDataReceived(final JsonNode data, final JsonNode extras, final Future<Void> future) throws Exception {
		onDataReceived(data, extras);
	}

	protected void onDataReceived(final JsonNode data, final JsonNode extras) throws Exception {
	}

	protected void onClientError(final int status, final int code, final String msg) {
		if (!backgroundWork) {
			contextToast.show("Error: status=" + status + ", code=" + code + ", msg=" + msg, Toast.LENGTH_SHORT);
		}
	}

	@Override
	protected final void onException(final Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.NetworkConnectionException) {
			logger.warn(e.getMessage());
			if (!backgroundWork) {
				contextToast.show(R.string.toast_network_error, Toast.LENGTH_LONG);
			}
			onNetworkError();
		} else if (e instanceof HttpHelper.NetworkErrorException) {
			logger.warn(e.getMessage());
			if (!backgroundWork) {
				contextToast.show(R.string.toast_network_offline, Toast.LENGTH_LONG);
			}
			onNetworkError();
		} else if (e instanceof HttpHelper.AuthenticationException) {
			// Shown even for background work; the navigation screen opens with clear-top and
			// authenticationInvalid only when the context is an Activity.
			ContextToast.show(context, R.string.toast_authentication_invalid, Toast.LENGTH_SHORT);
			if (context instanceof Activity) {
				final Intent intent = new Intent(context, NavigationActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("authenticationInvalid", true);
				context.startActivity(intent);
			}
		} else if (e instanceof HttpHelper.ClientException) {
			// An absent body or field leaves code -1 and msg null, giving a default toast like
			// "Error: status=400, code=-1, msg=null"; a non-numeric code node gives 0 from
			// Jackson's intValue.
			int code = -1;
			String msg = null;
			final HttpHelper.ClientException ce = (HttpHelper.ClientException) e;
			final JsonNode error = ce.getError();
			if (error != null) {
				final JsonNode msgNode = error.get(ERROR_FIELD_MSG);
				if (msgNode != null) {
					msg = msgNode.textValue();
				}
				final JsonNode codeNode = error.get(ERROR_FIELD_CODE);
				if (codeNode != null) {
					code = codeNode.intValue();
				}
			}
			if (msg != null) {
				logger.warn(msg);
			}
			onClientError(ce.getStatus(), code, msg);
			// Error responses get the contacts upload check but not the config version check.
			notifyUploadContacts(ce.getExtras());
		} else if (e instanceof JacksonMapper.JacksonException) {
			logger.warn(e.getMessage());
			if (!backgroundWork) {
				contextToast.show(R.string.toast_server_error, Toast.LENGTH_LONG);
			}
		} else if (e instanceof ClosedByInterruptException) {
			onInterrupted(e);
		} else {
			// Unless checkStorageFull handles it, the exception is logged, written to file and
			// passed to onOwnException.
			if (!checkStorageFull(e)) {
				logger.error(e.toString(), e);
				logToFile(e);
				onOwnException(e);
			}
		}
	}

	/**
	 * BooleanUtils.toBoolean accepts values such as "true", "yes" or "on"; upload type 2 is
	 * requested on the first contact sync account, and only an error is logged when none exists.
	 */
	private void notifyUploadContacts(final JsonNode extras) {
		if (extras != null) {
			final JsonNode node = extras.get("X-Upload-All-Contacts");
			if (node != null && BooleanUtils.toBoolean(node.textValue())) {
				final AccountManager accountManager = AccountManager.get(context);
				final Account[] accounts = accountManager.getAccountsByType(Constants.ContactSync.TYPE);
				if (accounts.length == 0) {
					logger.error("Fail to notify upload contacts because contact sync account doesn't exist!");
				} else {
					notifyUploadContacts(2, accounts[0], accountManager);
				}
			}
		}
	}

	/**
	 * Only raises the level stored in the account user data. With "1" stored and 2 requested, any
	 * contacts sync for the account is cancelled, "2" is stored and a manual sync is requested; a
	 * second request for 2 then does nothing. No stored value counts as lower than any type.
	 */
	protected void notifyUploadContacts(final int contactsUploadType, final Account account, final AccountManager accountManager) {
		final String uploadType = accountManager.getUserData(account, "contactsUploadType");
		if (uploadType == null || contactsUploadType > Integer.valueOf(uploadType)) {
			ContentResolver.cancelSync(account, ContactsContract.AUTHORITY);
			accountManager.setUserData(account, "contactsUploadType", String.valueOf(contactsUploadType));
			Utils.requestSyncContactsManually(account);
		}
	}

	/**
	 * A stored app_config_version that differs from the X-App-Config-Version extra, compared
	 * null-safely, starts a remote config sync.
	 */
	private void notifyUpdateConfig(final JsonNode extras) {
		if (extras != null) {
			final JsonNode node = extras.get("X-App-Config-Version");
			if (node != null) {
				final String prefConfigVersion = prefHelper.getPublic(String.class, "app_config_version", "bk5");
				if (!StringUtils.equals(node.textValue(), prefConfigVersion)) {
					AppConfigManager.getInstance(getContext().getApplicationContext()).syncFromRemote();
				}
			}
		}
	}

	protected void onNetworkError() {
	}
}
