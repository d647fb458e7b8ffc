/*
 * Reports whether the device has a connected active network by asking ConnectivityManager again on
 * every isOnline call.
 */
package com.qualeto.android.mimi.models.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qualeto.android.mimi.app.MainApplication;

public class NetworkStatus {

	private ConnectivityManager connectivityManager;
	private NetworkInfo activeInfo;

	public NetworkStatus() {
		connectivityManager = (ConnectivityManager) MainApplication.getInstance().getSystemService(
				Context.CONNECTIVITY_SERVICE);
	}
	
	public boolean isOnline() {
		return isConnected(queryActiveNetwork());
	}

	public boolean isConnected(NetworkInfo info) {
		return info != null && info.isConnected();
	}

	private NetworkInfo queryActiveNetwork() {
		boolean done = false;
		int attempt = 0;
		// Retries getActiveNetworkInfo when it throws NullPointerException and rethrows on the
		// third failure; a null result counts as offline in isConnected.
		while (!done && attempt < 3) {
			try {
				activeInfo = connectivityManager.getActiveNetworkInfo();
				done = true;
			} catch (NullPointerException e) {
				attempt++;
				if (attempt >= 3) {
					throw e;
				}
			}
		}
		return activeInfo;
	}
}
