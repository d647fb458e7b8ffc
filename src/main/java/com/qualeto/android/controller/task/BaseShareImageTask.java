/*
 * Produces an image file for sharing on a background thread while a loading dialog is shown, then
 * hands the file to a callback. Subclasses supply the file through mCall(). Dismissing the dialog
 * cancels the task, and the host's destroy event both hides the dialog and cancels the task. If
 * producing the file fails and a callback is set, a bundled logo is delivered instead. That logo
 * is decoded once to a cached JPEG.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class BaseShareImageTask extends BaseAsyncTask<File> implements EventListener<OnDestroyEvent> {
    protected Callback callback;
    @Inject
    private ContextToast contextToast;
    @Inject
    private EventManager eventManager;
    private LoadingDialog progressDialog;

    public interface Callback {
        void onSuccess(File file, BaseShareImageTask baseShareImageTask);
    }

    public abstract File mCall();

    protected BaseShareImageTask(Context context) {
        super(context);
        this.progressDialog = new LoadingDialog(context);
        // Every dismissal, including the one in onFinally, calls cancel().
        this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                BaseShareImageTask.this.cancel();
            }
        });
        // Listens for the activity's destroy event; onFinally removes the listener.
        this.eventManager.registerObserver(OnDestroyEvent.class, this);
    }

    protected void onPreExecute() throws Exception {
        this.progressDialog.show();
    }

    protected void onFinally() throws RuntimeException {
        this.eventManager.unregisterObserver(OnDestroyEvent.class, this);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    protected File decodeResource(String fileName, int resourceId) {
        File imageCacheFile = FileHelper.getTempFile(this.context, fileName);
        // An existing cache file is reused, so the resource is decoded only while no cached file
        // exists.
        if (!imageCacheFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four for ARGB_8888. JPEG keeps no alpha
            // channel anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), resourceId, options);
            FileOutputStream os = null;
            boolean written = false;
            try {
                os = FileUtils.openOutputStream(imageCacheFile);
                // Quality 100 is JPEG's highest setting. written stays false if compress fails or
                // opening the stream throws.
                written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            } catch (IOException e) {
                this.logger.error(e.toString(), e);
            } finally {
                bitmap.recycle();
                IOUtils.closeQuietly(os);
                // A failed or partial file is deleted so that the next call decodes again instead
                // of reusing a broken file.
                if (!written) {
                    imageCacheFile.delete();
                }
            }
        }
        return imageCacheFile;
    }

    public void onEvent(OnDestroyEvent event) {
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        // cancel() is true only when a started run was still unfinished and was cancelled.
        if (cancel()) {
            this.logger.debug("Killed background thread " + this);
        }
    }

    public File call() throws Exception {
        return mCall();
    }

    protected void onSuccess(File t) throws Exception {
        if (this.callback != null) {
            this.callback.onSuccess(t, this);
        }
    }

    /**
     * With a callback present, a failure still delivers the logo file, so the share can go ahead.
     */
    protected void onOwnException(Exception e) throws RuntimeException {
        if (this.callback != null) {
            this.callback.onSuccess(decodeResource("ic_share_logo.jpg", R.drawable.ic_share_logo), this);
        } else {
            this.contextToast.show(R.string.toast_get_image_failed, Toast.LENGTH_SHORT);
        }
    }

    public void execute(Callback callback) {
        this.callback = callback;
        execute();
    }

    public byte[] getImageBytes(File imageFile) {
        try {
            return FileUtils.readFileToByteArray(imageFile);
        } catch (Exception e) {
            // A read failure goes through the same fallback as a task failure, and then null is
            // returned.
            onOwnException(e);
            this.logger.error("Failed to read file to byte array: " + e);
            return null;
        }
    }
}
