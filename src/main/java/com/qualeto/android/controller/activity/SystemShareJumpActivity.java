/*
 * Receives an image shared from another app through ACTION_SEND and passes its file path to the
 * navigation screen. It asks the content resolver for the media DATA column of the shared stream
 * URI. It opens navigation only when a non-null path comes back. A null path or any exception
 * shows a failure toast, and the cursor is closed in finally. The activity always finishes in
 * onCreate, whatever the intent.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.ContextToast;

/**
 * 接收系统分享的图片，并跳转至导航页
 */
public class SystemShareJumpActivity extends TrackedRoboActivity {
    @Inject
    protected ContextToast contextToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Bundle bundle = getIntent().getExtras();
            Uri image_uri = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
            String imagePath = null;

            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = null;
            try { 
                cursor = getContentResolver().query(image_uri, filePathColumn, null, null, null);
                // A null cursor or a cursor with no rows falls through without a toast and just
                // finishes.
                if (cursor != null && cursor.moveToFirst()) {
                	imagePath = cursor.getString(cursor.getColumnIndexOrThrow(filePathColumn[0]));
                    if (imagePath == null) {
                        contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                    }else {

                    	// Launch navigation with the shared image file
                		NavigationActivity.startFromImageShare(this,imagePath);
                	}
                }
            } catch (Exception e) {
                contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        // Called on every path, including intents other than ACTION_SEND, so this activity never
        // stays on screen.
        finish();
    }
}
