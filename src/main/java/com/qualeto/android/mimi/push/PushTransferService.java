/*
 * Rebroadcasts each payload handed over by PushService as a push-received broadcast.
 * onHandleIntent runs on the IntentService worker thread and copies all extras, so topic and
 * payload keep PushService's extra keys. setPackage limits delivery to this app's receivers, even
 * while the app is stopped.
 */
package com.qualeto.android.mimi.push;

import android.app.IntentService;
import android.content.Intent;

import com.qualeto.android.mimi.util.AppConstants;

public class PushTransferService extends IntentService {
    
    public PushTransferService() {
        this("PushTransferService");
    }

    public PushTransferService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent i = new Intent(AppConstants.Actions.pushMsgRecvdAction);
            i.putExtras(intent.getExtras());
            i.setPackage(getPackageName());
            i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            sendBroadcast(i);
        }

    }

}
