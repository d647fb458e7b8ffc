package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.service.UserService;

import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/** A secret written on the publishing screen, opened as the main screen opens it, is created on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PublishSecretTest extends StandInTest {

	@Test
	public void publishedSecretReachesTheServer() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);

		final PublishSecretActivity activity = Robolectric.buildActivity(PublishSecretActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishSecretActivity.class)
						.putExtra("postToFeedType", FeedType.CIRCLE)).setup().get();
		final String text = "published at " + System.nanoTime();
		((EditText) activity.findViewById(R.id.secret_content)).setText(text);
		shadowOf(activity).clickMenuItem(R.id.action_publish_secret);

		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String feeds = http.get("feeds", Collections.<String, Object>singletonMap("type", "FRIEND")).toString();
		assertTrue(feeds.contains(text));
	}
}
