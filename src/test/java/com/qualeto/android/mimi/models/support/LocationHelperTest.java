package com.qualeto.android.mimi.models.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.baidu.location.BDLocation;
import com.qualeto.android.mimi.models.AppModels;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Locating the user: the app's LocationHelper asks the Baidu location client (stand-in) for a fix. */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	@After
	public void clearPosition() {
		System.clearProperty("baidu.location");
	}

	private BDLocation[] request(LocationHelper helper, final boolean[] failed) {
		final BDLocation[] fix = new BDLocation[1];
		helper.requestLocation(new LocationHelper.LocationCallback() {
			@Override
			public void onSuccess(BDLocation location) {
				fix[0] = location;
			}

			@Override
			public void onFailure() {
				failed[0] = true;
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		return fix;
	}

	@Test
	public void theMachinesPositionReachesTheCallerAndIsRememberedAsValid() {
		System.setProperty("baidu.location", "31.2304,121.4737,25");
		LocationHelper helper = AppModels.getInstance().getLocationHelper();
		boolean[] failed = new boolean[1];
		BDLocation fix = request(helper, failed)[0];

		assertFalse(failed[0]);
		assertEquals(31.2304, fix.getLatitude(), 1e-9);
		assertEquals(121.4737, fix.getLongitude(), 1e-9);
		assertEquals(25f, fix.getRadius(), 0f);
		assertTrue(AppModels.getInstance().getPreferenceStore().getDeviceValue(Boolean.class, "location_validation", false));
	}

	@Test
	public void locationForRequestsKeepsLatitudeAndLongitudeInPlace() {
		System.setProperty("baidu.location", "31.2304,121.4737,25");
		LocationHelper helper = AppModels.getInstance().getLocationHelper();
		request(helper, new boolean[1]);
		BDLocation location = helper.getLocation();

		assertEquals(31.23, location.getLatitude(), 0.01);
		assertEquals(121.47, location.getLongitude(), 0.01);
	}

	@Test
	public void noFixCallsOnFailureAndLeavesNoLocation() {
		System.setProperty("baidu.location", "none");
		LocationHelper helper = AppModels.getInstance().getLocationHelper();
		boolean[] failed = new boolean[1];
		assertNull(request(helper, failed)[0]);

		assertTrue(failed[0]);
		assertNull(helper.getLocation());
		assertFalse(AppModels.getInstance().getPreferenceStore().getDeviceValue(Boolean.class, "location_validation", true));
	}
}
