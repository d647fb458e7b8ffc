/*
 * Hosts CreateGroupForPermissionFragment for the group chat passed in the "chat" extra and saves a
 * group password chosen on another screen. onCreate asks UserProfileManager for the user's profile
 * and builds the fragment only in the callback, so the fragment exists only after the profile
 * arrives. A result for request code 38 carries a password and a hint. The fragment displays them,
 * and when a chat is present a reused ChatInfoEditTask saves them. A successful save sets the
 * updated chat as this screen's result.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.qualeto.android.controller.fragment.CreateGroupForPermissionFragment;
import com.qualeto.android.controller.task.ChatInfoEditTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

/**
 * 设置组内权限
 */
public class SetGroupChatPermissionActivity extends BaseSaveActionActivity {

    private CreateGroupForPermissionFragment fragment;
    private MobileGroupChat groupChat;

    private ChatInfoEditTask setPasswordTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.older_activity_set_permission);
        groupChat = (MobileGroupChat) getIntent().getSerializableExtra("chat");
        // The fragment is built and placed into R.id.container only inside this callback.
        UserProfileManager.getInstance().getUserProfile(this,
                new UserProfileManager.Callback() {
                    @Override
                    public void onProfileReceived(MobileUserProfile profile) {
                        fragment = new CreateGroupForPermissionFragment();
                        Bundle b = new Bundle();
                        // The fragment receives the profile's organization under "extra_org" and
                        // the same chat object under "chat".
                        b.putSerializable("extra_org", profile.getOrganization());
                        b.putSerializable("chat", groupChat);

                        fragment.setArguments(b);
                        getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                fragment).commit();
                    }
                }, false);
    }

    public static void startFrom(Activity activity, MobileGroupChat groupChat) {
        Intent intent = new Intent(activity, SetGroupChatPermissionActivity.class);
        intent.putExtra("chat", groupChat);
        // Launched for a result with request code 39, so the caller can receive the updated chat
        // that a successful password save sets.
        activity.startActivityForResult(intent, 39);
    }

    @Override
    public void onSaveItemSelected() {
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results with request code 38 are handled; the password and hint are read from
        // their extras.
        if (resultCode == RESULT_OK && requestCode == 38) {
            String password = data.getStringExtra("extra_password");
            String passwordHint = data.getStringExtra("extra_password_hint");
            // The fragment shows the new password even when there is no chat to save it to.
            fragment.setPasswordText(password, passwordHint);

            if (groupChat != null) {
                setPassword(password, passwordHint);
            }
        }
    }

    private void setPassword(String value, String extra) {
        // One task object is created on first use and reused for later saves.
        if (setPasswordTask == null) {
            setPasswordTask = new ChatInfoEditTask(this);
        }
        setPasswordTask.execute(groupChat.getChatId(),
                value, extra, ChatInfoEditTask.EditContentType.TYPE_PASSWORD,
                new ChatInfoEditTask.ChatInfoSetTaskCallback() {
                    @Override
                    public void onSuccess(MobileChat chat) {
                        // Only a group chat result goes back to the caller, under "chat"; the
                        // activity stays open.
                        if (chat instanceof MobileGroupChat) {
                            MobileGroupChat groupChat = (MobileGroupChat) chat;
                            Intent intent = new Intent();
                            intent.putExtra("chat", groupChat);
                            SetGroupChatPermissionActivity.this.setResult(Activity.RESULT_OK, intent);
                        }
                    }

                    @Override
                    public void onFailed() {
                        // A failure only shows a toast and sets no result.
                        ContextToast.show(SetGroupChatPermissionActivity.this,
                                R.string.group_chat_info_password_save_fail,
                                Toast.LENGTH_SHORT);
                    }
                });
    }
}
