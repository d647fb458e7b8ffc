package com.qualeto.android.mimi.ui.activities.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.authenticator.Country;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Picking the region of the phone number on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class RegionSelectionActivityTest {

	@Test
	public void pickedCountryBecomesTheRegionOfTheNumber() throws Exception {
		AuthenticatorActivity signIn = Robolectric.buildActivity(AuthenticatorActivity.class,
				AuthenticatorActivity.createIntent(RuntimeEnvironment.getApplication(), 1)).setup().get();
		assertEquals("+86", ((TextView) signIn.findViewById(R.id.region_code)).getText().toString());
		signIn.findViewById(R.id.region).performClick();
		ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
		assertEquals(RegionSelectionActivity.class.getName(), request.intent.getComponent().getClassName());

		RegionSelectionActivity regions = Robolectric.buildActivity(RegionSelectionActivity.class, request.intent).setup().get();
		ListView list = (ListView) regions.findViewById(R.id.region_list);
		for (long end = System.currentTimeMillis() + 30000; list.getAdapter() == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		ListAdapter adapter = list.getAdapter();
		assertTrue("countries not loaded", adapter != null && adapter.getCount() > 200);
		int hongKong = -1;
		for (int i = 0; i < adapter.getCount() && hongKong < 0; i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Country && "Hong Kong".equals(((Country) item).getName())) {
				hongKong = i;
			}
		}
		assertTrue("Hong Kong not listed", hongKong >= 0);
		shadowOf(list).performItemClick(hongKong);
		assertTrue(regions.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(regions).getResultCode());

		shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(regions).getResultIntent());
		assertEquals("+852", ((TextView) signIn.findViewById(R.id.region_code)).getText().toString());
	}
}
