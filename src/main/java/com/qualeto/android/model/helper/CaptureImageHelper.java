/*
 * Starts the camera or a gallery picker from an Activity and turns the result into a file path
 * passed to a ReturnedImageHandler. startCamera uses request code 2 and tells the camera to write
 * into a file named from captureImageTime; startAlbum uses request code 3. The Activity must
 * forward its onActivityResult to handleImageIntent. That method checks the camera file or
 * resolves the picked Uri, shows a toast on failure and clears the stored capture file where
 * needed.
 */
package com.qualeto.android.model.helper;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;

import java.io.File;

/**
 * 在 Activity 中，二次封装了对于 相机拍摄 和 相册选取 图片的功能
 */
public class CaptureImageHelper {

    /**
     * Cached once built, so the path handed to the camera and the one checked on return are the
     * same file.
     */
    private File captureImageFile;
    /**
     * 0 means unset; the first getCaptureImageFile call fills it with the current time.
     */
    private long captureImageTime;

    private Activity activity;
    private ReturnedImageHandler returnedImageHandler;

    private ContextToast contextToast;

    /**
     * 应用处理返回的 图片
     */
    public static interface ReturnedImageHandler {

        /**
         * 处理拍摄返回的图片
         *
         * @param sourcePath 原图片路径
         */
        public void handleReturnedImage(String sourcePath);

    }

    public CaptureImageHelper(Activity activity, ReturnedImageHandler returnedImageHandler) {
        this.activity = activity;
        this.returnedImageHandler = returnedImageHandler;

        this.contextToast = new ContextToast(activity);
    }

    /**
     * 当 代理的Activity 的 onActivityResult 被回调时，被调用
     *
     * @return 是否返回了 图片数据
     */
    public boolean handleImageIntent(int requestCode, int resultCode, Intent data) {
        boolean isHandled = false;

        // Only RESULT_OK is handled; a cancelled or failed result returns false and leaves the
        // capture file state as is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                isHandled = true;

                File imageFile = getCaptureImageFile();
                // The camera was told to write to this file, so if it is absent on return no image
                // was saved there.
                if (imageFile.exists()) {
                    // notify system the image has change
                    // so that it will update system media storage db
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile));
                    activity.sendBroadcast(intent);

                    returnedImageHandler.handleReturnedImage(captureImageFile.getPath());
                } else {
                    contextToast.show(R.string.toast_capture_image_failed, Toast.LENGTH_SHORT);
                }

                // 重置数据
                resetCaptureImage();
            } else if (requestCode == 3) {
                isHandled = true;

                if (data == null) {
                    contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                    // Returns true even on failure: the request code was this helper's and the
                    // user has already seen a toast.
                    return isHandled;
                }

                Uri selectedImage = data.getData();
                if (selectedImage == null) {
                    contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                    return isHandled;
                }

                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = null;
                try {
                    // Asks the content provider for the DATA column, the file path behind the
                    // picked Uri. The cursor is closed in finally on every exit, including the
                    // early return.
                    cursor = activity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String imageFilePath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                        if (imageFilePath != null) {
                            returnedImageHandler.handleReturnedImage(imageFilePath);
                            return isHandled;
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // 无法从媒体库查到路径时，直接使用 file 类型的 Uri
                if ("file".equals(selectedImage.getScheme())) {
                    // A file: Uri carries the path itself, so the path is used as is.
                    returnedImageHandler.handleReturnedImage(selectedImage.getPath());
                    return isHandled;
                }
                contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                // Only this failure path resets; the success returns above leave the capture file
                // state untouched.
                resetCaptureImage();
            }
        }

        return isHandled;
    }

    /**
     * 获取拍摄的图片
     */
    public File getCaptureImageFile() {
        // Example: with a time of 1700 the file is 1700.jpg in
        // FileHelper.getOutputMediaDirectory().
        if (captureImageTime == 0) {
            captureImageTime = System.currentTimeMillis();
        }

        // Built only while null, so setCaptureImageTime changes the name only before the first
        // call or after resetCaptureImage.
        if (captureImageFile == null) {
            captureImageFile = new File(FileHelper.getOutputMediaDirectory(), captureImageTime + ".jpg");
        }

        return captureImageFile;
    }

    /**
     * 重置上一次可能存在的拍摄信息
     */
    public void resetCaptureImage() {
        captureImageFile = null;
        captureImageTime = 0;
    }

    /**
     * 设置拍摄图片的时间
     */
    public void setCaptureImageTime(long captureImageTime) {
        this.captureImageTime = captureImageTime;
    }

    public long getCaptureImageTime() {
        return captureImageTime;
    }

    /**
     * <p>使用相机开始 拍摄</p>
     *
     * <p>一定要保证拍摄成功后，保存图片的空间足够（通过代码控制，一般不会那么多啊！）</p>
     */
    public void startCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断是否有可用的相机
        if (!Utils.isIntentAvailable(activity, cameraIntent)) {
            contextToast.show(activity.getString(R.string.toast_no_match_app_found, "相机应用"), Toast.LENGTH_SHORT);
        } else {
            // EXTRA_OUTPUT makes the camera save the full image to this file; handleImageIntent
            // later looks for it there.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCaptureImageFile()));
            activity.startActivityForResult(cameraIntent, 2);
        }
    }

    /**
     * <p>使用相册选取 拍摄图片</p>
     */
    public void startAlbum() {
        if (!FileHelper.isExtStorageAvailable()) {
            contextToast.show(R.string.toast_no_sdcard, Toast.LENGTH_SHORT);
        } else {
            Intent galleryIntent = new Intent();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                galleryIntent.setType("image/*");
            } else {
                galleryIntent.setAction(Intent.ACTION_PICK);
                galleryIntent.setType(MediaStore.Images.Media.CONTENT_TYPE);
            }

            // 判断是否有可用的相册
            if (!Utils.isIntentAvailable(activity, galleryIntent)) {
                contextToast.show(activity.getString(R.string.toast_no_match_app_found, "相册应用"), Toast.LENGTH_SHORT);
            } else {
                activity.startActivityForResult(galleryIntent, 3);
            }
        }
    }
}
