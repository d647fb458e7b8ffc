package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.qualeto.android.controller.adapter.BlockedUserAdapter;
import com.qualeto.android.mimi.R;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blocked users screen lists the author of a secret that the user reported, as the server stand-in holds it. */
@RunWith(RobolectricTestRunner.class)
public class BlockedUserTest extends StandInTest {

	@Test
	public void reportedSecretsAuthorIsListed() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		String sid = http.post("secret/create", Collections.<String, Object>singletonMap("content", "rude words"))
				.get("data").get("secret").get("id").asText();
		StandIn.signIn();
		users.checkAuthentication(true);
		http.post("secret/report", Collections.<String, Object>singletonMap("sid", sid));

		BlockedUserActivity activity = Robolectric.buildActivity(BlockedUserActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BlockedUserActivity.class)).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		final BlockedUserAdapter adapter = (BlockedUserAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return adapter.getUsers() != null && !adapter.getUsers().isEmpty();
			}
		});
		assertEquals(sid, adapter.getUsers().get(0).getId());
	}
}
