/*
 * Gives the app device identifiers: a device id and an IMEI fetched through the WMDevice native
 * library and cached after their first non-null result, and the Android ID read from system
 * settings on every call.
 */
package com.qualeto.android.info;

import android.provider.Settings;

import com.qualeto.android.mimi.app.MainApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device {
    private static final Logger LOGGER = LoggerFactory.getLogger(Device.class);
    /**
     * Stays false when loading the library fails, and then neither native getter below is ever
     * called.
     */
    private static boolean libraryLoaded = false;

    static {
        try {
            System.loadLibrary("WMDevice");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error("load libWMDevice.so failed", e);
        }
    }

    private static String deviceId;
    private static String imei;

    public static String getDeviceId() {
        // Returns null while the library is unloaded; a null native result is not cached, so the
        // next call asks again.
        if (deviceId == null && libraryLoaded) {
            deviceId = getDeviceId(MainApplication.getInstance());
        }
        return deviceId;
    }

    public static String getIMEI() {
        if (imei == null && libraryLoaded) {
            imei = getIMEI(MainApplication.getInstance());
        }
        return imei;
    }

    public static String getAndroidId() {
        return Settings.Secure.getString(MainApplication.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private static native String getDeviceId(Object object);

    private static native String getIMEI(Object object);
}
