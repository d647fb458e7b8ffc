/*
 * On any broadcast, whatever its action, asks PushService to start with the keep-alive extra. That
 * extra makes the service reschedule its keep-alive alarm and then either resubscribe on a live
 * connection or reload the config and reconnect.
 */
package com.qualeto.android.mimi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qualeto.android.mimi.util.AppConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast receiver used to keep the push service running.
 */
public class PushServiceKeeper extends BroadcastReceiver {

    public static String ACTION_SERVICE_KEEPER = "com.qualeto.android.SERVICE_KEEPER";


    private Logger logger = LoggerFactory.getLogger(PushServiceKeeper.class);

    @Override
    public void onReceive(Context context, Intent intent) {

        logger.info("onReceive, keep service running.");
        PushService.startPushService(AppConstants.Actions.mqttServiceKeepAction);
    }

}
