/*
 * Starts either a camera capture or a gallery pick through another app, and turns the result into
 * a file path for an ImageResultListener. A capture is saved to a timestamped JPEG in the app
 * directory, whose name is fixed on first use from captureTime, so the path can be rebuilt after
 * setCaptureTime. The hosting activity must forward onActivityResult here. It handles request code
 * 2 for capture and 3 for picking, and reset clears the pending capture file.
 */
package com.qualeto.android.mimi.models.support;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import java.io.File;

public class ImagePicker {
    private Activity activity;
    
    private ImageResultListener listener;
    
    private File imageFile;
    private long captureTime;
    
    private ToastHelper toaster;

    public ImagePicker(Activity activity, ImageResultListener listener) {
        this.activity = activity;
        this.listener = listener;
        
        // Failure cases are reported through these toasts instead of calling the listener.
        toaster = new ToastHelper(activity);
    }

    /**
     * Returns true when a successful result carries one of this class's request codes, even if the
     * image could not be used. Cancelled results and other codes return false so the activity can
     * handle them.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                File imageFile = getImageFile();
                if (imageFile.exists()) {
                    // Broadcasting a scan request lets the media scanner index the new photo.
                    Intent scanAction = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                            Uri.fromFile(imageFile));
                    activity.sendBroadcast(scanAction);
                    
                    // Fires only when the camera actually wrote the file. Either way, the capture
                    // state is reset so the next capture gets a new name.
                    listener.onImageSelected(this.imageFile.getPath());
                } else {
                    toaster.showResText(R.string.toast_capture_image_failed, Toast.LENGTH_SHORT);
                }
                reset();
                return true;
            } else if (requestCode == 3) {
                if (data == null) {
                    toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                    return true;
                } else {
                    Uri uri = data.getData();
                    if (uri == null) {
                        toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                        return true;
                    } else {
                        // Looks up the file path behind a content URI through the media DATA
                        // column.
                        String[] proj = { MediaStore.Images.Media.DATA };
                        Cursor cursor = null;
                        try {
                            cursor = activity.getContentResolver().query(uri, proj, null, null, null);
                            if (cursor == null) {
                                if ("file".equals(uri.getScheme())) {
                                    listener.onImageSelected(uri.getPath());
                                } else {
                                    toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                                    reset();
                                }
                                return true;
                            }
                            if (cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
                                String filePath = cursor.getString(columnIndex);
                                if (filePath == null) {
                                    if ("file".equals(uri.getScheme())) {
                                        listener.onImageSelected(uri.getPath());
                                    } else {
                                        toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                                        reset();
                                    }
                                    return true;
                                } else {
                                    listener.onImageSelected(filePath);
                                    return true;
                                }
                            } else {
                                if ("file".equals(uri.getScheme())) {
                                    listener.onImageSelected(uri.getPath());
                                } else {
                                    toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                                    reset();
                                }
                                return true;
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public File getImageFile() {
        // The name is fixed on the first call; a captureTime of 1000 gives 1000.jpg under
        // FileCache.getAppDir(). Later calls return the same file until reset.
        if (captureTime == 0) {
            captureTime = System.currentTimeMillis();
        }
        if (null == imageFile) {
            imageFile = new File(FileCache.getAppDir(), captureTime + ".jpg");
        }
        return imageFile;
    }

    public void reset() {
        imageFile = null;
        captureTime = 0;
    }

    /**
     * With imageFile null, as after reset, setting the time makes getImageFile rebuild the path
     * for that time.
     */
    public void setCaptureTime(long captureTime) {
        this.captureTime = captureTime;
    }

    public long getCaptureTime() {
        return captureTime;
    }

    public void capture() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles the intent, a toast names the missing kind of app. Otherwise the
        // camera is told to write to getImageFile().
        if (!AppUtils.isIntentResolvable(activity, captureIntent)) {
            toaster.showText(activity.getString(R.string.toast_no_match_app_found, "相机应用"), Toast.LENGTH_SHORT);
        } else {
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(getImageFile()));
            activity.startActivityForResult(captureIntent, 2);
        }
    }
    
    public void pickImage() {
        // Without mounted external storage, no picker is opened.
        if (!FileCache.isStorageMounted()) {
            toaster.showResText(R.string.toast_no_sdcard, Toast.LENGTH_SHORT);
        } else {
            Intent getImageIntent = new Intent();
            // Before KitKat a generic image GET_CONTENT is used; from KitKat on, a PICK on the
            // image list.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                getImageIntent.setAction(Intent.ACTION_GET_CONTENT);
                getImageIntent.setType("image/*");
            } else {
                getImageIntent.setAction(Intent.ACTION_PICK);
                getImageIntent.setType("vnd.android.cursor.dir/image");
            }
            if (!AppUtils.isIntentResolvable(activity, getImageIntent)) {
                toaster.showText(activity.getString(R.string.toast_no_match_app_found, "相册应用"), Toast.LENGTH_SHORT);
            } else {
                activity.startActivityForResult(getImageIntent, 3);
            }
        }
    }
    
    public interface ImageResultListener {
        void onImageSelected(String imagePath);
    }

}
