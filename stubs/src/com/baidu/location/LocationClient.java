// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location). There is no positioning
// service here: the position is the setting "baidu.location" (Java system property) or BAIDU_LOCATION
// (environment), "latitude,longitude[,radius]" in the coordinate type the option asks for, or "none"
// for no fix (type 62). Default: 39.9087,116.3975,30. Each requestLocation() of a started client posts
// one fix to the registered listeners on the main thread, as the SDK does.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationClient {
	public static final String SETTING = "baidu.location";
	private static final String DEFAULT_POSITION = "39.9087,116.3975,30";
	private static final Logger LOG = LoggerFactory.getLogger(LocationClient.class);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private BDLocation lastLocation;
	private boolean started;

	public LocationClient(Context context) {
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * @return 0 when a fix is on its way, 1 when the client is not started
	 */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = locate();
				lastLocation = location;
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
					listener.onReceiveLocation(new BDLocation(location));
				}
			}
		});
		return 0;
	}

	/** The last fix reported, a new copy on each call; null before the first. */
	public BDLocation getLastKnownLocation() {
		return lastLocation == null ? null : new BDLocation(lastLocation);
	}

	private BDLocation locate() {
		String value = System.getProperty(SETTING);
		if (value == null) {
			value = System.getenv("BAIDU_LOCATION");
		}
		if (value == null) {
			value = DEFAULT_POSITION;
		}
		BDLocation location = new BDLocation();
		location.setCoorType(option.getCoorType());
		location.setLocType(BDLocation.TypeCriteriaException);
		String[] parts = value.split(",");
		if (parts.length >= 2) {
			try {
				location.setLatitude(Double.parseDouble(parts[0].trim()));
				location.setLongitude(Double.parseDouble(parts[1].trim()));
				location.setRadius(parts.length > 2 ? Float.parseFloat(parts[2].trim()) : 30f);
				location.setLocType(BDLocation.TypeGpsLocation);
			} catch (NumberFormatException e) {
				LOG.warn("{} is not \"latitude,longitude[,radius]\": {}", SETTING, value);
			}
		}
		LOG.debug("location fix: type {} at {},{}", location.getLocType(), location.getLatitude(), location.getLongitude());
		return location;
	}
}
