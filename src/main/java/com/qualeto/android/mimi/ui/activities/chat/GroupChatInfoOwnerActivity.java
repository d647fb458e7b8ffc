/*
 * Shows a group chat's settings to its owner and lets the owner edit them: the header (icon,
 * topic, description, level), permission and member summaries, impact, notification and block
 * toggles, invite, report and dissolve. refreshGroupChat rebuilds the views from the inherited
 * group once the user profile and privilege are available. Clicks then launch editors, web pages
 * or background tasks. The notification, block and dissolve tasks write their outcome back to the
 * shared group object, the chat cache and the stored set of chat IDs with notifications off, and
 * the toggle tasks flip their checkbox back when a request fails.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.GroupChatHandler;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.GroupChatImpact;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.model.domain.ImageSearchHotsType;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.BlockType;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.support.FileCache;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.BlockChatRequest;
import com.qualeto.android.mimi.task.GroupChatUpdateRequest;
import com.qualeto.android.mimi.task.SetGroupIconTask;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.activities.CropImageActivity;
import com.qualeto.android.mimi.ui.activities.SearchImageActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemImpactView;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemTitleView;
import com.qualeto.android.mimi.ui.widgets.chat.GroupChatInfoHeader;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.GroupChatDescriptions;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupChatInfoOwnerActivity extends GroupChatInfoBaseActivity {

    /**
     * Created on the first icon result and reused for later uploads.
     */
    private SetGroupIconTask groupIconTask;

    private GroupChatHandler groupChatHandler;
    /**
     * The three tasks below are created lazily on first use and then reused for every later click.
     */
    private QuitGroupChatTask quitTask;
    private ToggleNotificationTask notifyTask;
    private BlockChatRequest blockTask;

    private GroupChatInfoHeader header;
    private ChatInfoItemSummaryView permissionItem;
    private ChatInfoItemSummaryView memberItem;
    private ChatInfoItemImpactView impactView;
    private ChatInfoItemCheckBox notifyCheckBox;

    private ChatInfoItemTitleView inviteItem;
    private ChatInfoItemCheckBox blockCheckBox;

    /**
     * Built once by createIconDialog and shown again on each avatar tap.
     */
    private AlertDialog iconDialog;

    /**
     * Passes the chat ID in the "chatId" extra and uses request code 22, so the caller gets this
     * screen's result, which becomes RESULT_OK after an icon update.
     */
    public static void start(Activity parent, String chatId) {
        Intent intent = new Intent(parent, GroupChatInfoOwnerActivity.class);
        intent.putExtra("chatId", chatId);
        parent.startActivityForResult(intent, 22);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_chat_info_owner);
        bindViews();

        // Used to reload the chat when the member manager returns, and to drop the chat after it
        // is dissolved.
        groupChatHandler = HandlerRegistry.getInstance().getGroupChatHandler();

        blockCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.block);

    }

    @Override
    protected void refreshGroupChat() {
        // Rebuilds from the inherited group field, so any change to group shows up only after this
        // runs.
        setupChatViews(group);
    }

    private void bindViews() {
        header = (GroupChatInfoHeader) findViewById(R.id.header);
        permissionItem = (ChatInfoItemSummaryView) findViewById(R.id.permission);
        memberItem = (ChatInfoItemSummaryView) findViewById(R.id.member);
        impactView = (ChatInfoItemImpactView) findViewById(R.id.impact);
        notifyCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.notify);
        inviteItem = (ChatInfoItemTitleView) findViewById(R.id.invite);
        blockCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.block);
    }

    private void setupChatViews(final GroupChat groupChat) {
        // All setup below runs inside the callback, so the views are filled and made clickable
        // only once the profile and privilege are ready.
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile user, UserPrivilege privilege) {
                header.setupViews(groupChat);
                header.setCallback(new GroupChatInfoHeader.ClickCallback() {
                    @Override
                    public void onItemClick(View view, GroupChatInfoHeader.HeaderSection section) {
                        switch (section) {
                            case AVATAR:
                                createIconDialog().show();
                                break;
                            case TOPIC:
                                // The clicked view must be a ChatInfoItemSummaryView, because its
                                // current text is cast out and used to prefill the editor; TOPIC
                                // edits the name field and DESCRIPTION edits the description
                                // field.
                                ChatInfoTextEditActivity.launch(GroupChatInfoOwnerActivity.this, GroupChatUpdateRequest.GroupChatField.TYPE_NAME, groupChat.getChatId(), ((ChatInfoItemSummaryView) view).getSummaryText(), false);
                                break;
                            case DESCRIPTION:
                                ChatInfoTextEditActivity.launch(GroupChatInfoOwnerActivity.this, GroupChatUpdateRequest.GroupChatField.TYPE_DESCRIPTION, groupChat.getChatId(), ((ChatInfoItemSummaryView) view).getSummaryText(), false);
                                break;
                            case LEVEL:
                                // The level page is a server web page addressed by the chat ID in
                                // the cid query parameter.
                                WebViewActivity.startWithUrl(GroupChatInfoOwnerActivity.this, ServerSwitcher.buildUrl("app/chat/group/level?cid=" + groupChat.getChatId()), false);
                                break;
                            default:
                                break;
                        }
                    }
                });

                // Permission and member rows share this color and background to mark them as
                // tappable.
                int summaryEditableColor = getResources().getColor(R.color.group_chat_info_item_editable);
                permissionItem.setContentBackground(R.drawable.item_background_holo_light);
                permissionItem.setSummaryTextColor(summaryEditableColor);
                permissionItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SetGroupChatPermissionActivity.launch(GroupChatInfoOwnerActivity.this, groupChat
                                .getChatId());
                    }
                });
                // The summary reads from the group field rather than the groupChat parameter.
                updatePermissionSummary();

                memberItem.setContentBackground(R.drawable.item_background_holo_light);
                memberItem.setSummaryTextColor(summaryEditableColor);
                memberItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupChatMemberManagerActivity.start(GroupChatInfoOwnerActivity.this, groupChat
                                .getChatId());
                    }
                });
                updateMemberSummary();

                impactView.setContentBackground(R.drawable.item_background_holo_light);
                impactView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = ServerSwitcher.buildUrl("app/chat/group/impact?cid=" + groupChat.getChatId());
                        WebViewActivity.startWithUrl(GroupChatInfoOwnerActivity.this, url, false);
                    }
                });
                // The impact row may be hidden here, depending on membership status.
                updateImpact(groupChat.getImpact());

                // notify
                notifyCheckBox.setChecked(org.apache.commons.lang.BooleanUtils.isTrue(groupChat.getNotifyNewMessage()));

                // invite friend
                inviteItem.setLineMatch(true);

                // block
                blockCheckBox.setChecked(groupChat.isAllBlocked());
            }
        }, false);
    }

    private void updatePermissionSummary() {
        // Recomputed from the current group each time, so call it again after the permission
        // changes.
        permissionItem.setSummaryText(GroupChatDescriptions.getPermissionDescription(getResources(), group, true));
    }

    private void updateMemberSummary() {
        // Picks the summary text: with 30 members of which 5 come from the circle, the second
        // string gets 30 and 5; a count of 0 or less uses the first string with 30 alone.
        int circleMemberCount = group.getMemberFromCircleCount();
        if (circleMemberCount <= 0) {
            memberItem.setSummaryText(getString(R.string.group_chat_info_member_all, group.getMemberCount()));
        } else {
            memberItem.setSummaryText(getString(R.string.group_chat_info_member_all_with_circle, group.getMemberCount(), circleMemberCount));
        }
        // The red dot needs both conditions: the user owns the group and there is a new member
        // ban.
        memberItem.setRedDotVisible(group.isOwner() && group.isHasNewChatMemberBan());
    }

    private void updateImpact(GroupChatImpact impact) {
        // The impact row is shown only for a joined member with impact data; otherwise it is
        // removed from layout with GONE.
        if (group.getStatus() == GroupMemberStatus.JOINED && impact != null) {
            impactView.setupView(impact, group.getMemberCount());
            AppUtils.setVisibilityIfChanged(impactView, View.VISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(impactView, View.GONE);
        }
    }


    /**
     * The checkbox's current state is sent as the new setting; if the request fails, the task
     * flips the box back.
     */
    public void clickOnToggleNotification(View v) {
        if (notifyTask == null) {
            notifyTask = new ToggleNotificationTask(this);
        }
        notifyTask.execute(group.getChatId(), notifyCheckBox.isChecked());
    }


    public void clickOnBlock(View v) {
        // Turning blocking off is sent right away, but turning it on must be confirmed first.
        if (blockCheckBox.isChecked() == false) {
            // Hands the chat ID, the all-chats block type and the new state to the lazily created
            // block task.
            this.getBlockTask().setParams(group.getChatId(), BlockType.TYPE_ALL, blockCheckBox.isChecked());
        } else {
            // The checkbox shows blocked only once the user confirms.
            blockCheckBox.setChecked(false);
            // Cancelling leaves the box unchecked and sends nothing.
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            builder.setMessage(R.string.dialog_message_comfirm_block_all);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Re-checks the box first so the state passed on the next line is true.
                    blockCheckBox.setChecked(true);
                    getBlockTask().setParams(group.getChatId(), BlockType.TYPE_ALL, blockCheckBox.isChecked());
                }
            });
            builder.show();
        }
    }

    public void clickOnInvite(View v) {
        GroupChatInfoInviteActivity.start(this, group.getChatId());
    }

    public void clickOnReport(View v) {
        ReportDialog dialog = new ReportDialog(this, displayMetrics, eventBus);
        // Reports the chat through the "chat/report" endpoint, with the chat ID as the "cid"
        // parameter.
        dialog.showReportDialog("chat/report", "cid", group.getChatId(), Violation.getReportTypeAboutChat(true));
    }

    public void clickOnSearchImage(View v) {
        // Opens image search for chat icons; the chosen image comes back through the base
        // activity's result handling.
        SearchImageActivity.start(this, ImageSearchHotsType.CHAT_ICON, true);
    }

    /**
     * Dissolving needs confirmation; only the positive button starts the quit request.
     */
    public void clickOnDismissed(View v) {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
        builder.setMessage(R.string.dialog_message_dissolve_group_chat);
        builder.setNegativeButton(R.string.dialog_button_cancel_logout_group_chat, null);
        builder.setPositiveButton(R.string.dialog_button_confirm_dissolve_group_chat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (quitTask == null) {
                    quitTask = new QuitGroupChatTask(GroupChatInfoOwnerActivity.this);
                }
                quitTask.quit(group.getChatId());
            }
        });
        builder.show();
    }

    /**
     * Item indexes follow R.array.select_image_items: 0 camera, 1 album, 2 image search, and any
     * other index does nothing.
     */
    private AlertDialog createIconDialog() {
        if (iconDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_title_set_group_icon);
            builder.setItems(R.array.select_image_items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            GroupChatInfoOwnerActivity.this.clickOnCamera(null);
                            break;
                        case 1:
                            GroupChatInfoOwnerActivity.this.clickOnAlbum(null);
                            break;
                        case 2:
                            GroupChatInfoOwnerActivity.this.clickOnSearchImage(null);
                            break;
                        default:
                            break;
                    }
                }
            });
            iconDialog = builder.create();
        }
        return iconDialog;
    }

    @Override
    protected void onImageSelected(String localPath) {
        // A picked image is sent to cropping first instead of being uploaded directly.
        CropImageActivity.start(this, localPath);
    }

    @Override
    protected void onUnhandledResult(int requestCode, Intent data) {
        // The base handling runs first, then this class handles its own request codes.
        super.onUnhandledResult(requestCode, data);
        // For request codes 4 and 10, the "path" extra of the returned intent is uploaded as the
        // new group icon.
        if (requestCode == 4
                || requestCode == 10) {
            if (groupIconTask == null) {
                groupIconTask = new SetGroupIconTask(this);
            }
            String imagePath = data.getStringExtra("path");
            groupIconTask.start(group.getChatId(), imagePath, new SetGroupIconTask.GroupIconListener() {
                @Override
                public void onIconUpdated(ChatBase chat) {
                    // Only a GroupChat result replaces the group field; any other ChatBase is
                    // ignored.
                    if (chat instanceof GroupChat) {
                        group = (GroupChat) chat;
                        header.setupViews(group);
                        // Marks the result as OK so the screen that opened this one knows the icon
                        // changed.
                        setResult(RESULT_OK);
                    }
                }
            });
            // Runs right after the upload starts, on the group object that is current at that
            // moment.
            group.setCircle(userService.getAppOrganization());
        } else if (requestCode == 46) {
            // Code 46 is the member manager's request code; it reloads the chat so counts and ban
            // flags can refresh.
            groupChatHandler.loadGroupChat(group.getChatId());
        }
    }

    /**
     * Sends the notification setting for one chat and, on success, mirrors it into the settings
     * set, the group and the chat cache.
     */
    private class ToggleNotificationTask extends ActivityTask {
        private String chatId;
        private boolean notifyNewMessage;

        @Override
        public Object call() {
            return buildRequest();
        }

        protected ToggleNotificationTask(Activity activity) {
            super(activity);
        }

        /**
         * The fields must be set before execute, because call reads them when it builds the form.
         */
        public void execute(String chatId, boolean notifyNewMessage) {
            this.chatId = chatId;
            this.notifyNewMessage = notifyNewMessage;
            this.execute();
        }

        public JsonNode buildRequest() {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("cid", chatId);
            request.put("notifyNewMessage", notifyNewMessage);
            return httpHelper.postForm("chat", request);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // The stored set lists chat IDs with notifications off: enabling removes the ID,
            // disabling adds it, and a missing set starts empty.
            Set<String> chatIds = settings.getUserValue(new TypeReference<Set<String>>() {
            }, "group_chat_notification", null);
            if (chatIds == null) {
                chatIds = new HashSet<String>();
            }
            // StringSet的add和remove方法都返回该元素是否实际上add/remove进了set
            if (notifyNewMessage ? chatIds.remove(chatId) : chatIds.add(chatId)) {
                // Writes only when the set changed; for example, enabling for a chat that is not
                // in the set makes remove return false, so nothing is saved.
                settings.saveUserValue(chatIds, "group_chat_notification");
            }

            group.setNotifyNewMessage(notifyNewMessage);
            appContainer.getChatBaseCache().saveBase(group);
        }

        @Override
        protected void onFailure(Exception e) {
            toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
            // Restores the checkbox to its state before the click, since the server did not apply
            // the change.
            notifyCheckBox.setChecked(!notifyCheckBox.isChecked());
        }

        @Override
        protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
            // The checkbox is reverted before the default server-message handling runs.
            notifyCheckBox.setChecked(!notifyCheckBox.isChecked());
            super.onServerMessage(statusCode, errorCode, serverMsg);
        }

    }

    /**
     * Dissolves the group on the server, then clears its local traces and closes this screen.
     */
    private class QuitGroupChatTask extends ActivityTask {
        private String chatId;
        private FileCache fileCache = AppModels.getInstance().getFileCache();

        @Override
        public Object call() {
            return buildRequest();
        }

        protected QuitGroupChatTask(Activity activity) {
            super(activity);
        }

        public void quit(String chatId) {
            this.chatId = chatId;
            this.execute();
        }

        public JsonNode buildRequest() {
            Map<String, Object> request = new HashMap<String, Object>();
            request.put("cid", chatId);
            return httpHelper.postForm("chat/group/quit", request);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // The chat ID is removed from the set of chats with notifications off; the set is
            // saved only if it held that ID.
            Set<String> chatIds = settings.getUserValue(new TypeReference<Set<String>>() {
            }, "group_chat_notification", null);
            if (chatIds != null) {
                if (chatIds.remove(chatId)) {
                    settings.saveUserValue(chatIds, "group_chat_notification");
                }
            }

            // Marks the group as dismissed in the cache and drops its session.
            group.setStatus(GroupMemberStatus.DISMISSED);
            appContainer.getChatBaseCache().saveBase(group);
            appContainer.getSessionCache().removeSession(group.getChatId());

            // Increments the stored "quota" value by one on a separate thread; a failure while
            // reading or writing is only logged.
            new Thread() {
                @Override
                public void run() {
                    try {
                        int quota = fileCache.readAs("quota", int.class);
                        fileCache.writeObject("quota", ++quota);
                    } catch (Exception e) {
                        logger.error(e.toString(), e);
                    }
                }
            }.start();

            // Runs after the local updates, and finish closes this screen.
            groupChatHandler.removeGroupChat(chatId, true);
            GroupChatInfoOwnerActivity.this.finish();
        }

        @Override
        protected void onFailure(Exception e) {
            toastHelper.showResText(R.string.toast_dissolve_group_chat_failed, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Both overrides flip the checkbox back and copy its state into the group, so the view and the
     * model match after a failed request; for example, a failed unblock brings the box and
     * allBlocked back to true.
     */
    private BlockChatRequest getBlockTask() {
        if (blockTask == null) {
            blockTask = new BlockChatRequest(this) {
                @Override
                protected void onFailure(Exception e) {
                    super.onFailure(e);
                    blockCheckBox.setChecked(!blockCheckBox.isChecked());
                    group.setAllBlocked(blockCheckBox.isChecked());
                }

                @Override
                protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
                    super.onServerMessage(statusCode, errorCode, serverMsg);
                    blockCheckBox.setChecked(!blockCheckBox.isChecked());
                    group.setAllBlocked(blockCheckBox.isChecked());
                }
            };
        }
        return blockTask;
    }

}
