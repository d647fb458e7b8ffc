/*
 * Displays every image of one bucket as a grid of file URIs and reports the one tapped to the host
 * activity. onStart reads the bucket id from the arguments, creates a new adapter and, when
 * storage is present, starts a worker thread. That worker reads each row's DATA column, converts
 * it to a file URI, and posts the whole list to the UI thread in a single update. Media broadcasts
 * forwarded by the activity go to rebake, which waits for the current worker, clears the grid,
 * updates the scanning dialog and restarts loading once scanning has finished.
 */
package com.qualeto.android.album;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageGalleryFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(ImageGalleryFragment.class);

    /**
     * Argument key for the bucket id, which the activity fills from the chosen ImageGroup.
     */
    public static String EXTRA_BUCKET_ID = "bucketId";

    private String bucketId;
    private GridView gridView;
    /**
     * Replaced in each onStart and set to null in onStop, which is why the posted result checks it
     * before use.
     */
    private ImageGalleryAdapter gridAdapter;
    private OnImageGallerySelectedListener callback;
    private Dialog mediaScanningDialog;

    // Thread
    private Handler handler = new Handler();
    private Thread mWorkerThread;

    // Gallery states
    private View mNoImagesView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_image_gallery, container, false);

        gridView = (GridView) root.findViewById(R.id.grid);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter item is the image's file URI, which the activity turns back into a
                // path.
                callback.onImageSelected(gridAdapter.getItem(position));
            }
        });

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails fast with a clear message if the host does not implement the listener.
            callback = (OnImageGallerySelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnImageGallerySelectedListener");
        }
    }

    private void rebake(boolean unmounted, boolean scanning) {
        // Unlike the picker, this runs on every relevant event without comparing it to a stored
        // state.
        abortWorker();
        updateScanningDialog(scanning);

        // Unmounted shows the empty view, and a running scan leaves the grid empty until the
        // scanner-finished event arrives.
        if (unmounted) {
            showNoImagesView();
        } else if (!scanning) {
            hideNoImagesView();
            startWorker();
        }
    }

    private void startWorker() {
        mWorkerThread = new Thread("ImageGallery Worker") {
            @Override
            public void run() {
                checkImages();
            }
        };
        mWorkerThread.start();
    }

    private void abortWorker() {
        // join blocks until checkImages has run to the end, after which the adapter is emptied.
        if (mWorkerThread != null) {
            try {
                mWorkerThread.join();
            } catch (InterruptedException e) {
                logger.error("join interrupted");
            }

            mWorkerThread = null;
            gridAdapter.clear();
        }
    }

    private void checkImages() {
        Cursor cursor = ImageManager.queryImages(getActivity().getContentResolver(), bucketId);
        if (cursor == null) {
            return;
        }

        // Sized from the row count, so the list does not need to grow while it is filled.
        final List<String> images = new ArrayList<String>(cursor.getCount());
        try {
            // Throws if the cursor lacks the DATA column. The finally block still closes the
            // cursor.
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            while (cursor.moveToNext()) {
                String data = cursor.getString(columnIndex);
                images.add(Utils.getFileUriFromPath(data));
            }
        } finally {
            cursor.close();
        }

        // call back
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter may already have been released in onStop by the time this runs on
                // the main thread.
                if (gridAdapter != null) {
                    gridAdapter.setImageUris(images);
                }
            }
        });
    }

    private void updateScanningDialog(boolean scanning) {
        boolean isScanning = (mediaScanningDialog != null);

        // Returns early only when the dialog state already matches and the grid is empty. If
        // images exist, a showing dialog is cancelled.
        if (isScanning == scanning && gridAdapter.getCount() == 0) {
            return;
        }

        if (isScanning) {
            // dismiss the dialog
            mediaScanningDialog.cancel();
            mediaScanningDialog = null;
        } else if (scanning && (gridAdapter.getCount() == 0)) {
            // only give scanning warning if there are no images
            mediaScanningDialog = ProgressDialog.show(getActivity(),
                    null,
                    getResources().getString(R.string.album_scanning),
                    true,
                    true);
        }
    }

    private void showNoImagesView() {
        // Inflates the empty-state layout into the root view once, then only toggles its
        // visibility.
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

    @Override
    public void onStart() {
        super.onStart();

        // extract data from the arguments
        Bundle extra = getArguments();
        // Without arguments, bucketId keeps its previous value, which is null on the first start.
        if (extra != null) {
            bucketId = extra.getString(EXTRA_BUCKET_ID);
        }

        gridAdapter = new ImageGalleryAdapter(getActivity());
        gridView.setAdapter(gridAdapter);

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");

        // Loading starts only when storage is available, and otherwise the empty view shows at
        // once.
        if (ImageManager.hasStorage(false)) {
            hideNoImagesView();
            startWorker();
        } else {
            showNoImagesView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // release resources
        gridView.setAdapter(null);
        // The adapter is dropped so that a late worker post finds it null and does nothing.
        gridAdapter = null;
    }

    public void onReceiveMediaBroadcast(Intent intent) {
        final String action = intent.getAction();

        // A mount event triggers nothing; loading resumes when the scanner-finished event calls
        // rebake.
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

    public interface OnImageGallerySelectedListener {
        public void onImageSelected(String imageUri);
    }
}
