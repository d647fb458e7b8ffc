package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.PublishBottomPan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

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

	/** The function pan's search, camera and album entries open the image search, the camera and the album. */
	@Test
	public void functionPanOffersSearchCameraAndAlbum() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "app";
		app.activityInfo.name = "app.Pick";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), app);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_PICK).setType(MediaStore.Images.Media.CONTENT_TYPE), app);
		Robolectric.setupContentProvider(ImagePickTest.Media.class, MediaStore.AUTHORITY);
		PublishSecretActivity activity = Robolectric.buildActivity(PublishSecretActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishSecretActivity.class)
						.putExtra("postToFeedType", FeedType.CIRCLE)).setup().get();
		StandIn.waitUntil(() -> activity.findViewById(R.id.container).isLaidOut());
		activity.findViewById(R.id.operation_bar_image_left).performClick();

		entry(activity, R.string.publish_bottom_pan_search).performClick();
		assertEquals(SearchImageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		entry(activity, R.string.publish_bottom_pan_camera).performClick();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		entry(activity, R.string.publish_bottom_pan_album).performClick();
		assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	/** A blur set on the effect pan counts as a change, so the blurred image is the one published. */
	@Test
	public void blurOnTheEffectPanCountsAsAChange() throws Exception {
		StandIn.signIn();
		users.checkAuthentication(true);
		PublishSecretActivity activity = Robolectric.buildActivity(PublishSecretActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishSecretActivity.class)
						.putExtra("postToFeedType", FeedType.CIRCLE)).setup().get();
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.container);
		StandIn.waitUntil(() -> container.getChildAt(container.getChildCount() - 1) instanceof PublishBottomPan);
		PublishBottomPan pan = (PublishBottomPan) container.getChildAt(container.getChildCount() - 1);
		pan.showEffectPan();
		((SeekBar) pan.findViewById(R.id.blur)).setProgress(10);
		assertFalse(pan.isStayTheSame());
	}

	private static View entry(Activity activity, int text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}
}
