package com.qualeto.android.mimi;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The code names some resources by their raw ids ("drawable://2130837706"): the build keeps them. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void rawIdsInTheCodeNameTheSameResources() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		assertEquals("ic_friend_impression_avatar_default", res.getResourceEntryName(2130837706));
		assertEquals("activity_account_guidance", res.getResourceEntryName(R.layout.activity_account_guidance));
		assertEquals(0x7f030006, R.layout.activity_account_guidance);
		assertEquals(0x7f050001, R.raw.countries);
	}
}
