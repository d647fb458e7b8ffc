/*
 * Lets the user change their nickname within a server-set waiting period. The profile callback
 * fills the edit box with the current name, sets canEditNickname from the unlock time and shows
 * how many days ago the name last changed, while the text watcher enables save only for non-empty
 * text when editing is allowed. Saving asks for confirmation and then calls circleApi, whose
 * outcome arrives as a ProfileResult event on the main thread: failure shows a toast, and success
 * closes the screen. The activity registers with the event bus in onCreate and unregisters in
 * onDestroy.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.result.ProfileResult;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseSaveActionActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;

public class ModifyNicknameActivity extends BaseSaveActionActivity {
    private EditText nickEdit;
    private TextView noticeView;
    private CircleApi circleApi;
    /**
     * False until the profile callback sets it, so save stays disabled before the rule is known.
     */
    private boolean canEditNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setSaveActionVisible(true);
        circleApi = HandlerRegistry.getInstance().getCircleApi();
        // Needed so onEventMainThread receives the ProfileResult produced by updateNickname.
        EventBusUtils.ensureRegistered(this);

        setContentView(R.layout.activity_modify_nickname);
        nickEdit = (EditText) findViewById(R.id.nick_name);
        noticeView = (TextView) findViewById(R.id.notice);
        nickEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both conditions are required: text "abc" while editing is locked still leaves
                // save disabled.
                setSaveEnabled(nickEdit.getText().length() > 0 && canEditNickname);
            }
        });
        // Runs before the profile fills the box, so the cursor is placed at the end of whatever
        // text is present at this point.
        nickEdit.setSelection(nickEdit.getText().length());
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile profile, UserPrivilege privilege) {
                if (profile.getNamedUser() != null) {
                    // Setting the text fires the watcher, which evaluates save using the value
                    // canEditNickname holds before the next line updates it.
                    nickEdit.setText(profile.getNamedUser().getName());
                    // Editing is allowed with no unlock time or one already past; an unlock time
                    // equal to now counts as locked.
                    canEditNickname = (profile.getCanUpdateNicknameTime() == null) || (System.currentTimeMillis() - profile.getCanUpdateNicknameTime().getTime() > 0);
                    nickEdit.setEnabled(canEditNickname);
                    if (profile.getNicknameLastUpdateTime() == null) {
                        AppUtils.setVisibilityIfChanged(noticeView, View.GONE);
                    } else {
                        AppUtils.setVisibilityIfChanged(noticeView, View.VISIBLE);
                        // Whole days since the last rename, truncated: 47 hours ago gives 1.
                        int days = (int) ((System.currentTimeMillis() - profile.getNicknameLastUpdateTime().getTime()) / DateUtils.DAY_IN_MILLIS);
                        // The unlock date, formatted as yyyy/M/d, is appended only while editing
                        // is locked.
                        noticeView.setText(getString(R.string.notice_nick_name, String.valueOf(days)) +
                                (canEditNickname ? "" : getString(R.string.notice_modify_time, AppUtils.formatDate("yyyy/M/d", profile.getCanUpdateNicknameTime()))));
                    }
                }
            }
        }, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches ensureRegistered in onCreate, so no events reach the destroyed activity.
        EventBusUtils.unregisterIfRegistered(this);
    }

    @Override
    protected void onSaveAction() {
        new ThemedAlertDialogBuilder(ModifyNicknameActivity.this, displayMetrics, new EventBus())
                .setMessage(R.string.dialog_message_modify_nickname)
                .setPositiveButton(R.string.dialog_button_continue,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                circleApi.updateNickname(ModifyNicknameActivity.this, nickEdit.getText().toString());
                            }
                        })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Called by the event bus on the main thread for each ProfileResult while the activity is
     * registered.
     */
    public void onEventMainThread(ProfileResult profileResult) {
        if (!profileResult.isSuccess()) {
            // Falls back to a fixed message when the result carries none or an empty one.
            toastHelper.showText(TextUtils.isEmpty(profileResult.getMessage()) ? "操作失败，请重试" : profileResult.getMessage(), Toast.LENGTH_LONG);
        } else {
            finish();
        }
    }
}
