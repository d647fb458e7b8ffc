/*
 * Lets the user view and replace their avatar on top of SetUserAvatarActivity, which supplies
 * showAvatarDialog, imagePath, profileUpdater and setSaveEnabled. The modify button starts
 * disabled until the profile callback decides whether the change window is open. That callback
 * fills the notice with the days since the last change, shows the current avatar, and wires taps
 * on the avatar to the picker only when a change is allowed. A picked image previews locally and
 * enables save, and saving asks for confirmation before uploading the file.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.io.File;

public class ModifyAvatarActivity extends SetUserAvatarActivity {
    private TextView noticeView;
    private ImageView avatarView;
    private View avatarLayout;
    private TextView modifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_avatar);

        noticeView = (TextView) findViewById(R.id.notice);
        avatarView = (ImageView) findViewById(R.id.user_avatar);
        avatarLayout = findViewById(R.id.modify_user_avatar_layout);
        modifyButton = (TextView) findViewById(R.id.modify);

        // Disabled until the profile arrives, so the button cannot be used before the time rule is
        // known.
        modifyButton.setEnabled(false);
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
                // Without a named user nothing is set up, and the button stays disabled.
                if (profile.getNamedUser() != null) {
                    if (profile.getAvatarLastUpdateTime() == null) {
                        AppUtils.setVisibilityIfChanged(noticeView, View.GONE);
                    } else {
                        AppUtils.setVisibilityIfChanged(noticeView, View.VISIBLE);
                        // Whole days since the last change, truncated: 36 hours ago gives 1.
                        int days = (int) ((System.currentTimeMillis() - profile.getAvatarLastUpdateTime().getTime()) / DateUtils.DAY_IN_MILLIS);
                        // A change is allowed when no unlock time is set or that time is already
                        // past; an unlock time equal to now still counts as locked because the
                        // difference must be above 0.
                        boolean canModify = (profile.getCanUpdateAvatarTime() == null) || (System.currentTimeMillis() - profile.getCanUpdateAvatarTime().getTime() > 0);
                        // The next allowed date is only shown while the avatar is still locked
                        noticeView.setText(getString(R.string.notice_avatar, String.valueOf(days)) +
                                (canModify ? "" : getString(R.string.notice_modify_time, AppUtils.formatDate("yyyy/M/d", profile.getCanUpdateAvatarTime()))));
                    }
                    // Loads the current avatar sized for a 100dp target.
                    ImageLoader.getInstance().displayImage(profile.getNamedUser().getAvatar(), avatarView, AppUtils.buildAvatarOptions(AppUtils.dpToPx(displayMetrics, 100)));
                    boolean clickable = (profile.getCanUpdateAvatarTime() == null) || (System.currentTimeMillis() - profile.getCanUpdateAvatarTime().getTime() > 0);
                    modifyButton.setEnabled(clickable);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same rule as the button, so while locked, taps on the avatar or its
                            // layout do nothing.
                            if (clickable) {
                                showAvatarDialog();
                            }
                        }
                    };
                    avatarLayout.setOnClickListener(onClickListener);
                    avatarView.setOnClickListener(onClickListener);
                }
            }
        }, true);
    }

    @Override
    protected void onSaveAction() {
        new ThemedAlertDialogBuilder(ModifyAvatarActivity.this, displayMetrics, new EventBus())
                .setMessage(R.string.dialog_message_modify_avatar)
                .setPositiveButton(R.string.dialog_button_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Passes null for the nickname and the picked image as a file.
                                profileUpdater.updateNicknameAndAvatar(ModifyAvatarActivity.this, null, new File(imagePath));
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onAvatarSelected(String path) {
        // Stored so onSaveAction can build the upload File from it later.
        imagePath = path;
        // Previews the picked file through a file URI before anything is uploaded.
        ImageLoader.getInstance().displayImage(AppUtils.toFileUri(imagePath), avatarView, AppUtils.buildAvatarOptions(AppUtils.dpToPx(displayMetrics, 100)));
        setSaveEnabled(true);
    }
}
