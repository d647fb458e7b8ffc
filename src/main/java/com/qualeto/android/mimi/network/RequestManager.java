package com.qualeto.android.mimi.network;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.debug.DebugLogger;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.support.HttpHelper;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.common.api.ApiErrors;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs ApiRequests on a fixed pool of 25 threads. Each result is delivered on the main thread to
 * the request's own callback, or else to the callback registered for its URL.
 */
public class RequestManager {
    private static Logger logger = LoggerFactory.getLogger(RequestManager.class);

    private static RequestManager instance;

    private Executor executor = Executors.newFixedThreadPool(25);

    private HttpHelper httpClient;
    private PreferenceStore settings;
    private UserService userService;

    private Map<String, ResponseCallback> callbacks = new HashMap<String, ResponseCallback>();
    private Map<String, FutureTask<Void>> pendingTasks = new HashMap<String, FutureTask<Void>>();
    private Handler mainHandler;

    public static RequestManager getInstance() {
        if (instance == null) {
            instance = new RequestManager();
        }

        return instance;
    }

    private RequestManager() {
        httpClient = AppModels.getInstance().getHttpHelper();
        settings = AppModels.getInstance().getPreferenceStore();
        userService = AppModels.getInstance().getUserService();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Holds one callback per URL; registering the same URL again replaces the earlier callback.
     */
    public void register(String url, ResponseCallback callback) {
        callbacks.put(url, callback);
    }

    /**
     * Only URLs with a registered callback are accepted. Any other URL throws before anything is
     * queued.
     */
    public void send(ApiRequest request) {
        if (!callbacks.containsKey(request.getUrl())) {
            throw new UnsupportedOperationException("Unsupported cmd : " + request.getUrl());
        }

        submitTask(request);
    }

    /**
     * A callback set on the request takes priority over the URL-registered one, and no
     * registration is needed.
     */
    public void sendRequestWithCallback(ApiRequest request, ResponseCallback callback) {
        request.setCallback(callback);
        submitTask(request);
    }

    /**
     * The FutureTask is keyed by the request tag so cancelTask can find it. Requests that share a
     * tag overwrite each other's entry, so only the latest one can be cancelled.
     */
    public void submitTask(ApiRequest request) {
        RequestTask task = new RequestTask(this, httpClient, request);
        FutureTask futureTask = new FutureTask(task);
        executor.execute(futureTask);
        synchronized (pendingTasks) {
            pendingTasks.put(request.getTag(), futureTask);
        }
    }

    /**
     * A null tag is ignored, as is an unknown or finished tag. cancel(true) interrupts the worker
     * thread if the task is running.
     */
    public void cancel(String tag) {
        if (tag == null) {
            return;
        }

        synchronized (pendingTasks) {
            FutureTask task = pendingTasks.get(tag);
            if (task != null){
                task.cancel(true);
                pendingTasks.remove(tag);
            }
        }
    }

    /**
     * Called from the worker's finally block, so every task leaves the map whether it succeeded or
     * failed.
     */
    private void removeTask(ApiRequest request) {
        synchronized (pendingTasks) {
            pendingTasks.remove(request.getTag());
        }
    }

    /**
     * Starts a NOTIFY contact upload only when the header is present, its value passes the check,
     * and the contact prompt has been shown.
     */
    private void handleUploadContactsHeader(JsonNode extras) {
        if (extras != null) {
            JsonNode contactHeader = extras.get("X-Upload-All-Contacts");
            if (contactHeader != null) {
                if (org.apache.commons.lang.BooleanUtils.toBoolean(contactHeader.textValue()) && PrePermissionHelper.isContactPromptShown()) {
                    ContactUploader.getInstance().upload(ContactUploader.UploadType.NOTIFY);
                }
            }
        }
    }

    /**
     * Reloads the app config from the server, for a logged-in user only, when the header is present and its
     * comparison with the stored app_config_version fails.
     */
    private void handleConfigVersionHeader(JsonNode extras) {
        if (extras != null) {
            JsonNode appConfigVersionHeaderValue = extras.get("X-App-Config-Version");
            if (appConfigVersionHeaderValue != null) {
                String appConfigVersionValue = settings.getDeviceValue(String.class, "app_config_version", "bk5");
                if (!org.apache.commons.lang.StringUtils.equals(appConfigVersionHeaderValue.textValue(), appConfigVersionValue)) {
                    if (userService.isLoggedIn()) {
                        AppConfigProvider.getInstance(MainApplication.getInstance()).reloadFromServer();
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread. It applies the header side effects before invoking the callback,
     * and it always reports status 0.
     */
    private void dispatchSuccess(final ApiRequest request, final JsonNode json) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JsonNode data;
                JsonNode extras;
                // A null body still reaches the callback, with both data and extras set to null.
                if (json != null) {
                    data = json.get("data");
                    extras = json.get("extras");
                    handleUploadContactsHeader(extras);
                    handleConfigVersionHeader(extras);
                }
                else {
                    data = extras = null;
                }

                // The request's own callback wins. If neither callback exists, the result is
                // dropped.
                ResponseCallback callback = request.getCallback();
                if (callback == null) {
                    callback = callbacks.get(request.getUrl());
                }

                if (callback != null) {
                    callback.onResponse(request, new JsonApiResponse(0, null, data, extras));
                }
            }
        });
    }

    /**
     * An expired session logs the user out and shows a toast, then returns without invoking any
     * callback.
     */
    private void dispatchError(final ApiRequest request, final Exception e) {
        if (e instanceof HttpHelper.SessionExpiredException) {
            AppUtils.logoutAndNavigate();
            ToastHelper.showResText(MainApplication.getInstance(), R.string.toast_authentication_invalid, Toast.LENGTH_LONG);
            return;
        }

        // EOF is only reported here. As an IOException it still reaches the branch below and gets
        // code -1001.
        if (e instanceof EOFException) {
            EventReporter.reportEventWithValue(EventReporter.TrackEvent.EOF_EXCEPTION, "HttpProcessor EOF Exception");
        }

        // This default applies to exceptions not matched below. The local codes are -1000 offline,
        // -1001 connection or I/O failure, -1002 server error, -1005 interrupted and -1004
        // anything else.
        int statusCode = -1004;
        String errorMsg = null;
        JsonNode errData = null;

        if (e instanceof HttpHelper.ConnectionException) {
            statusCode = -1001;
            errorMsg = MainApplication.getInstance().getString(R.string.toast_network_error);
        }
        else if (e instanceof HttpHelper.NoInternetException) {
            statusCode = -1000;
            errorMsg = MainApplication.getInstance().getString(R.string.toast_network_offline);
        }
        else if (e instanceof ApiErrors.ApiServerException) {
            statusCode = -1002;
            errorMsg = MainApplication.getInstance().getString(R.string.toast_server_error);
        }
        else if (e instanceof InterruptedException) {
            statusCode = -1005;
        }
        else if (e instanceof HttpHelper.ClientException) {
            HttpHelper.ClientException clientException = (HttpHelper.ClientException)e;
            JsonNode errorNode = clientException.getError();
            if (errorNode != null) {
                final JsonNode errorMsgNode = errorNode.get("msg");
                if (errorMsgNode != null) {
                    errorMsg = errorMsgNode.textValue();
                }
                final JsonNode statusCodeNode = errorNode.get("code");
                if (statusCodeNode != null) {
                    statusCode = statusCodeNode.intValue();
                }
            }

            if (errorNode != null && errorNode.get("data") != null) {
                errData = errorNode.get("data");
            }
            // An insufficient credit level flags the user's profile for update.
            if (statusCode == MobileErrorCode.INADEQUATE_CREDIT_LEVEL.getCode()) {
                settings.saveUserValue(true, "update_profile");
            }
            if (errorMsg != null) {
                logger.warn(errorMsg, e);
            }
            // Client errors can carry extras too, so the contact-upload header is honoured on
            // failures. The config-version header is not checked on this path.
            handleUploadContactsHeader(clientException.getExtras());
        }
        else if (e instanceof IOException) {
            statusCode = -1001;
            errorMsg = MainApplication.getInstance().getString(R.string.toast_server_error);
        }

        // These are copied into final locals so the Runnable posted below can capture them.
        final int errCode = statusCode;
        final String errMessage = errorMsg;
        final JsonNode errData2 = errData;

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Callback lookup follows the same precedence as on success.
                ResponseCallback callback = request.getCallback();
                if (callback == null) {
                    callback = callbacks.get(request.getUrl());
                }

                if (callback != null) {
                    // Error responses never carry extras.
                    callback.onResponse(request, new JsonApiResponse(errCode, errMessage, errData2, null));
                }
            }
        });
    }

    /**
     * The Callable wrapped in a FutureTask and run on a pool thread. Every outcome goes back
     * through the manager.
     */
    private static class RequestTask implements Callable<Void> {
        protected RequestManager manager;
        protected HttpHelper client;
        protected ApiRequest request;

        public RequestTask(RequestManager manager, HttpHelper client, ApiRequest request) {
            this.manager = manager;
            this.client = client;
            this.request = request;
        }

        @Override
        public Void call() throws Exception {
            return execute();
        }

        public Void execute() {
            try {
                DebugLogger.log("net_request", request.getUrl());
                JsonNode json = null;

                // A null method throws here and is reported through dispatchError.
                switch (request.getMethod()) {
                    case GET:
                        json = client.getJson(request.getUrl(), request.getParams());
                        break;
                    case POST:
                        json = client.postForm(request.getUrl(), request.getParams());
                        break;
                    case MULTIPART_POST:
                        json = client.postMultipart(request.getUrl(), request.getParams());
                        break;
                }

                dispatchSuccess(request, json);
                DebugLogger.log("net_resutlt", json.toString());
            }
            catch (Exception e) {
                logger.warn(e.toString(), e);
                dispatchError(request, e);
            }
            finally {
                removeTask(request);
            }

            return null;
        }

        private void dispatchSuccess(ApiRequest request, JsonNode json) {
            manager.dispatchSuccess(request, json);
        }

        private void dispatchError(ApiRequest request, Exception e) {
            manager.dispatchError(request, e);
        }

        private void removeTask(ApiRequest request) {
            manager.removeTask(request);
        }
    }

    /**
     * Always invoked on the main thread.
     */
    public static interface ResponseCallback {
        void onResponse(ApiRequest request, JsonApiResponse response);
    }
}
