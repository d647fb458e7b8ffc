/*
 * Shows a group chat to a user who may not be a member yet and drives the join attempt. The chat
 * comes from a deep-link "cid" query parameter, a passed MobileGroupChat, or a passed chat id, and
 * GroupChatManager then reloads it. Load and join results come back only through
 * groupChatObserver, which is registered in onCreate and removed in onDestroy. A join tap first
 * checks the user's profile against the chat's organization and gender limits, then asks for a
 * password if one is needed. The server's join status code then decides whether to open
 * GroupChatActivity, show a follow-up dialog or show a toast.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.manager.GroupChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.GroupChatObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatResult;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.android.view.GroupChatInfoHeader;
import com.qualeto.android.view.JoinFullGroupDialogBuilder;
import com.qualeto.android.view.PasswordDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.LoadingDialog;
import com.qualeto.mimi.model.domain.mobile.MobileGender;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class GroupChatInfoGuestActivity extends TrackedRoboActivity {
    @InjectView(R.id.header)
    private GroupChatInfoHeader headerView;
    @InjectView(R.id.join_container) 
    private LinearLayout joinContainerView;
    @InjectView(R.id.join)
    private TextView joinView;

    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private ContextToast contextToast;
    
    /**
     * Created lazily by getProgressingDialog; read it through that method, never this field
     * directly.
     */
    private LoadingDialog progressDialog;
    
    private GroupChatManager groupChatManager;
    /**
     * Stays null until a "chat" extra or a successful load sets it; while null, clickOnJoin
     * ignores taps.
     */
    private MobileGroupChat groupChat;

    /**
     * Passing the whole chat lets the header draw at once, before the reload in onCreate finishes.
     */
    public static void startFrom(Activity from, MobileGroupChat chat) {
        Intent intent = new Intent(from, GroupChatInfoGuestActivity.class);
        intent.putExtra("chat", chat);
        from.startActivityForResult(intent, Constants.RequestCode.GROUP_CHAT_INFO_GUEST_ACTIVITY);
    }
    public static void startFrom(Activity from, String chatId) {
        from.startActivityForResult(createIntent(from, chatId), Constants.RequestCode.GROUP_CHAT_INFO_GUEST_ACTIVITY);
    }
    
    /**
     * Carries only the id, so the views stay empty until onLoadGroupChatSuccess runs.
     */
    public static Intent createIntent(Context context, String chatId) {
        Intent intent = new Intent(context, GroupChatInfoGuestActivity.class);
        intent.putExtra("chatId", chatId);
        return intent;
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//show the ProgressBar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.older_activity_group_chat_info_guest);	
		
        // The observer is registered before loadGroupChat is called, so the start and success
        // callbacks have a listener.
        groupChatManager = ManagerCenter.getInstance().getGroupChatManager();
        groupChatManager.addObserver(groupChatObserver);
        Uri uri = getIntent().getData();
        // A data URI takes priority over any extras.
        if (uri != null) {
            String chatId = uri.getQueryParameter("cid");
            groupChatManager.loadGroupChat(chatId);
        } else {
            Bundle extra = getIntent().getExtras();
            String chatId = null;
            if (extra.containsKey("chat")) {
                groupChat = (MobileGroupChat) getIntent().getSerializableExtra("chat");
                chatId = groupChat.getChatId();
                // Drawn without impact data for now; onLoadGroupChatSuccess redraws once the fresh
                // chat arrives.
                setupViews(groupChat, null);
            } else if (extra.containsKey("chatId")) {
                chatId = getIntent().getStringExtra("chatId");
            }
            // If the extras hold neither key, nothing is loaded and the screen stays blank.
            if (chatId != null) {
                groupChatManager.loadGroupChat(chatId);
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Removing the observer here stops late load or join callbacks from touching this
        // activity's views after it is destroyed.
        groupChatManager.deleteObserver(groupChatObserver);
        super.onDestroy();
    }
    
    private LoadingDialog getProgressingDialog() {
        // Built once and reused. Every dismiss calls cancelJoinGroupChat, whether the user backs
        // out or the join callbacks below dismiss it.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(GroupChatInfoGuestActivity.this);
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    groupChatManager.cancelJoinGroupChat();
                }
            });
        }
        return progressDialog;
    }
    
    /**
     * The views are filled only after the profile callback runs, so the header and button label
     * can appear after onCreate returns.
     */
    private void setupViews(final MobileGroupChat groupChat,final MobileGroupChatImpact impact) {
        UserProfileManager.getInstance().getUserProfile(this, new UserProfileManager.Callback() {
            @Override
            public void onProfileReceived(MobileUserProfile profile) {
                headerView.setupViews(groupChat, impact, profile);
                
                // 修改加入按钮文案
                if (groupChat.getStatus() == MobileGroupMemberStatus.JOINED) {
                    joinView.setText(R.string.join_group_chat_send_message);
                } else {
                    // For example, 49 members with capacity 50 shows the normal join label, while
                    // 50 of 50 shows the full-group title. Taps still follow the same join path
                    // either way; a full group is reported through status code 20.
                    if (groupChat.getMemberCount() < groupChat.getCapacity()) {
                        joinView.setText(R.string.join_group_chat);
                    } else {
                        joinView.setText(R.string.dialog_title_join_full_group);
                    }
                }
            }
        }, true);
    }
    
    /**
     * Checks run in a fixed order: organization limit, then gender limit, then password. The first
     * check that fails shows a dialog and stops, so no join request is sent.
     */
    public void clickOnJoin(View v) {
        MobclickAgent.onEvent(this, "join_group_chat", "点击[加入群聊]按钮");
        if (groupChat != null) {
            // A member skips every check and goes straight into the chat; this screen finishes.
            if (groupChat.getStatus() == MobileGroupMemberStatus.JOINED) {
                GroupChatActivity.startFrom(this, groupChat, null);
                finish();
            } else {
                UserProfileManager.getInstance().getUserProfile(this, new UserProfileManager.Callback() {
                    @Override
                    public void onProfileReceived(MobileUserProfile profile) {
                        // The limit applies only if the chat is marked as organization-limited and
                        // also has an organization. A profile with no organization is asked to
                        // fill it in, while a mismatch in either type or name is refused.
                        // StringUtils.equals treats two null names as equal.
                        if (groupChat.isOrganizationLimited() && groupChat.getOrganization() != null) {
                            if (profile.getOrganization() == null) {
                                showFillUserProfileDialog();
                                return;
                            } else if (profile.getOrganization().getType() != groupChat.getOrganization().getType() ||
                                !StringUtils.equals(profile.getOrganization().getName(), groupChat.getOrganization().getName())) {
                                showLimitDialog(getString(R.string.group_chat_dialog_org_limit_message,
                                        groupChat.getOrganization().getName()));
                                return;
                            }
                        }
                        // A profile with no gender is asked to fill it in, and a different gender
                        // is refused. The message names the required gender, using the female
                        // label for any value other than MALE.
                        if (groupChat.getLimitedGender() != null) {
                            if (profile.getGender() == null) {
                                showFillUserProfileDialog();
                                return;
                            } else if (profile.getGender() != groupChat.getLimitedGender()) {
                                showLimitDialog(getString(R.string.group_chat_dialog_gender_limit_message,
                                        getString(groupChat.getLimitedGender() == MobileGender.MALE ? 
                                                R.string.user_gender_male : R.string.user_gender_female)));
                                return;
                            }
                        }
                        if (groupChat.isNeedPassword()) {
                            showPasswordDialog();
                        } else {
                            joinGroupChat(null, null);
                        }
                    }
                }, true);
            }
        }
    }
    
    private void showLimitDialog(String message) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.default_negative_button_text_only, null);
        builder.show();
    }
    
    private void showFillUserProfileDialog() {
        MobclickAgent.onEvent(this, "join_group_chat", "提示需要补充圈子信息");
        AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
        builder.setMessage(getString(R.string.group_chat_dialog_fill_profile_message));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.user_profile_dialog_add, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MobclickAgent.onEvent(GroupChatInfoGuestActivity.this, "join_group_chat", "点击[去补充]按钮");
                UserProfileActivity.startFromCreateGroupChat(GroupChatInfoGuestActivity.this);
            }
        });
        builder.show();
    }
    
    private void showPasswordDialog() {
        PasswordDialogBuilder builder = new PasswordDialogBuilder(this, displayMetrics, eventManager);
        builder.setTitle(R.string.dialog_title_password_join);
        builder.setNegativeButton(R.string.dialog_button_cancel_password, null);
        builder.setConfirmButton(R.string.dialog_button_confirm_password_join, new PasswordDialogBuilder.ConfirmCallback() {
            @Override
            public void onClick(String password) {
                // Saved so that a retry from the full-group dialog can send the same password
                // again.
                GroupChatInfoGuestActivity.this.password = password;
                joinGroupChat(password, null);
            }
        });
        builder.show();
    }
    
    /**
     * Last password entered in the password dialog. It stays null if the chat needed none.
     */
    private String password;
    
    /**
     * Resubmits the join with the stored password and the reason the user types.
     */
    private void showJoinFullGroupChatDialog() {
        JoinFullGroupDialogBuilder alertDialogBuilder = new JoinFullGroupDialogBuilder(this, displayMetrics, eventManager);
        alertDialogBuilder.setTitle(R.string.dialog_title_join_full_group);
        alertDialogBuilder
            .setConfirmButton(R.string.join_group_chat, new JoinFullGroupDialogBuilder.ConfirmCallback() {
                @Override
                public void onClick(String joinReason) {
                    joinGroupChat(password, joinReason);
                }
            }).setNegativeButton(R.string.cancel, null).show();
    }
    
    /**
     * Only shows the progress dialog and sends the request. The outcome arrives in
     * onJoinGroupSuccess or onJoinGroupError, and each of them dismisses the dialog first.
     */
    private void joinGroupChat(String password, String joinReason) {
        getProgressingDialog().show();
        groupChatManager.joinGroupChat(groupChat.getChatId(), password, joinReason);
    }
    
    private GroupChatObserver groupChatObserver = new GroupChatObserver() {
        @Override
        protected void onLoadGroupChatStart(GroupChatResult groupChatResult) {
            setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onLoadGroupChatSuccess(GroupChatResult groupChatResult) {
            setProgressBarIndeterminateVisibility(false);
            
            // Replaces any chat taken from the intent, so later joins use the freshly loaded
            // status and counts.
            groupChat = (MobileGroupChat) groupChatResult.getData();
            setupViews(groupChat, groupChatResult.getImpact());
        }

        @Override
        protected void onLoadGroupChatError(GroupChatResult groupChatResult) {
            setProgressBarIndeterminateVisibility(false);
            String errmsg = groupChatResult.getErrMsg();
            // A server message is preferred; the generic load-failed text is used only when it is
            // empty.
            if (!StringUtils.isEmpty(errmsg)) {
                contextToast.show(errmsg, Toast.LENGTH_SHORT);
            } else {
                contextToast.show(R.string.toast_load_failed, Toast.LENGTH_SHORT);
            }
        }        
        
        @Override
        protected void onJoinGroupSuccess(GroupChatResult groupChatResult) {
            getProgressingDialog().dismiss();
            // The status is set to JOINED before the chat session is added and the broadcast is
            // sent, so the session and any receivers get the joined status.
            groupChat.setStatus(MobileGroupMemberStatus.JOINED);
            ManagerCenter.getInstance().getChatManager().addChatSessionByGroupChat(groupChat);
            sendBroadcast();
            GroupChatActivity.startFrom(GroupChatInfoGuestActivity.this, groupChat, null);
            GroupChatInfoGuestActivity.this.finish();
        }

        @Override
        protected void onJoinGroupError(GroupChatResult groupChatResult) {
            getProgressingDialog().dismiss();
            int statusCode = groupChatResult.getStatusCode();
            String errMsg = groupChatResult.getErrMsg();
            // Code 6 opens the chat and finishes, code 9 shows the member-limit dialog with the
            // server text, and code 20 offers the full-group dialog. Any other code shows the
            // server message if it is not blank.
            if (statusCode == 6) {
                GroupChatActivity.startFrom(GroupChatInfoGuestActivity.this, groupChat);
                GroupChatInfoGuestActivity.this.finish();
            } else if (statusCode == 9) {
                showMemberLimitDialog(errMsg);
            } else if (statusCode == 20) {
                showJoinFullGroupChatDialog();
            } else if (StringUtils.isNotBlank(errMsg)) {
                ContextToast.show(GroupChatInfoGuestActivity.this, errMsg, Toast.LENGTH_SHORT);
                // Only code 12 also closes this screen after its message is shown.
                if (statusCode == 12) {
                    finish();
                }
            } else if (statusCode != Constants.StatusCode.ERR_INTERRUPTED) {
                contextToast.show(R.string.toast_join_group_chat_failed, Toast.LENGTH_SHORT);
            }
        }
    };
    
    /**
     * Shows the server's text centered, with a button that opens OwnerGroupChatListActivity.
     */
    private void showMemberLimitDialog(String msg) {
        AlertDialogBuilder builder = new AlertDialogBuilder(this, displayMetrics, eventManager);
        builder.setMessage(msg);
        builder.setMessageGravity(Gravity.CENTER);
        builder.setPositiveButton(R.string.action_my_chat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                OwnerGroupChatListActivity.startFrom(GroupChatInfoGuestActivity.this);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }
    
    /**
     * Sent only through LocalBroadcastManager, so only receivers in this app's process get the
     * updated chat under the "chat" extra.
     */
    private void sendBroadcast() {
        Intent resultIntent = new Intent(Constants.Actions.UPDATE_GROUP_CHAT_ACTION);
        resultIntent.putExtra("chat", groupChat);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
