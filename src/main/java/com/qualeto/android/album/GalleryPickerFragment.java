/*
 * Builds the list of image groups on a background thread and delivers each group to the UI thread
 * through a Handler, which adds it to the adapter. The worker runs three passes: it checks whether
 * the media scanner is running, it fills the two fixed groups (all images and camera), and it then
 * reads every distinct bucket from MediaStore. The volatile mAbort flag lets abortWorker stop the
 * worker between passes, and join waits for it to finish. Media broadcasts go through rebake,
 * which tears down and restarts this work only when the unmounted or scanning state changes. When
 * the last pass ends, the fragment shows an empty view for zero groups or opens the single group
 * directly.
 */
package com.qualeto.android.album;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 显示图片集合(图片集合的名称需要显示)
 *
 */
public class GalleryPickerFragment extends Fragment {

	/**
	 * Used only to log an interrupted join in abortWorker.
	 */
	private static final Logger logger = LoggerFactory.getLogger(GalleryPickerFragment.class);

	/**
	 * Static, so these two group objects are shared by every instance and are mutated in place by
	 * checkImageGroup. The null bucket id marks the all-images entry.
	 */
	private static final ImageGroup[] localImageGroups = {
		// first one is all local images
		new ImageGroup(null, "所有图片"),
		// second one is camera album
		new ImageGroup(ImageManager.CAMERA_IMAGE_BUCKET_ID, "用相机拍摄的照片")
	};

	private ListView albumsListView;
	private GalleryPickerAdapter adapter;
	private OnGalleryPickerSelectedListener callback;

	// Gallery states
	private View mNoImagesView;
	private Dialog mMediaScanningDialog;
	/**
	 * Last known storage and scanner state. rebake compares incoming events against these so that
	 * repeated events cause no rework.
	 */
	private boolean mUnmounted;
	private boolean mScanning;

	// Thread
	private Handler handler = new Handler();
	private Thread mWorkerThread;
	/**
	 * Volatile because the main thread writes it in abortWorker while the worker thread reads it
	 * between passes.
	 */
	private volatile boolean mAbort;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_gallery_picker, container, false);

		albumsListView = (ListView) root.findViewById(R.id.albums);
		albumsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageGroup group = adapter.getItem(position);
				// The adapter item is handed to the host, which opens that group's image grid.
				callback.onGalleryGroupSelected(group);
			}
		});

		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
            // Fails fast with a clear message if the host does not implement the listener, since
            // every group tap goes through this callback.
            callback = (OnGalleryPickerSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnGalleryPickerSelectedListener");
        }
	}

	public void onReceiveMediaBroadcast(Intent intent) {
        final String action = intent.getAction();

        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            // mounted events are ignored
        } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            rebake(true, false);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
            rebake(false, true);
        } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            rebake(false, false);
        } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
            rebake(true, false);
        }
    }

	private void rebake(boolean unmounted, boolean scanning) {
        // Does nothing unless the state changes. For example, SCANNER_STARTED while idle aborts
        // the worker and may show the dialog. A later SCANNER_FINISHED then changes the state back
        // to (false, false), hides the empty view and restarts the worker.
        if (unmounted != mUnmounted || scanning != mScanning) {
            // Must run before the state changes, because it joins the worker and clears the
            // adapter, and updateScanningDialog then reads the adapter count.
            abortWorker();

            mUnmounted = unmounted;
            mScanning = scanning;
            updateScanningDialog(mScanning);

            if (mUnmounted) {
                showNoImagesView();
            } else if (!scanning) {
                hideNoImagesView();
                startWorker();
            }
        }
    }

	private void showNoImagesView() {
		// Inflates the empty-state layout into the root view on first use only, then reuses the
		// same view for every later call.
		if (mNoImagesView == null) {
            ViewGroup emptyViewParent = (ViewGroup) getView().findViewById(R.id.root);
            LayoutInflater.from(getActivity()).inflate(R.layout.gallery_picker_no_images, emptyViewParent);
            mNoImagesView = getView().findViewById(R.id.no_images);
        }
		mNoImagesView.setVisibility(View.VISIBLE);
	}

	private void hideNoImagesView() {
		if (mNoImagesView != null) {
			mNoImagesView.setVisibility(View.GONE);
		}
	}

	private void updateScanningDialog(boolean scanning) {
		// The dialog counts as showing exactly when the field is non-null.
		boolean isScanning = (mMediaScanningDialog != null);

		// Returns early only when the dialog already matches the requested state and there are no
		// groups. If groups exist, a showing dialog is cancelled even while scanning continues,
		// for example with scanning true and a count of 3.
		if (isScanning == scanning && adapter.getCount() == 0) {
			return;
		}

		if (isScanning) {
			// dismiss the dialog
			mMediaScanningDialog.cancel();
			mMediaScanningDialog = null;
		} else if (scanning && (adapter.getCount() == 0)) {
			// only give scanning warning if there are no images
			mMediaScanningDialog = ProgressDialog.show(getActivity(),
					null,
					getResources().getString(R.string.album_scanning),
					true,
					true);
		}
	}

	private void startWorker() {
		// Reset before the new thread starts, so a flag left set by an earlier abort does not stop
		// it at once.
		mAbort = false;
		mWorkerThread = new Thread("GalleryPicker Worker") {
			@Override
			public void run() {
				workerRun();
			}
		};
		mWorkerThread.start();
	}

	private void abortWorker() {
		if (mWorkerThread != null) {
			mAbort = true;

			try {
				mWorkerThread.join();
			} catch (InterruptedException e) {
				logger.error("join interrupted");
			}

			mWorkerThread = null;
			// Removes pending handler messages whose what is 0, then empties the list so the
			// restarted worker fills it from scratch.
			handler.removeMessages(0);
			adapter.clear();
		}
	}

	private void workerRun() {
		checkScanning();
		// The abort is checked between passes so that rebake or onStop waits in join for at most
		// one pass.
		if (mAbort) {
			return;
		}

		checkImageGroup();
		if (mAbort) {
			return;
		}

		checkBucketIds();
	}

	// Query whether the media scanner is running and update the scanning dialog
    private void checkScanning() {
        ContentResolver resolver = getActivity().getContentResolver();
        // Runs the query off the UI thread, and only the dialog update is posted back to it.
        final boolean scanning = ImageManager.isMediaScannerScanning(resolver);

        handler.post(new Runnable() {
            @Override
            public void run() {
				checkScanningFinished(scanning);
            }
        });
    }

	private void checkScanningFinished(boolean scanning) {
		updateScanningDialog(scanning);
	}

	@Override
	public void onStart() {
		super.onStart();

		// A fresh adapter is made on each start because onStop discards the previous one.
		adapter = new GalleryPickerAdapter(getActivity());
		albumsListView.setAdapter(adapter);

		mScanning = false;
		if (ImageManager.hasStorage(false)) {
			mUnmounted = false;
			startWorker();
		} else {
			mUnmounted = true;
			showNoImagesView();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Must run before the adapter is dropped, because abortWorker clears the adapter.
		abortWorker();
		// release the resources
		albumsListView.setAdapter(null);
		adapter = null;
	}

	private void checkImageGroup() {
		int numGroups = localImageGroups.length;
		for (int i = 0; i < numGroups; i++) {
			final ImageGroup imageGroup = localImageGroups[i];
			Map<String, Integer> firstThumbAndCount = getFirstThumbAndCount(imageGroup.getBucketId());
			// A null result means the query gave no cursor. An empty map means the group has no
			// images, so the group is not added to the list.
			if (firstThumbAndCount == null || firstThumbAndCount.isEmpty()) {
				continue;
			}

			// When aborted, the groups already posted stay queued, and abortWorker then removes
			// its pending messages.
			if (mAbort) {
                return;
            }

			// The map holds at most one entry, so this loop copies its count and thumbnail once.
			for (Map.Entry<String, Integer> entry : firstThumbAndCount.entrySet()) {
				imageGroup.setCount(entry.getValue());
				imageGroup.setThumbUri(entry.getKey());
			}
			handler.post(new Runnable() {
                @Override
                public void run() {
                    updateGroup(imageGroup);
                }
            });
		}
	}

	private void checkBucketIds() {
		Uri mpUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		Uri.Builder uriBuilder = mpUri.buildUpon();
		// Adds the "distinct" query parameter so that each bucket's name and id can come back as a
		// single row instead of one row per image.
		uriBuilder.appendQueryParameter("distinct", "true");
		mpUri = uriBuilder.build();

		String[] projection = new String[] {
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
				MediaStore.Images.Media.BUCKET_ID
		};
		Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(),
				mpUri,
				projection,
				"(" + MediaStore.Images.Media.MIME_TYPE + " in (?, ?, ?))",
				new String[]{"image/jpeg", "image/png", "image/gif"}, // selectionArgs
				null);
		if (cursor == null) {
			return;
		}
		List<ImageGroup> imageGroups = new ArrayList<ImageGroup>();
		try {
			while (cursor.moveToNext()) {
				String bucketId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
				String bucketName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
				final ImageGroup imageGroup = new ImageGroup(bucketId, bucketName);

				Map<String, Integer> firstThumbAndCount = getFirstThumbAndCount(imageGroup.getBucketId());
				// Only a null cursor skips a bucket here, so an empty map still adds the group
				// without setting a count or thumbnail.
				if (firstThumbAndCount == null) {
					continue;
				}
				for (Map.Entry<String, Integer> entry : firstThumbAndCount.entrySet()) {
					imageGroup.setCount(entry.getValue());
					imageGroup.setThumbUri(entry.getKey());
				}

				imageGroups.add(imageGroup);
			}
		} finally {
			cursor.close();
		}

		if (mAbort) {
			return;
		}

		// Groups are posted only after the cursor is closed and the abort flag is checked, so an
		// aborted pass delivers none of them.
		for (final ImageGroup imageGroup : imageGroups) {
			// !!!We don't show the camera added images
			if (imageGroup.getBucketId().equals(ImageManager.CAMERA_IMAGE_BUCKET_ID)) {
				continue;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
					updateGroup(imageGroup);
				}
			});
		}

		// Posted last, so the FIFO handler runs it only after every group above has been added to
		// the adapter.
		handler.post(new Runnable() {
			@Override
			public void run() {
				checkBucketIdsFinished();
			}
		});
	}

	/*
	 * Only acts when no media scan is in progress
	 */
	private void checkBucketIdsFinished() {
		// If zero groups arrived, the empty view is shown. If exactly one arrived, it opens just
		// as if it had been tapped.
		if (!mScanning) {
			int numItems = adapter.getCount();
			if (numItems == 0) {
				showNoImagesView();
			} else if (numItems == 1) {
				// only one group: open it directly
				callback.onGalleryGroupSelected(adapter.getItem(0));
			}
		}
	}

	/**
	 * Get the first image thumbnail uri and group size of the group specified with the bucketId.
	 *
	 * @param bucketId the bucketId of the group
	 * @return A Map contain the first image thumbnail uri and group size of the group specified with the bucketId
	 */
	private Map<String, Integer> getFirstThumbAndCount(String bucketId) {
		// Only the first row and the cursor's row count are read. For example, a bucket of 12
		// images gives a single entry mapping the first row's file URI to 12.
		Cursor cursor = ImageManager.queryImages(getActivity().getContentResolver(), bucketId);
		if (cursor == null) {
            return null;
        }

		Map<String, Integer> result = new HashMap<String, Integer>(1);
		if (cursor.moveToFirst()) {
			int dataColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String data = cursor.getString(dataColumnIndex);

			int count = cursor.getCount();
			result.put(Utils.getFileUriFromPath(data), count);
		}

		// The cursor is closed whether or not it had a first row.
		cursor.close();

		return result;
	}

	private void updateGroup(ImageGroup imageGroup) {
		// The empty view is hidden only when the first group arrives, because later groups find it
		// already hidden.
		if (adapter.getCount() == 0) {
			hideNoImagesView();
		}
		adapter.addGroup(imageGroup);
	}

	/**
	 * Implemented by the host activity to open a tapped group, or the only group, in the image
	 * grid.
	 */
	public interface OnGalleryPickerSelectedListener {
		public void onGalleryGroupSelected(ImageGroup group);
	}
}
