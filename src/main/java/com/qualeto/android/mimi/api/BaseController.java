/*
 * Base for API controllers: each instance takes the app-wide models, context, request manager,
 * JSON mapper and stores when constructed, and offers helpers to send a request plainly or under a
 * loading dialog, notify Observable observers and post events.
 */
package com.qualeto.android.mimi.api;

import android.content.Context;
import android.content.DialogInterface;

import com.qualeto.common.api.ApiErrors;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.ChatNotifier;
import com.qualeto.android.mimi.models.support.NetworkStatus;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.ApiRequest;
import com.qualeto.android.mimi.network.JsonApiResponse;
import com.qualeto.android.mimi.network.RequestManager;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.EventLoadingDialog;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ThreadUtils;

import java.util.Observable;

public abstract class BaseController extends Observable implements RequestManager.ResponseCallback {

    protected AppModels models = AppModels.getInstance();
    protected Context context = MainApplication.getInstance();
    protected RequestManager network = RequestManager.getInstance();

    protected ApiErrors jsonMapper = AppModels.getInstance().getJsonMapper();

    protected NetworkStatus networkStatus = AppModels.getInstance().getNetworkStatus();
    protected PreferenceStore settingsStore = AppModels.getInstance().getPreferenceStore();
    protected ChatNotifier chatNotifier = AppModels.getInstance().getChatNotifier();

    /**
     * setChanged must come first: Observable.notifyObservers does nothing unless the changed flag
     * is set, and it clears the flag after notifying.
     */
    protected void notifyChanged(Object tag) {
        setChanged();
        notifyObservers(tag);
    }


    /**
     * Sends with no dialog, so nothing cancels the request on the caller's behalf.
     */
    protected void sendRequest(ApiRequest request, RequestManager.ResponseCallback callback) {
        network.sendRequestWithCallback(request, callback);
    }

    protected void sendWithDialog(BaseMimiActivity activity, final ApiRequest request, final RequestManager.ResponseCallback callback) {
        sendWithDialog(activity, 0, request, callback);
    }

    /**
     * A message of 0 gives the dialog its default text; any other value is passed to the dialog as
     * its message. The activity supplies the event bus the dialog uses.
     */
    protected void sendWithDialog(BaseMimiActivity activity, int message, final ApiRequest request, final RequestManager.ResponseCallback callback) {
        EventLoadingDialog eventLoadingDialog;
        if (message == 0) {
            eventLoadingDialog = new EventLoadingDialog(activity, activity.getEventBus());
        } else {
            eventLoadingDialog = new EventLoadingDialog(activity, message, activity.getEventBus());
        }
        // Every dismissal cancels requests carrying this request's tag, whether the user closes
        // the dialog early or it is closed after the response.
        eventLoadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelRequests(request.getTag());
            }
        });
        eventLoadingDialog.show();

        final EventLoadingDialog dialog = eventLoadingDialog;
        network.sendRequestWithCallback(request, new RequestManager.ResponseCallback() {
            @Override
            public void onResponse(final ApiRequest request, final JsonApiResponse response) {
                // The caller's callback runs first, on whatever thread the request manager
                // delivers on, so the dialog stays visible until it returns.
                callback.onResponse(request, response);

                // 回调执行后在主线程关闭对话框
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                });
            }
        });
    }

    protected void cancelRequests(String tag) {
        network.cancel(tag);
    }

    protected void postEvent(Object event) {
        EventBusUtils.postEventAsync(event);
    }
}
