/*
 * Receives images shared from other apps through ACTION_SEND. It resolves the EXTRA_STREAM URI to
 * a file path through the MediaStore DATA column, then opens NavigationActivity with that path.
 * Failures show a toast, and the screen finishes right away in every case.
 */
package com.qualeto.android.mimi.ui.activities.share;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;

public class SystemShareJumpActivity extends BaseMimiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            Uri uri = (Uri) getIntent().getExtras().getParcelable(Intent.EXTRA_STREAM);
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor selectedImageCursor = null;
            try {
                // Resolve the file path of the shared image
                selectedImageCursor = getContentResolver().query(uri, projection, null, null, null);
                // A null or empty cursor shows no toast; the screen just finishes.
                if (selectedImageCursor != null && selectedImageCursor.moveToFirst()) {
                    String imagePath = selectedImageCursor.getString(selectedImageCursor.getColumnIndexOrThrow(projection[0]));
                    if (imagePath == null) {
                        toastHelper.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                    } else {
                        NavigationActivity.startWithImage(this, imagePath);
                    }
                }
            } catch (Exception ex) {
                toastHelper.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (selectedImageCursor != null) {
                    selectedImageCursor.close();
                }
            }
        }
        // Reached for every action, not just SEND, so this screen never stays open.
        finish();
    }
}
