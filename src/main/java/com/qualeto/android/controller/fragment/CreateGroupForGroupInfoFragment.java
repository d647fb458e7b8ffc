/*
 * Collects a group's name, description and avatar during group-chat creation, or shows a "group
 * full" panel when the quota is zero or less. The avatar comes from the camera, the gallery or an
 * image search. Results arrive in onActivityResult, where request code 2 is the camera, 3 the
 * gallery and 4 or 10 a crop; camera and gallery images go through CropImageActivity, whose
 * returned "path" is stored in GroupChatInfo. Each text change and each crop result reruns check,
 * which copies the fields into GroupChatInfo and enables or disables the next step. A zero quota
 * sets needRefresh, so onResume fetches the quota again through SyncQuotaTask.
 */
package com.qualeto.android.controller.fragment;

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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.controller.activity.OwnerGroupChatListActivity;
import com.qualeto.android.controller.activity.SearchImageActivity;
import com.qualeto.android.controller.task.SyncQuotaTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class CreateGroupForGroupInfoFragment extends CreateGroupBaseFragment implements View.OnClickListener, TextWatcher {
	/**
	 * Positions of the items in R.array.image_operation; the dialog's "which" index is matched
	 * against them in doPhoto.
	 */
	private static final int TAKE_PHOTO_FROM_CAMERA = 0;
	private static final int TAKE_PHOTO_FROM_ALBUMS = 1;
	private static final int TAKE_PHOTO_FROM_NET = 2;

	private DisplayMetrics displayMetrics;
	private EditText nameEt, descEt;
	private ImageButton avatar;
	private Button enterGroupChatBtn;
	private AlertDialog chooseImageDialog;
	private File captureImageFile;
	/**
	 * Read from the "quota" argument and later replaced by SyncQuotaTask results; its sign decides
	 * which panel is shown and whether the right label is empty.
	 */
	private int quota;
	/**
	 * Set by setViewVisible whenever quota is zero or less, so the next onResume syncs again.
	 */
	private boolean needRefresh = false;
	private SyncQuotaTask syncQuotaTask;

	private View groupInfoView;
	private View groupFullView;
	private TextView titleTv;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here; a missing "quota" key falls back to 3.
		quota = getArguments().getInt("quota", 3);
		syncQuotaTask = new SyncQuotaTask(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.create_group_chat_group_info, null);

		groupInfoView = view.findViewById(R.id.group_info);
		groupFullView = view.findViewById(R.id.group_full);
		titleTv = (TextView) view.findViewById(R.id.title);
		// Formats the current quota into the title string.
		titleTv.setText(getString(R.string.create_group_chat_name_hint,quota));
		
		nameEt = (EditText) view.findViewById(R.id.name_et);
		descEt = (EditText) view.findViewById(R.id.desc_et);
		avatar = (ImageButton) view.findViewById(R.id.camera_icon);
		avatar.setOnClickListener(this);
		nameEt.addTextChangedListener(this);
		// The cursor stays hidden until the field is tapped, when the listener below shows it.
		nameEt.setCursorVisible(false);
		nameEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				nameEt.setCursorVisible(true);
			}
		});
		descEt.addTextChangedListener(this);

		// Restores an avatar chosen earlier when the view is recreated; this needs the
		// CreateGroupChatActivity host, since getGroupChatInfo() returns null otherwise.
		if (getGroupChatInfo().getFilePath() != null) {
			ImageLoader.getInstance().displayImage(Utils.getFileUriFromPath(getGroupChatInfo().getFilePath()), avatar,
					Utils.getAvatarDisplayImageOptions(getResources().getDimensionPixelSize(
							R.dimen.chat_group_avatar_size)));
		}

		enterGroupChatBtn = (Button) view.findViewById(R.id.enter_group_chat_btn);
		enterGroupChatBtn.setOnClickListener(this);
		setViewVisible(quota);
		return view;
	}
	

	@Override
	public void onResume() {
		super.onResume();
		// Syncs only after a zero quota was seen. The callback stores the new value, switches the
		// panel and refreshes the right label, so "next step" reappears once the quota is
		// positive.
		if(needRefresh){
			syncQuotaTask.execute(false, new SyncQuotaTask.Callback() {
				
				@Override
				public void onSuccess(int quota) {
					CreateGroupForGroupInfoFragment.this.quota = quota;
					setViewVisible(quota);
					setRightTopText();
				}
			});
		}
	}
	
	/**
	 * The parameter shadows the field. For example, quota 0 hides the form, shows the full panel
	 * and sets needRefresh to true.
	 */
	private void setViewVisible(int quota){
		if(quota > 0){
			needRefresh = false;
			groupInfoView.setVisibility(View.VISIBLE);
			groupFullView.setVisibility(View.GONE);
		}else{
			needRefresh = true;
			groupInfoView.setVisibility(View.GONE);
			groupFullView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public String getRightTopText(){
		// With no quota left the right label is blank.
		return quota > 0 ? super.getRightTopText() : "";
	}

	@Override
	public boolean check() {
		boolean res = false;
		if (nameEt != null && descEt != null && getGroupChatInfo() != null && getGroupChatInfo().getFilePath() != null
				&& !StringUtils.isEmpty(nameEt.getEditableText().toString())
				&& !StringUtils.isEmpty(descEt.getEditableText().toString())) {

			getGroupChatInfo().setDescription(descEt.getText().toString());
			getGroupChatInfo().setName(nameEt.getText().toString());
			res = true;
		}
		return res;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.camera_icon:
			doPhoto();
			break;
		case R.id.enter_group_chat_btn:
			// The button on the full panel leaves the flow for the owner's group list and closes
			// the host.
			OwnerGroupChatListActivity.startFrom(getActivity());
			getActivity().finish();
			break;
		}
	}

	private void doPhoto() {
		// The dialog is built once and shown again on later taps.
		if (chooseImageDialog == null) {
			AlertDialogBuilder builder = new AlertDialogBuilder(getActivity(), displayMetrics, eventManager);
			builder.setTitle(R.string.dialog_title_set_group_icon);
			builder.setItems(R.array.image_operation, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case TAKE_PHOTO_FROM_CAMERA:
						takePhotoFromCamera();
						break;
					case TAKE_PHOTO_FROM_ALBUMS:
						takePhotoFromAlbums();
						break;
					case TAKE_PHOTO_FROM_NET:
						takePhotoFromNet();
						break;
					}
				}
			});
			chooseImageDialog = builder.show();
		} else {
			chooseImageDialog.show();
		}
	}

	/**
	 * The camera writes the photo into groupIcon.jpg through EXTRA_OUTPUT and returns with request
	 * code 2. The method returns true only when an app was launched; the dialog ignores the
	 * result.
	 */
	private boolean takePhotoFromCamera() {
		boolean res = false;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (!Utils.isIntentAvailable(getActivity(), intent)) {
			contextToast.show(getString(R.string.toast_no_match_app_found,
					getString(R.string.create_group_chat_camera_app)), Toast.LENGTH_SHORT);
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCaptureImageFile()));
			getActivity().startActivityForResult(intent, 2);
			res = true;
		}

		return res;
	}

	private boolean takePhotoFromAlbums() {
		boolean res = false;
		if (!FileHelper.isExtStorageAvailable()) {
			contextToast.show(R.string.toast_no_sdcard, Toast.LENGTH_SHORT);
		} else {
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Both branches yield a content uri that processPickImage turns into a file path.
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
			} else {
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/image");
			}

			if (!Utils.isIntentAvailable(getActivity(), intent)) {
				contextToast.show(getString(R.string.toast_no_match_app_found,
						getString(R.string.create_group_chat_camera_app)), Toast.LENGTH_SHORT);
			} else {
				getActivity().startActivityForResult(intent, 3);
				res = true;
			}
		}

		return res;
	}

	private boolean takePhotoFromNet() {
		// No availability check is made, so this always reports success.
		SearchImageActivity.startFrom(getActivity(), ImageSearchHotsType.CHAT_ICON);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK is ignored, and the avatar and next-step state stay as
		// they were.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				captureImage();
			} else if (requestCode == 3) {
				processPickImage(data);
			} else if (requestCode == 4) {
				// Codes 4 and 10 both carry a "path" extra and are handled alike.
				processCropImage(data);
			} else if (requestCode == 10) {
				processCropImage(data);
			}
		}
	}

	private void captureImage() {
		File file = getCaptureImageFile();
		// The camera can report OK without writing the file, so existence is checked. The media
		// scan makes the photo visible to galleries before cropping.
		if (file.exists()) {
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
			getActivity().sendBroadcast(mediaScanIntent);
			cropImage(captureImageFile.getPath());
		} else {
			contextToast.show(R.string.toast_capture_image_failed, Toast.LENGTH_SHORT);
		}
	}

	private void processCropImage(Intent data) {
		if (getGroupChatInfo() != null) {
			// Expects data to be non-null with a "path" extra. Rerunning check afterwards enables
			// the next step once name and description are also filled.
			getGroupChatInfo().setFilePath(data.getStringExtra("path"));
			ImageLoader.getInstance().displayImage(Utils.getFileUriFromPath(getGroupChatInfo().getFilePath()), avatar,
					Utils.getAvatarDisplayImageOptions(getResources().getDimensionPixelSize(R.dimen.chat_group_avatar_size)));
			updateNextStep(check());
		}
	}

	/**
	 * Looks up the MediaStore DATA column for the uri and falls back to a file uri's path. Returns
	 * true only when neither gives a path; onActivityResult ignores the value.
	 */
	private boolean processPickImage(Intent data) {
		boolean close = false;
		if (data == null) {
			contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
			close = false;
		} else {

			Uri uri = data.getData();
			if (uri == null) {
				contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
				close = false;
			} else {
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				Cursor c = null;
				try {
					c = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
					if (c != null && c.moveToFirst()) {
						String picturePath = c.getString(c.getColumnIndexOrThrow(filePathColumn[0]));
						if (picturePath != null) {
							cropImage(picturePath);
							// Returning here still runs the finally block, so the cursor is
							// closed.
							return false;
						}
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}

				// No path from the content resolver: fall back to a plain file uri
				if ("file".equals(uri.getScheme())) {
					cropImage(uri.getPath());
					close = false;
				} else {
					contextToast.show(R.string.toast_selected_image_failed, Toast.LENGTH_SHORT);
					close = true;
				}
			}
		}

		return close;
	}

	/**
	 * Every crop uses request code 4, so its result reaches processCropImage.
	 */
	private void cropImage(String filePath) {
		Intent cropIntent = new Intent(getActivity(), CropImageActivity.class);
		cropIntent.putExtra("path", filePath);
		getActivity().startActivityForResult(cropIntent, 4);
	}

	private File getCaptureImageFile() {
		if (captureImageFile == null) {
			// Created lazily with a fixed name, so each capture overwrites the same file;
			// captureImage reads this same instance after the camera returns.
			captureImageFile = new File(FileHelper.getOutputMediaDirectory(), "groupIcon.jpg");
		}

		return captureImageFile;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Each edit of name or description reruns check, which also stores the current texts.
		updateNextStep(check());
	}
}
