package com.qualeto.android.mimi.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.ObserverResult;
import com.qualeto.android.mimi.models.support.NetworkStatus;

import java.util.Observable;

/**
 * Singleton that watches connectivity broadcasts and notifies observers with event 1, which
 * EventObserver maps to onNetworkEvent.
 */
public class ConnectivityMonitor extends Observable {
    private static ConnectivityMonitor instance;

    protected NetworkStatus networkState;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires only while NetworkStatus reports online, so going offline notifies no one.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && networkState.isOnline()) {
                notifyConnectivityChanged(new ObserverResult(Integer.valueOf(1), null));
            }
        }
    };

    /**
     * The receiver is registered on the application instance, and nothing here unregisters it.
     */
    private ConnectivityMonitor() {
        networkState = AppModels.getInstance().getNetworkStatus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        MainApplication.getInstance().registerReceiver(connectivityReceiver, filter);
    }

    public static ConnectivityMonitor getInstance() {
        if (instance == null) {
            instance = new ConnectivityMonitor();
        }

        return instance;
    }

    private void notifyConnectivityChanged(ObserverResult result) {
        // Without setChanged, notifyObservers does nothing.
        setChanged();
        notifyObservers(result);
    }
}
