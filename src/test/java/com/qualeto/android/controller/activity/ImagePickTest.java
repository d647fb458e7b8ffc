package com.qualeto.android.controller.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.qualeto.android.QueryOnlyProvider;
import com.qualeto.android.album.GalleryPickerActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.model.domain.FeedType;
import com.qualeto.android.model.service.UserService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import roboguice.RoboGuice;

/** Images picked for a secret: searched on the server stand-in, or taken from the device's albums. */
@RunWith(RobolectricTestRunner.class)
public class ImagePickTest extends StandInTest {

	@Test
	public void searchedImageIsDownloadedForCroppingAndReturned() throws Exception {
		StandIn.signIn();
		RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(UserService.class).checkAuthentication(true);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		File upload = File.createTempFile("found", ".png");
		byte[] bytes = ("picture " + System.nanoTime()).getBytes("UTF-8");
		Files.write(upload.toPath(), bytes);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("content", "with a picture");
		params.put("file", upload);
		http.multipartPost("secret/create", params);

		PublishSecretActivity publish = Robolectric.buildActivity(PublishSecretActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PublishSecretActivity.class)
						.putExtra("postToFeedType", FeedType.CIRCLE)).setup().get();
		publish.clickOnSearch(null);
		Intent searchIntent = shadowOf(publish).getNextStartedActivity();
		assertEquals(SearchImageActivity.class.getName(), searchIntent.getComponent().getClassName());
		final SearchImageActivity search = Robolectric.buildActivity(SearchImageActivity.class, searchIntent).setup().get();
		GridView hotKeys = (GridView) search.findViewById(R.id.hot_search_keys);
		hotKeys.getAdapter().getView(0, null, hotKeys).performClick();
		assertEquals(hotKeys.getAdapter().getItem(0), ((MimiSearchView) search.findViewById(R.id.search_view)).getQuery());
		final AdapterView<?> grid = (AdapterView<?>) search.findViewById(R.id.grid_view);
		final View[] found = new View[1];
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = grid.getAdapter() == null || grid.getAdapter().getCount() < 2 ? null : grid.getAdapter().getView(0, null, grid);
				return found[0] != null;
			}
		});
		grid.performItemClick(found[0], 0, 0);

		final Intent[] crop = new Intent[1];
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				crop[0] = shadowOf(search).getNextStartedActivity();
				return crop[0] != null;
			}
		});
		assertEquals(CropImageActivity.class.getName(), crop[0].getComponent().getClassName());
		assertArrayEquals(bytes, Files.readAllBytes(new File(crop[0].getStringExtra("path")).toPath()));

		Intent cropped = new Intent().putExtra("path", "/tmp/cropped.jpg");
		shadowOf(search).receiveResult(crop[0], Activity.RESULT_OK, cropped);
		assertTrue(search.isFinishing());
		assertEquals("/tmp/cropped.jpg", shadowOf(search).getResultIntent().getStringExtra("path"));
	}

	/** The device's media store: one album, "Holiday", holding one picture. */
	public static class Media extends QueryOnlyProvider {
		static String picture;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			if (Arrays.asList(projection).contains(MediaStore.Images.Media.BUCKET_ID)) {
				cursor.addRow(new Object[] { "Holiday", "42" });
			} else if (Arrays.asList(projection).contains(MediaStore.Images.Media.DATA)
					&& (args.length == 3 || "42".equals(args[3]))) {
				cursor.addRow(new Object[] { 1, picture });
			}
			return cursor;
		}

		/** Scans a file the camera is to write, giving it a content address. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}
	}

	@Test
	public void pictureChosenFromAnAlbumIsReturned() throws Exception {
		Media.picture = File.createTempFile("holiday", ".jpg").getPath();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<GalleryPickerActivity> controller = Robolectric.buildActivity(GalleryPickerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), GalleryPickerActivity.class)).setup();
		final GalleryPickerActivity picker = controller.get();
		final ListView albums = (ListView) picker.findViewById(R.id.albums);
		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return albums.getAdapter().getCount() == 2;
			}
		});
		albums.performItemClick(null, 1, 0);
		assertEquals("Holiday", picker.getTitle().toString());

		StandIn.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid);
				return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
			}
		});
		AdapterView<?> grid = (AdapterView<?>) picker.findViewById(R.id.grid);
		grid.performItemClick(null, 0, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Media.picture, shadowOf(picker).getResultIntent().getStringExtra(GalleryPickerActivity.EXTRA_IMAGE_PATH));
		controller.pause().stop().destroy();
	}
}
