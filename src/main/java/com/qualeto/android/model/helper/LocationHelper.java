/*
 * Wraps the Baidu LocationClient in an injected singleton. The client is built lazily on the first
 * request, started on demand and stopped again by its listener after each fix. The listener stores
 * whether the fix was usable in public preferences and hands it once to the callback set by the
 * latest requestLocation(OnReceiveLocation) call. getLocation reads the client's last known fix,
 * drops unusable ones and converts the rest from gcj02 to WGS84. It returns null before the first
 * request and after stopLocation.
 */
package com.qualeto.android.model.helper;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.CoordinateConverter2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class LocationHelper {
    /**
     * Fifteen minutes in milliseconds (900000), passed to the client as its scan interval.
     */
    private static final long SCAN_SPAN = 15 * 60 * 1000;
    private static final Logger logger = LoggerFactory.getLogger(LocationHelper.class);

    @Inject
    private Application application;
    @Inject
    private PreferencesHelper preferenceHelper;
    private LocationClient locationClient;
    private BDLocationListener locationListener;
    private OnReceiveLocation onReceiveLocation;

    private void initLocation() {
        if (locationClient == null) {
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("gcj02");
            option.setScanSpan((int) SCAN_SPAN);
            option.setProdName(application.getResources().getString(R.string.app_name));
            locationClient = new LocationClient(application.getApplicationContext());
            locationClient.setLocOption(option);
            locationListener = new BDLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation location) {
                    boolean isLocationValid = isLocationValid(location);
                    // The validity flag is saved for every fix, whether or not a callback is
                    // waiting.
                    preferenceHelper.savePublic(isLocationValid, "location_validation");
                    if (onReceiveLocation != null) {
                        if (isLocationValid) {
                            onReceiveLocation.onReceiveLocation(location);
                        } else {
                            onReceiveLocation.onLostLocation();
                        }
                    }
                    // The callback is one-shot; later fixes notify nobody until a new callback is
                    // registered.
                    onReceiveLocation = null;
                    // Stopping after each fix keeps the client idle between requests; the private
                    // requestLocation starts it again.
                    if (locationClient != null) {
                        try {
                            locationClient.stop();
                        } catch (RuntimeException e) {
                            String msg = e.getMessage();
                            // A RuntimeException whose message contains both fragments is only
                            // logged; any other is rethrown.
                            if (msg != null && msg.contains("Unknown exception code:") && msg.contains("msg null")) {
                                logger.error(e.toString(), e);
                            } else {
                                throw e;
                            }
                        }
                    }
                }
            };
            locationClient.registerLocationListener(locationListener);
        }
    }

    /**
     * Without forceUpdate, a request is made only when the last known fix is missing or unusable.
     */
    public void requestLocation(boolean forceUpdate) {
        if (locationClient == null) {
            initLocation();
        }
        if (forceUpdate) {
            requestLocation();
        } else {
            BDLocation location = locationClient.getLastKnownLocation();
            if (!isLocationValid(location)) {
                requestLocation();
            }
        }
    }

    /**
     * Replaces any callback still waiting, so an earlier caller is never notified.
     */
    public void requestLocation(OnReceiveLocation onReceiveLocation) {
        if (locationClient == null) {
            initLocation();
        }
        this.onReceiveLocation = onReceiveLocation;
        requestLocation();
    }

    /**
     * Names WGS84 because getLocation converts before returning, even though the client is set up
     * for gcj02.
     */
    public String getCoordType() {
        return "WGS84LL";
    }

    private void requestLocation() {
        if (!locationClient.isStarted()) {
            locationClient.start();
        }
        locationClient.requestLocation();
    }

    /**
     * A fix counts as usable when it is non-null and its type code is not 0, 62, 63 or 67, and
     * does not fall in 162–167 or 501–700.
     */
    private boolean isLocationValid(BDLocation location) {
        return location != null
                && location.getLocType() != 0
                && location.getLocType() != 62
                && location.getLocType() != 63
                && location.getLocType() != 67
                && (location.getLocType() < 162 || location.getLocType() > 167)
                && location.getLocType() != 502
                && location.getLocType() != 505
                && location.getLocType() != 601
                && location.getLocType() != 602
                && (location.getLocType() < 501 || location.getLocType() > 700);
    }

    /**
     * Returns null when no client exists or the last fix is unusable; otherwise the latitude and
     * longitude of the object returned by the client are overwritten in place.
     */
    public BDLocation getLocation() {
        BDLocation location;
        if (locationClient == null) {
            logger.error("locationClient is null! " //
                    + "Did you tune on the \"Do not keep activities\" option in Developer options panel?");
            location = null;
        } else {
            location = locationClient.getLastKnownLocation();

            if (!isLocationValid(location)) {
                location = null;
            } else {
                // The client reports gcj02 coordinates; convert them to WGS84
                CoordinateConverter2.Point2 wgs84Coordinates = CoordinateConverter2
                        .toWgs84(location.getLatitude(), location.getLongitude());
                location.setLatitude(wgs84Coordinates.getLat());
                location.setLongitude(wgs84Coordinates.getLng());
            }
        }

        return location;
    }

    /**
     * Unregisters the listener and drops the client, so the next request builds a fresh one and
     * getLocation returns null until then.
     */
    public void stopLocation() {
        if (locationClient != null) {
            if (locationClient.isStarted()) {
                locationClient.stop();
            }
            locationClient.unRegisterLocationListener(locationListener);
            locationClient = null;
        }
    }

    public static interface OnReceiveLocation {
        public void onReceiveLocation(BDLocation location);

        public void onLostLocation();
    }
}
