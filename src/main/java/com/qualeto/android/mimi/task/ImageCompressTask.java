/*
 * Decodes an image file at a size tied to the screen width, writes a JPEG copy into the app
 * directory, and hands the decoded bitmap to a listener. A loading dialog is shown before the work
 * and dismissed after it. Dismissing the dialog by any means calls cancel, and onCancel drops the
 * listener so no bitmap is delivered. A null bitmap and an exception end in the same failure
 * toast.
 */
package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.android.util.ImageUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressTask extends BackgroundTask {
    public interface BitmapListener {
        void onBitmap(Bitmap bitmap);
    }
    
    private String imagePath;
    private BitmapListener listener;
    private LoadingDialog dialog;
    private ToastHelper toast;
    
    public ImageCompressTask(Activity activity) {
        super(activity);
        toast = new ToastHelper(activity);
    }
    
    public void start(String imagePath, BitmapListener listener) {
        this.imagePath = imagePath;
        this.listener = listener;
        execute();
    }
    
    @Override
    public Object call() throws Exception {
        return compressImage();
    }
    
    @Override
    protected void onPreExecute() {
        // The dialog is created once per task and reused on later runs.
        if (dialog == null) {
            dialog = new LoadingDialog(context);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ImageCompressTask.this.cancel();
                }
            });
        }
        dialog.show();
    }

    public Bitmap compressImage() throws Exception {
        // The screen width in pixels is passed to the decoder as its size argument.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = ImageUtils.decodeFile(imagePath, width);
        if (bitmap == null) {
            return null;
        }
        File imageFile = new File(FileCache.getAppDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = org.apache.commons.io.FileUtils.openOutputStream(imageFile);
            // Quality 75; a false return from compress becomes an IOException, so the failure path
            // reports it instead of returning the bitmap.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
                throw new IOException("Compress image failed.");
            }
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(fos);
        }

        // The listener receives this in-memory bitmap; the written file's path is not passed on.
        return bitmap;
    }

    @Override
    protected void onResult(Object bitmap) {
        showResult((Bitmap) bitmap);
    }

    protected void showResult(Bitmap bitmap) {
        // A null result means decoding failed and gets the same toast as an exception.
        if (bitmap == null) {
            toast.showResText(R.string.toast_process_image_failed, Toast.LENGTH_SHORT);
        } else {
            if (listener != null) {
                listener.onBitmap(bitmap);
            }
        }
    }

    @Override
    protected void onFailure(Exception e) {
        toast.showResText(R.string.toast_process_image_failed, Toast.LENGTH_SHORT);
    }

    @Override
    protected void onPostExecute() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onCancel() {
        // Clearing the listener keeps a result that arrives after cancellation from reaching it.
        listener = null;
        if(dialog.isShowing()){
            dialog.dismiss();
        }
    }

}
