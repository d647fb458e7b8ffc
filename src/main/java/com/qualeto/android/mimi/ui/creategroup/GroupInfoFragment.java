/*
 * First step of group creation, which collects a name, a description and an icon for the host's
 * GroupChatInfo. When the quota is zero or less it shows a "group full" panel instead of the form.
 * The quota comes from the fragment arguments and is reloaded on each resume while waitingForQuota
 * is set, switching the panels and the next-step label when the count changes. The icon goes
 * through a chooser dialog to the camera, the gallery or an image search. Captured and picked
 * images are sent on to CropImageActivity, and cropped or searched results arrive with a "path"
 * extra that becomes GroupChatInfo's file path. Every text change or new icon re-runs isValid and
 * asks the host to refresh its menu.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.task.MemberCountLoader;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.mimi.ui.activities.SearchImageActivity;
import com.qualeto.android.mimi.ui.activities.chat.OwnerGroupChatListActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.util.Constants;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class GroupInfoFragment extends CreateGroupBaseFragment implements TextWatcher, OnClickListener {

    private ImageButton cameraButton;
    private EditText nameEdit, descEdit;
    private Button enterButton;
    /**
     * Read from the "quota" argument, defaulting to 3 when the argument is absent; a value of zero
     * or less hides the form and shows the full panel.
     */
    private int quota;
    private View groupInfoView, groupFullView;
    private TextView titleView;
    private MemberCountLoader memberCounter;
    /**
     * Set by updateQuotaView while the quota is exhausted, so that onResume knows to reload the
     * count.
     */
    private boolean waitingForQuota = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        quota = getArguments().getInt("quota", 3);
        memberCounter = new MemberCountLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.create_group_chat_group_info, null);
        groupInfoView = view.findViewById(R.id.group_info);
        groupFullView = view.findViewById(R.id.group_full);
        titleView = (TextView) view.findViewById(R.id.title);
        // The title is formatted with the quota once, here; the reload in onResume does not
        // rewrite it.
        titleView.setText(getString(R.string.create_group_chat_name_hint, quota));
        nameEdit = (EditText) view.findViewById(R.id.name_et);
        descEdit = (EditText) view.findViewById(R.id.desc_et);
        cameraButton = (ImageButton) view.findViewById(R.id.camera_icon);
        cameraButton.setOnClickListener(this);
        nameEdit.addTextChangedListener(this);
        // The cursor stays hidden until the name field is tapped, through the click listener
        // below.
        nameEdit.setCursorVisible(false);
        nameEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                nameEdit.setCursorVisible(true);
            }
        });
        descEdit.addTextChangedListener(this);
        // Shows an icon already chosen earlier in the flow, for example when the view is recreated
        // on returning to this step.
        if (getGroupChatInfo().getFilePath() != null) {
            ImageLoader.getInstance().displayImage(AppUtils.toFileUri(getGroupChatInfo().getFilePath()), cameraButton, AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.chat_group_avatar_size)));
        }
        enterButton = (Button) view.findViewById(R.id.enter_group_chat_btn);
        enterButton.setOnClickListener(this);
        // Called last, after both panels are bound, because updateQuotaView toggles their
        // visibility.
        updateQuotaView(quota);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The count is reloaded only while the quota is exhausted; with a positive quota the value
        // from the arguments stands.
        if (waitingForQuota) {
            // Once the reloaded count is positive, updateQuotaView clears waitingForQuota, which
            // stops further reloads.
            memberCounter.load(false, new MemberCountLoader.MemberCountListener() {
                @Override
                public void onCountLoaded(int quota) {
                    // The quota field, which getNextStepText reads, takes the reloaded count
                    // along with the panels and waitingForQuota.
                    GroupInfoFragment.this.quota = quota;
                    updateQuotaView(quota);
                    updateNextStep();
                }
            });
        }
    }

    /**
     * A quota of 1 shows the form and clears waitingForQuota. A quota of 0 or below shows the full
     * panel and sets the flag, so the next onResume reloads.
     */
    private void updateQuotaView(int quota) {
        if (quota > 0) {
            waitingForQuota = false;
            groupInfoView.setVisibility(View.VISIBLE);
            groupFullView.setVisibility(View.GONE);
        } else {
            waitingForQuota = true;
            groupInfoView.setVisibility(View.GONE);
            groupFullView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getNextStepText() {
        // While the quota is used up, an empty label is passed to the host in place of the
        // next-step text.
        return quota > 0 ? super.getNextStepText() : "";
    }

    @Override
    public boolean isValid() {
        // The views are null before onCreateView runs, for example if the host asks for validity
        // early.
        if (nameEdit == null || descEdit == null) return false;
        // All four values must be present: a GroupChatInfo, an icon path, a non-empty name and a
        // non-empty description. If any one is missing the method returns false without touching
        // GroupChatInfo.
        if (getGroupChatInfo() == null || getGroupChatInfo().getFilePath() == null || StringUtils.isEmpty(nameEdit.getEditableText().toString()) || StringUtils.isEmpty(descEdit.getEditableText().toString())) {
            return false;
        } else {
            // Validation doubles as the save point: the entered name and description are written
            // into GroupChatInfo on every call that answers true.
            getGroupChatInfo().setDescription(descEdit.getText().toString());
            getGroupChatInfo().setName(nameEdit.getText().toString());
            return true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enter_group_chat_btn:
                // Leaves the creation flow for the owner's group list and finishes this activity.
                OwnerGroupChatListActivity.start(getActivity());
                getActivity().finish();
                break;
            case R.id.camera_icon:
                showIconDialog();
                break;
        }
    }

    /**
     * The dialog is built on the first tap and reused afterwards, so the item listener is attached
     * only once.
     */
    private AlertDialog iconDialog;

    private void showIconDialog() {
        if (iconDialog == null) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(getActivity(), displayMetrics, eventBus);
            builder.setTitle(R.string.dialog_title_set_group_icon);
            builder.setItems(R.array.image_operation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The indexes follow the order of the image_operation array: 0 is the camera,
                    // 1 the gallery and 2 the image search. The array and these cases must change
                    // together.
                    switch (which) {
                        case 0:
                            if (!launchCamera()) {
                            }
                            break;
                        case 1:
                            if (!pickFromGallery()) {
                            }
                            break;
                        case 2:
                            if(!searchIconImage()){
                            }
                            break;
                    }
                }
            });
            iconDialog = builder.show();
        } else {
            iconDialog.show();
        }
    }

    private File iconFile;

    /**
     * One fixed file, groupIcon.jpg in the app directory, so each capture overwrites the previous
     * one; onCameraResult reads the same field.
     */
    private File getIconFile() {
        if (iconFile == null) {
            iconFile = new File(FileCache.getAppDir(), "groupIcon.jpg");
        }
        return iconFile;
    }

    private boolean launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Without a camera app the capture intent cannot start, so the user gets a toast instead
        // of an ActivityNotFoundException.
        if (!AppUtils.isIntentResolvable(getActivity(), intent)) {
            toaster.showText(getString(R.string.toast_no_match_app_found, getString(R.string.create_group_chat_camera_app)), Toast.LENGTH_SHORT);
            return false;
        }
        Uri uri = Uri.fromFile(getIconFile());
        // The camera writes the full image to this file rather than returning it in the result
        // data, which is why onCameraResult checks the file and not the intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        getActivity().startActivityForResult(intent, Constants.RequestCode.IMAGE_CAPTURE_ACTIVITY);
        return true;
    }

    private boolean pickFromGallery() {
        if (!FileCache.isStorageMounted()) {
            toaster.showResText(R.string.toast_no_sdcard, Toast.LENGTH_SHORT);
            return false;
        }

        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
        }

        if (!AppUtils.isIntentResolvable(getActivity(), intent)) {
            toaster.showText(getString(R.string.toast_no_match_app_found, getString(R.string.create_group_chat_camera_app)), Toast.LENGTH_SHORT);
            return false;
        }

        getActivity().startActivityForResult(intent, Constants.RequestCode.IMAGE_PICK_ACTIVITY);
        return true;
    }

    private boolean searchIconImage(){
        SearchImageActivity.start(getActivity(), ImageSearchHotsType.CHAT_ICON,true);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results stop here, so none of the handlers below runs for a
        // cancelled capture, pick, crop or search.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == Constants.RequestCode.IMAGE_CAPTURE_ACTIVITY) {
            onCameraResult();
        } else if (requestCode == Constants.RequestCode.IMAGE_PICK_ACTIVITY) {
            handlePickedImage(data);
        } else if (requestCode == Constants.RequestCode.CROP_IMAGE_ACTIVITY) {
            onFilePicked(data);
        }else if (requestCode == Constants.RequestCode.SEARCH_IMAGE_ACTIVITY) {
            onFilePicked(data);
        }
    }

    private void onCameraResult() {
        File file = getIconFile();
        if (file.exists()) {
            // The media scanner is asked to index the new photo before its path is handed to the
            // crop screen.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
            getActivity().sendBroadcast(mediaScanIntent);
            cropImage(iconFile.getPath());
        } else {
            toaster.showResText(R.string.toast_capture_image_failed, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Stores the final image path, shows the image in the camera button and re-runs validation,
     * because the icon is one of the four required fields. Nothing happens when the host provides
     * no GroupChatInfo.
     */
    private void onFilePicked(Intent data) {
        if (getGroupChatInfo() != null) {
            getGroupChatInfo().setFilePath(data.getStringExtra("path"));
            ImageLoader.getInstance().displayImage(AppUtils.toFileUri(getGroupChatInfo().getFilePath()), cameraButton, AppUtils.buildAvatarOptions(getResources().getDimensionPixelSize(R.dimen.chat_group_avatar_size)));
            refreshActivity(isValid());
        }
    }

    private boolean handlePickedImage(Intent data) {
        if (data == null) {
            toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
            return false;
        }

        Uri uri = data.getData();
        if (uri == null) {
            toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
            return false;
        }

        String imagePath = null;
        boolean cropped = false;
        // The query asks the content resolver for the DATA column, which holds a file path for
        // media items.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = (getActivity()).getContentResolver().query(uri, filePathColumn, null, null, null);
            // Only the first row is read; an empty or null cursor leaves imagePath null, which
            // leads to the file-uri branch below.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                imagePath = cursor.getString(columnIndex);
                if (imagePath != null) {
                    cropImage(imagePath);
                }
            }
        } finally {
            // The cursor is closed even if the query or the column lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        // no path from the content resolver: fall back to a plain file uri
        if (imagePath == null) {
            if ("file".equals(uri.getScheme())) {
                cropImage(uri.getPath());
                cropped = false;
            } else {
                toaster.showResText(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
                cropped = true;
            }
        }
        return cropped;
    }

    private void cropImage(String filePath) {
        // Cropping runs in its own activity; its result returns as CROP_IMAGE_ACTIVITY and ends in
        // onFilePicked.
        CropImageActivity.start(getActivity(), filePath);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The name and description fields share this watcher, so any edit re-validates and
        // refreshes the host's menu.
        refreshActivity(isValid());
    }

}
