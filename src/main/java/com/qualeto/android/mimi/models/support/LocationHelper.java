/*
 * Wraps a Baidu LocationClient that the first locate or request call creates lazily and that stop
 * tears down. Results arrive asynchronously in one shared listener, which saves whether the fix
 * was valid, hands it to the single pending callback, clears that callback and stops the client.
 * getLocation only reads the client's last known fix, converted to WGS84, and returns null until
 * the client exists.
 */
package com.qualeto.android.mimi.models.support;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationHelper {
	
	private final static Logger LOG = LoggerFactory.getLogger(LocationHelper.class);
	private LocationClient locationClient;
	/**
	 * Only one pending callback is held; a newer request replaces an unanswered earlier one.
	 */
	private LocationCallback callback;
	private BDLocationListener listener;
	private Application application;
	private PreferenceStore settings;
	
	
	public static interface LocationCallback {
		void onSuccess(BDLocation location);

		void onFailure();
	}

	public LocationHelper(){
		this.application = MainApplication.getInstance();
		settings = AppModels.getInstance().getPreferenceStore();
	}
	
	/**
	 *
	 *@param useFresh request a new location even if a valid one is cached
	 */
	public void locate(boolean useFresh){
		// No callback is set here, so a callback left by an earlier unanswered request still
		// receives this result.
		if (locationClient == null) {
			initClient();
		}
		if (useFresh) {
			requestFreshLocation();
		} else {
			BDLocation location = locationClient.getLastKnownLocation();
			if (!isValidLocation(location)) {
				requestFreshLocation();
			}
		}	
	}
	
	public void requestLocation(LocationCallback callback) {
		this.callback = callback;
		if (locationClient == null) {
			initClient();
		}
		requestFreshLocation();
	}

	public void requestLastKnown(LocationCallback callback) {
		this.callback = callback;
		if (locationClient == null) {
			initClient();
		}
		// A valid cached fix is delivered at once on the caller's thread and the callback is
		// cleared; otherwise the answer comes later through the listener.
		BDLocation location = locationClient.getLastKnownLocation();
		if (!isValidLocation(location)) {
			requestFreshLocation();
		} else {
			this.callback.onSuccess(location);
			this.callback = null;
		}
	}
	
	public String getCoordType(){
		return "WGS84LL";
	}
	
	/**
	 *@return the last known valid location after coordinate conversion, or null if there is none
	 */
	public BDLocation getLocation() {
		if (locationClient == null) {
			LOG.error("locationClient is null! " +
					"Did you tune on the \"Do not keep activities\" option in Developer options panel?");
			return null;
		}
		BDLocation originalLocation = locationClient.getLastKnownLocation();
		if (isValidLocation(originalLocation)) {
			// The converted coordinates are written into the object returned by
			// getLastKnownLocation before it is returned.
			CoordinateConverter2.Point2 wgs84Point = CoordinateConverter2.toWgs84(originalLocation.getLatitude(), originalLocation.getLongitude());
			originalLocation.setLatitude(wgs84Point.getLat());
			originalLocation.setLongitude(wgs84Point.getLng());
			return originalLocation;
		}
		return null;
	}

	public void stop() {
		if (locationClient != null) {
			if (locationClient.isStarted()) {
				locationClient.stop();
			}
			locationClient.unRegisterLocationListener(listener);
			// Nulling the client makes the next locate or request call build a new client and
			// register a new listener.
			locationClient = null;
		}
	}
	
	private void requestFreshLocation() {
		// The listener stops the client after every result, so each fresh request must start it
		// again.
		if (!locationClient.isStarted()) {
			locationClient.start();
		}
		locationClient.requestLocation();
	}
	
	private boolean isValidLocation(BDLocation location) {
		boolean result = false;
		// A null location is invalid; the listed type codes count as failed fixes and every other
		// code counts as valid.
		if (location != null) {
			int type = location.getLocType();
			// location types that carry no usable result
			if (type == 0 || type == BDLocation.TypeCriteriaException || type == 63 || type == 67
					|| (type >= 162 && type <= 167)
					|| type == 502 || type == 505 || type == 601 || type == 602
					|| (type >= 501 && type <= 700)) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}
	
	private void initClient() {
		if (locationClient == null) {	
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("WGS84");
			// The scan span is 3600000 / 4 = 900000.
			option.setScanSpan(3600000/4);
			option.setProdName( application.getResources().getString(R.string.app_name));
			option.setOpenGps(true);
			
			locationClient = new LocationClient(application.getApplicationContext());
			locationClient.setLocOption(option);
			listener = new BDLocationListener() {
				@Override
				public void onReceiveLocation(BDLocation result) {
					boolean valid = isValidLocation(result);
					// Validity is stored under "location_validation" before the callback runs.
					settings.saveDeviceValue(valid, "location_validation");
					if (callback != null) {
						if (valid) {
							callback.onSuccess(result);
						} else {
							callback.onFailure();
						}
					}
					callback = null;
					if (locationClient != null) {
						try {
							// A RuntimeException whose message contains both listed fragments is
							// logged and dropped; any other is rethrown.
							locationClient.stop();
						} catch (RuntimeException e) {
							String msg = e.getMessage();
							if (msg != null
									&& msg.contains("Unknown exception code:")
									&& msg.contains("msg null")) {
								LOG.error(e.toString(), e);
							} else {
								throw e;
							}
						}
					}
				}

				@Override
				public void onConnectHotSpotMessage(String arg0, int arg1) {
				}
			};
			locationClient.registerLocationListener(listener);
		}
	}
}
