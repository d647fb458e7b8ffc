/*
 * Base for tasks that call the server through the shared HttpHelper and receive a JSON envelope.
 * onResponse splits each response into its "data" and "extras" nodes and lets the extras trigger a
 * contact upload or a config reload. It then passes both nodes to onData, which by default
 * forwards to onPayload; subclasses override those hooks rather than onResult, which is final and
 * empty. onException sorts failures by type into toasts, a session-expired redirect, server
 * messages through onServerMessage, or the generic failure path. The silent flag suppresses most
 * toasts, and cancelled records whether the last cancel succeeded.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.HttpHelper;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedByInterruptException;
import java.util.concurrent.Future;

public abstract class ApiRequestTask extends BackgroundTask<JsonNode> {
	protected ToastHelper toast;
	/**
	 * When true, network, server and server-message toasts are suppressed; the session-expired
	 * toast and redirect still happen.
	 */
	protected boolean silent;
	protected AppModels appModel;
	protected PreferenceStore settings;
	protected HttpHelper api;

    /**
     * Reset to false by execute and set from the result of cancel, so only a successful cancel of
     * the current run mutes onError's timeout toast.
     */
    private boolean cancelled;

	protected ApiRequestTask(Context context) {
		this(context, null, false);
	}
	
	protected ApiRequestTask(Context context, boolean silent) {
	    this(context, null, silent);
	}
	
	protected ApiRequestTask(Context context, Handler handler) {
	    this(context, handler, false);
    }

	/**
	 * Every other constructor funnels here; preferences and the HTTP helper are taken from the
	 * AppModels singleton once, at construction.
	 */
	protected ApiRequestTask(Context context, Handler handler, boolean silent) {
	    super(context, handler);
	    this.silent = silent;
		this.toast = new ToastHelper(context);
		appModel = AppModels.getInstance();
		this.settings = appModel.getPreferenceStore();
		this.api = appModel.getHttpHelper();
	}

    @Override
    protected void onError(Exception exception) {
        // Only an uncancelled, non-silent socket timeout gets the network toast; every other case,
        // including a timeout after a successful cancel, goes to the inherited handling.
        if (!cancelled && exception instanceof SocketTimeoutException && !silent) {
            ToastHelper.showResText(context, R.string.toast_network_error, Toast.LENGTH_SHORT);
        } else {
            super.onError(exception);
        }
    }

    @Override
    public void execute() {
        cancelled = false;
        super.execute();
    }

    @Override
    public boolean cancel() {
        cancelled = super.cancel();
        return cancelled;
    }

    @Override
	protected final void onResponse(JsonNode response, Future<Void> future) {
		JsonNode data = null;
        JsonNode extras = null;
		// A null response still reaches onData, with null data and null extras, so the hooks must
		// accept nulls.
		if (response != null) {
			data = extractData(response);
            extras = response.get("extras");
            handleContacts(extras);
            handleConfig(extras);
		}
        onData(data, extras, future);
	}
	
	/**
	 * Final and empty, so results can be handled only through onResponse and its onData and
	 * onPayload hooks.
	 */
	@Override
	protected final void onResult(JsonNode result) {
	}
	
	protected JsonNode extractData(JsonNode response) {
        return response == null ? null : response.get("data");
    }
	
	/**
	 * Hook called from onException only for connection and no-internet failures, after any toast.
	 */
	protected void onFailed(Exception e) {
	    // Do nothing
	}
	
	protected void onData(JsonNode data, JsonNode extras, Future<Void> future) {
		onPayload(data, extras);
	}

	protected void onPayload(JsonNode payload, JsonNode extras) {
	    // Do nothing.
	}
	
	/**
	 * Blank text (null, empty or whitespace only) shows nothing; subclasses call this through
	 * super to keep the toast and then add their own failure handling.
	 */
	protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
		if (!silent && org.apache.commons.lang.StringUtils.isNotBlank(serverMsg)) {
		    toast.showText(serverMsg, Toast.LENGTH_SHORT);
		}
	}

    private void handleContacts(JsonNode extras) {
        if (extras != null) {
            JsonNode uploadContacts = extras.get("X-Upload-All-Contacts");
            // A missing header, or header text that BooleanUtils does not read as true, leaves the
            // upload off; the contact prompt must also have been shown.
            if (uploadContacts != null && org.apache.commons.lang.BooleanUtils.toBoolean(uploadContacts.textValue()) && PrePermissionHelper.isContactPromptShown()) {
                ContactUploader.getInstance().upload(ContactUploader.UploadType.NOTIFY);
            }
        }
    }

    private void handleConfig(JsonNode extras) {
        if (extras != null) {
            JsonNode configVersion = extras.get("X-App-Config-Version");
            if (configVersion != null) {
                String currentVersion = settings.getDeviceValue(String.class, "app_config_version", "bk5");
                // A config version header that differs from the stored one triggers a server
                // reload, but only while a user is logged in.
                if (!org.apache.commons.lang.StringUtils.equals(configVersion.textValue(), currentVersion) && AppModels.getInstance().getUserService().isLoggedIn()) {
                    AppConfigProvider.getInstance(getContext().getApplicationContext()).reloadFromServer();
                }
            }
        }
    }

	@Override
	protected final void onException(Exception exception) {
        // Each exception type takes exactly one branch; onFailed is called for the connection and
        // no-internet cases only, and onFailure only in the final branch.
        if (exception instanceof HttpHelper.ConnectionException) {
			logger.warn(exception.getMessage());
    		if (!silent) {
    			toast.showResText(R.string.toast_network_error, Toast.LENGTH_LONG);
            }
            onFailed(exception);
        } else if (exception instanceof HttpHelper.NoInternetException) {
            logger.warn(exception.getMessage());
            if (!silent) {
                toast.showResText(R.string.toast_network_offline, Toast.LENGTH_LONG);
            }
            onFailed(exception);
		} else if (exception instanceof HttpHelper.SessionExpiredException) {
            // This toast ignores silent; the redirect clears the back stack above
            // NavigationActivity and flags it with authenticationInvalid, but only when the
            // context is an Activity.
            ToastHelper.showResText(context, R.string.toast_authentication_invalid, Toast.LENGTH_SHORT);
            if (this.context instanceof Activity) {
                Intent intent = new Intent(context, NavigationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("authenticationInvalid", true);
                context.startActivity(intent);
            }
		} else if (exception instanceof HttpHelper.ClientException) {
			String msg = null;
            // Stays -1 when the error body or its code field is absent, and that value is what
            // onServerMessage receives.
            int errorCode = -1;
            HttpHelper.ClientException clientException = (HttpHelper.ClientException) exception;
			JsonNode err = clientException.getError();
			if (err != null) {
                JsonNode msgNode = err.get("msg");
				if (msgNode != null) {
					msg = msgNode.textValue();
                }
				JsonNode codeNode = err.get("code");
                if (codeNode != null) {
                    errorCode = codeNode.intValue();
                }
			}
			if (msg != null) {
				logger.warn(msg);
            }
            // Marks the profile as needing an update; UserProfileTask resets this flag to false
            // after a successful load.
            if (errorCode == MobileErrorCode.INADEQUATE_CREDIT_LEVEL.getCode()){
                settings.saveUserValue(true, "update_profile");
            }
			onServerMessage(clientException.getStatus(), errorCode, msg);
            // Only the contact header is honoured for client errors; the config-version header is
            // not checked on this path.
            handleContacts(clientException.getExtras());
		} else if (exception instanceof ApiErrors.ApiServerException) {
			logger.warn(exception.getMessage());
			if (!silent) {
				toast.showResText(R.string.toast_server_error, Toast.LENGTH_LONG);
			}
        } else if (exception instanceof ClosedByInterruptException) {
            // Routed to onError, which shows no timeout toast for this type and defers to the
            // inherited handling.
            onError(exception);
		} else {
            // EOFException is an IOException, so after being reported it also falls into the next
            // check and shows the server-error toast.
            if (exception instanceof EOFException) {
                EventReporter.reportEventWithValue(EventReporter.TrackEvent.EOF_EXCEPTION, "HttpAsyncTask EOF Exception");
            }
            if (exception instanceof IOException) {
                if (!silent) {
                    toast.showResText(R.string.toast_server_error, Toast.LENGTH_LONG);
                }
            } else if (!handleException(exception)) {
                logger.error(exception.toString(), exception);
                reportError(exception);
                onFailure(exception);
            }
		}
	}
}
