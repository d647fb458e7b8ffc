/*
 * Lets a new user pick an avatar and type a nickname, then uploads both in a single call after a
 * confirmation dialog. It builds on SetUserAvatarActivity, which handles picking, cropping and the
 * upload result, and implements onAvatarSelected to show the chosen image. Save is enabled only
 * once there is both a nickname and an image path. The chosen path is kept in the instance state
 * and replayed through onAvatarSelected when the activity is recreated.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import java.io.File;

public class SetUserInfoActivity extends SetUserAvatarActivity {

    private ImageView avatarView;
    private EditText nickNameView;

    private static final String STATE_IMAGE_PATH = "state_image_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_user_info);

        avatarView = (ImageView) findViewById(R.id.user_avatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAvatarDialog();
            }
        });

        nickNameView = (EditText) findViewById(R.id.nick_name);
        nickNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both conditions are needed, so clearing the nickname disables Save again even
                // after an avatar has been chosen.
                setSaveEnabled(nickNameView.getText().length() > 0 &&
                        imagePath != null);
            }
        });

        // Replays the saved path through onAvatarSelected, so the image is shown again and the
        // Save state is recomputed after recreation.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_IMAGE_PATH) != null) {
            onAvatarSelected(savedInstanceState.getString(STATE_IMAGE_PATH));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_IMAGE_PATH, imagePath);
    }

    @Override
    protected void onAvatarSelected(String path) {
        // Setting imagePath before the Save check below means only the nickname length is left to
        // test.
        imagePath = path;
        // The path is turned into a file URI for the image loader and decoded for a 100 dp avatar.
        ImageLoader.getInstance().displayImage(AppUtils.toFileUri(path), avatarView, AppUtils.buildAvatarOptions(AppUtils.dpToPx(displayMetrics, 100.f)));
        setSaveEnabled(nickNameView.getText().length() > 0);
    }

    @Override
    protected void onSaveAction() {
        // Builds the dialog with a new EventBus instance instead of the inherited eventBus field.
        new ThemedAlertDialogBuilder(this, displayMetrics, new EventBus())
                .setMessage(R.string.dialog_message_set_user_info)
                .setPositiveButton(R.string.dialog_button_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the nickname at the moment Continue is tapped; the result comes
                        // back as a ProfileResult, which the base class handles and which closes
                        // the screen on success.
                        SetUserInfoActivity.this.profileUpdater.updateNicknameAndAvatar(SetUserInfoActivity.this,
                                nickNameView.getText().toString(),
                                new File(imagePath));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
