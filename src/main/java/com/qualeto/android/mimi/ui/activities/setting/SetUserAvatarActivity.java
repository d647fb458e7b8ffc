/*
 * Base for screens where the user picks a new avatar, with the image path delivered to the
 * subclass through onAvatarSelected. A camera or gallery pick goes from ImagePicker to
 * CropImageActivity, and the cropped path comes back through onActivityResult. An image search
 * result comes back the same way without cropping. The subclass uploads the image through
 * profileUpdater, and the outcome arrives on the event bus as a ProfileResult. The picker's
 * capture time is saved with the instance state and restored in onCreate so a capture still in
 * progress survives the activity being recreated.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.models.result.ProfileResult;
import com.qualeto.android.mimi.models.support.ImagePicker;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.ui.activities.BaseSaveActionActivity;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.mimi.ui.activities.SearchImageActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.util.Constants;

/**
 * Base class for screens that pick an avatar by camera, gallery or image search. Every pick ends
 * in onAvatarSelected with a file path, and a successful ProfileResult closes the screen.
 */
public abstract class SetUserAvatarActivity extends BaseSaveActionActivity {
    /**
     * Path of the last selected avatar image; written by subclasses in onAvatarSelected and null
     * until then.
     */
    protected String imagePath;
    protected CircleApi profileUpdater;
    private ImagePicker imagePicker;
    private AlertDialog avatarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSaveActionVisible(true);

        // Restores the capture time written by onSaveInstanceState, and only when the activity is
        // being recreated; getImagePicker creates the picker first if needed.
        if (savedInstanceState != null){
            getImagePicker().setCaptureTime(savedInstanceState.getLong("captureImageTime"));
        }

        profileUpdater = HandlerRegistry.getInstance().getCircleApi();
        // Needed for onEvent to receive ProfileResult; paired with the unregister call in
        // onDestroy.
        EventBusUtils.ensureRegistered(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBusUtils.unregisterIfRegistered(this);
        // Dismissing a dialog that is still showing keeps it from outliving its activity's window.
        if (avatarDialog != null && avatarDialog.isShowing()) {
            avatarDialog.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("captureImageTime", getImagePicker().getCaptureTime());
    }

    protected ImagePicker getImagePicker(){
        // Created lazily and then reused, so the capture time restored in onCreate and the one
        // saved later belong to the same picker.
        if (imagePicker == null) {
            imagePicker = new ImagePicker(this, new ImagePicker.ImageResultListener() {
                @Override
                public void onImageSelected(String path) {
                    // Every image the picker returns goes to cropping first; the cropped result
                    // comes back under CROP_IMAGE_ACTIVITY.
                    CropImageActivity.start(SetUserAvatarActivity.this, path);
                }
            });
        }
        return imagePicker;
    }
    protected void showAvatarDialog(){
        // The dialog is built once and shown again on later calls, so the item listener is
        // attached only once.
        if(avatarDialog == null){
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            builder.setTitle(R.string.dialog_title_modify_avatar);
            builder.setItems(R.array.image_operation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the position in R.array.image_operation: 0 takes a photo, 1 picks
                    // from the gallery, 2 opens image search for chat icons; any other index does
                    // nothing.
                    switch(which){
                        case 0:
                            getImagePicker().capture();
                            break;
                        case 1:
                            getImagePicker().pickImage();
                            break;
                        case 2:
                            SearchImageActivity.start(SetUserAvatarActivity.this, ImageSearchHotsType.CHAT_ICON, true);
                            break;
                    }
                }
            });
            avatarDialog = builder.show();
        }else if(!avatarDialog.isShowing()){
            avatarDialog.show();
        }
    }

    protected abstract void onAvatarSelected(String path);

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){
            // The picker sees every successful result first. A search result it does not consume
            // goes straight to onAvatarSelected. Any other result, including one the picker did
            // consume, falls through to the crop check, so a crop result reaches onAvatarSelected
            // even when the picker is consulted first.
            if (!getImagePicker().onActivityResult(requestCode, resultCode, data) && requestCode == Constants.RequestCode.SEARCH_IMAGE_ACTIVITY) {
                onAvatarSelected(data.getStringExtra("path"));
            } else if(requestCode == Constants.RequestCode.CROP_IMAGE_ACTIVITY){
                onAvatarSelected(data.getStringExtra("path"));
            }
        }
    }

    /**
     * Called through the event bus registered in onCreate. A failure shows the server message, or
     * the fixed fallback text when the message is empty, and keeps the screen open; a success
     * closes it.
     */
    public void onEventMainThread(ProfileResult event){
        if(!event.isSuccess()){
            toastHelper.showText(TextUtils.isEmpty(event.getMessage())? "操作失败，请重试" : event.getMessage(), Toast.LENGTH_LONG);
        }else{
            finish();
        }
    }

}
