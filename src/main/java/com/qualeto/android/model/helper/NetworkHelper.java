package com.qualeto.android.model.helper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Answers from the active network, as the newer generation's NetworkStatus does.
 */
@Singleton
public class NetworkHelper {

	@Inject
	private ConnectivityManager connectivityManager;

	public boolean isConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWifiConnected() {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	@SuppressWarnings("deprecation")
	public boolean isBackgroundDataEnabled() {
		return connectivityManager.getBackgroundDataSetting();
	}
}
