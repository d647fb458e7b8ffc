/*
 * Shows a list of image groups, opens one group's image grid on top of it, and returns the chosen
 * image's file path to the caller as the activity result. The picker fragment is added once in
 * onCreate. A group selection adds an ImageGalleryFragment into the same container. Back and the
 * home button remove that grid before they finish the activity. Media mount and scanner broadcasts
 * are received only between onStart and onStop, and they are passed on to whichever of the two
 * fragments is present, found by its class-name tag.
 */
package com.qualeto.android.album;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.qualeto.android.controller.activity.RoboBaseFragmentActivity;
import com.qualeto.android.mimi.R;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 图片选择器
 *
 */
public class GalleryPickerActivity extends RoboBaseFragmentActivity
		implements GalleryPickerFragment.OnGalleryPickerSelectedListener,
		ImageGalleryFragment.OnImageGallerySelectedListener {

	/**
	 * Result extra key under which onImageSelected returns the chosen image's absolute file path
	 * together with RESULT_OK.
	 */
	public static final String EXTRA_IMAGE_PATH = "imagePath";

	/**
	 * Created in onCreate and registered only between onStart and onStop, so media events arriving
	 * while the activity is stopped are never forwarded.
	 */
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gallery_picker);

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onReceiveMediaBroadcast(intent);
			}
		};

		// On recreation the fragment manager restores the fragments it already holds, so adding
		// the picker again here would stack a second copy.
		if (savedInstanceState == null) {
			GalleryPickerFragment pickerFragment = new GalleryPickerFragment();
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// The tag must be the class name because back() and onReceiveMediaBroadcast look the
			// fragment up by that exact tag.
			transaction.add(R.id.container, pickerFragment, GalleryPickerFragment.class.getName());
			transaction.commit();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Start watching unmount / rescan events
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		// The media actions carry file-scheme data, and a filter with no data scheme matches only
		// intents that have no data, so without this line none of them would arrive.
		filter.addDataScheme("file");
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReceiver(receiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		// Home first closes an open image grid, and the activity finishes only when the picker
		// list is already showing. In both cases the item counts as handled.
		if (id == android.R.id.home) {
			boolean backResult = back();
			if (!backResult) {
				finish();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back works the same way: it removes the grid if one is showing, and otherwise it falls
		// through to the default finish.
		boolean backResult = back();
		if (!backResult) {
			super.onBackPressed();
		}
	}

	@Override
	public void onGalleryGroupSelected(ImageGroup group) {
		// The grid is added into the same container above the picker, with no back-stack entry, so
		// back() has to remove it explicitly by its tag.
		ImageGalleryFragment galleryFragment = new ImageGalleryFragment();

		Bundle bundle = new Bundle();
		bundle.putString(ImageGalleryFragment.EXTRA_BUCKET_ID, group.getBucketId());
		galleryFragment.setArguments(bundle);

		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.add(R.id.container, galleryFragment, ImageGalleryFragment.class.getName());
		transaction.commit();

		// change the title of action bar
		setTitle(group.getName());
	}

	@Override
	public void onImageSelected(String imageUri) {
		try {
			String imagePath = Uri.parse(imageUri).getPath();
			File f = new File(imagePath);
			if (f.exists()) {
				Intent result = new Intent();
				result.putExtra(EXTRA_IMAGE_PATH, imagePath);
				setResult(RESULT_OK, result);
				finish();
			} else {
				// Thrown so that a file missing from disk reaches the same toast as any other
				// failure, which leaves the activity open for another pick.
				throw new FileNotFoundException();
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.toast_image_has_been_deleted, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The grid and the picker can both be present at once, the grid stacked above the list, so
	 * each one that is found gets the event.
	 */
	protected void onReceiveMediaBroadcast(Intent intent) {
        Fragment imageGalleryFragment =
				getFragmentManager().findFragmentByTag(ImageGalleryFragment.class.getName());
        if (imageGalleryFragment != null) {
            ((ImageGalleryFragment)imageGalleryFragment).onReceiveMediaBroadcast(intent);
        }

        Fragment galleryPickerFragment =
				getFragmentManager().findFragmentByTag(GalleryPickerFragment.class.getName());
        if (galleryPickerFragment != null) {
            ((GalleryPickerFragment)galleryPickerFragment).onReceiveMediaBroadcast(intent);
        }
    }

	/**
	 * Returns true after removing the image grid and restoring the album title. It returns false
	 * when only the picker was showing, so the caller falls back to finishing.
	 */
	private boolean back() {
		boolean isBackedUp = false;

		// find the image gallery fragment
		Fragment imageGalleryFragment =
				getFragmentManager().findFragmentByTag(ImageGalleryFragment.class.getName());
		if (imageGalleryFragment != null) {
			isBackedUp = true;

			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(imageGalleryFragment);
			transaction.commit();
			setTitle(getString(R.string.label_album));
		}

		return isBackedUp;
	}
}
