/*
 * Shows a group chat's details to a member and handles the member's actions: notification toggle,
 * block-all toggle, invite, report, level and impact pages, and quitting. Views are looked up once
 * in onCreate, but data is bound only when refreshGroupChat runs, using the group object inherited
 * from the base class. Network changes go through lazily created task objects that are reused on
 * later clicks. On success they update the muted-chat id set in user settings, the group object
 * and the chat base cache. On failure they flip the related checkbox back so the screen shows the
 * server's state.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.task.BlockChatRequest;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.GroupChatDescriptions;
import com.qualeto.android.mimi.models.support.ServerSwitcher;
import com.qualeto.android.mimi.models.entities.GroupChatImpact;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.BlockType;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemImpactView;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemTitleView;
import com.qualeto.android.mimi.ui.widgets.chat.GroupChatInfoHeader;

import org.apache.commons.lang3.BooleanUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GroupChatInfoMemberActivity extends GroupChatInfoBaseActivity {
	
	private GroupChatInfoHeader header;
	private ChatInfoItemCheckBox notifyCheckBox;
	private ChatInfoItemCheckBox blockCheckBox;
	private ChatInfoItemTitleView inviteItem;
	private ChatInfoItemTitleView reportItem;
	private ChatInfoItemSummaryView masterItem;
	private ChatInfoItemSummaryView memberItem;
	private ChatInfoItemSummaryView permissionItem;
	private ChatInfoItemImpactView impactView;
	
	/**
	 * Each task is created on first use and then reused, so a repeat click overwrites the same
	 * instance's parameters before it runs again.
	 */
	private NotifyTask notifyTask;
	private BlockChatRequest blockTask;
	private QuitTask quitTask;

	/**
	 * The chat id travels under the "chatId" extra and the screen is opened for a result with
	 * request code 22, so the caller's onActivityResult must match that code.
	 */
	public static void launch(Activity activity, String chatId) {
		Intent intent = new Intent(activity, GroupChatInfoMemberActivity.class);
		intent.putExtra("chatId", chatId);
		activity.startActivityForResult(intent, 22);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat_info_member);
		// Must follow setContentView, because findViewById searches only the inflated layout and
		// would return null before it.
		findViews();
	}
	
	@Override
	protected void refreshGroupChat() {
		// All binding happens here rather than in onCreate, so the views stay empty until the
		// group has been delivered to this override.
		bindGroupChat(group);
	}

	private void findViews() {
		header = (GroupChatInfoHeader) findViewById(R.id.header);
		notifyCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.notify);
		blockCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.block);
		inviteItem = (ChatInfoItemTitleView) findViewById(R.id.invite);
		reportItem = (ChatInfoItemTitleView) findViewById(R.id.report);
		masterItem = (ChatInfoItemSummaryView) findViewById(R.id.master);
		memberItem = (ChatInfoItemSummaryView) findViewById(R.id.member);
		permissionItem = (ChatInfoItemSummaryView) findViewById(R.id.permission);
		impactView = (ChatInfoItemImpactView) findViewById(R.id.impact);
	}
	
	private void bindGroupChat(final GroupChat group) {
		header.setupViews(group);
		// Only the LEVEL header section reacts; other sections are ignored. The level page URL
		// carries the chat id as the cid query parameter.
		header.setCallback(new GroupChatInfoHeader.ClickCallback() {

            @Override
            public void onItemClick(View view, GroupChatInfoHeader.HeaderSection section) {
                if (section == GroupChatInfoHeader.HeaderSection.LEVEL)
                    WebViewActivity.startWithUrl(GroupChatInfoMemberActivity.this,
                            ServerSwitcher.buildUrl("app/chat/group/level?cid=" + group.getChatId()), false);
            }

        });

        impactView.setContentBackground(R.drawable.item_background_holo_light);
        impactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewActivity.startWithUrl(GroupChatInfoMemberActivity.this,
                        ServerSwitcher.buildUrl("app/chat/group/impact?cid=" + group.getChatId()), false);
            }
        });

		// These helpers read the inherited group field rather than the parameter, so both must
		// refer to the same object.
		bindMasterItem();
		bindMemberItem();
		bindPermissionItem();
        bindImpact(group.getImpact());
		
		notifyCheckBox.setChecked(BooleanUtils.isTrue(group.getNotifyNewMessage()));
		reportItem.setVisibility(View.VISIBLE);
		reportItem.setLineMatch(true);
		inviteItem.setLineMatch(false);

		// Reflects the stored all-blocked flag. The block request callbacks keep this flag equal
		// to the checkbox after a failure.
		blockCheckBox.setChecked(group.isAllBlocked());
	}

	private void bindMasterItem(){
		masterItem.setSummaryText(GroupChatDescriptions.getMasterDescription(this, group));
	}

	private void bindMemberItem() {
		// A count of zero or less picks the plain text with only the total. For example, 30
		// members with 5 from circles uses the with-circle string and formats it with 30 and 5.
		final int circleMemberCount = group.getMemberFromCircleCount();
		if (circleMemberCount <= 0) {
			memberItem.setSummaryText(getString(R.string.group_chat_info_member_all,
					group.getMemberCount()));
		} else {
			memberItem.setSummaryText(getString(R.string.group_chat_info_member_all_with_circle,
					group.getMemberCount(), circleMemberCount));
		}
	}

	private void bindPermissionItem() {
		permissionItem.setSummaryText(GroupChatDescriptions.getPermissionDescription(getResources(),
                group, true));
	}

    private void bindImpact(GroupChatImpact impact) {
        // The impact card appears only for a JOINED member with non-null impact data. In every
        // other case it is hidden with GONE, so it takes no space.
        if (group.getStatus() == GroupMemberStatus.JOINED && impact != null) {
            impactView.setupView(impact, group.getMemberCount());
            AppUtils.setVisibilityIfChanged(impactView, View.VISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(impactView, View.GONE);
        }
    }

	public void clickOnToggleNotification(View view) {
		if (notifyTask == null) {
			notifyTask = new NotifyTask(this);
		}
		// Sends the checkbox's current state as the wanted setting; NotifyTask's failure callbacks
		// invert the checkbox when the request fails.
		notifyTask.execute(group.getChatId(), notifyCheckBox.isChecked());
	}

	public void clickOnBlock(View view) {
		// An unchecked box means unblocking, which needs no confirmation and passes false straight
		// to the request.
		if(!blockCheckBox.isChecked()){
			getBlockTask().setParams(group.getChatId(), BlockType.TYPE_ALL, blockCheckBox.isChecked());
		}else {
			ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
			builder.setMessage(R.string.dialog_message_comfirm_block_all);
			builder.setNegativeButton(R.string.cancel, null);
			// The box is unchecked while the dialog is open, so Cancel or dismissing the dialog
			// leaves it unchecked. Only Confirm sets it back to checked and passes true.
			blockCheckBox.setChecked(false);
			builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					blockCheckBox.setChecked(true);
					getBlockTask().setParams(group.getChatId(), BlockType.TYPE_ALL, blockCheckBox.isChecked());
				}
			});
			builder.show();
		}


	}

	public void clickOnInvite(View view) {
		GroupChatInfoInviteActivity.start(this, group.getChatId());
	}

	public void clickOnReport(View view) {
		// Reports through the "chat/report" endpoint, with the chat id under the "cid" key.
		new ReportDialog(this, displayMetrics, eventBus).showReportDialog(
				"chat/report", "cid", group.getChatId(), Violation.getReportTypeAboutChat(true));
	}

	public void clickOnLogout(View view) {
		ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
		builder.setMessage(R.string.dialog_message_logou_group_chat);
		builder.setNegativeButton(R.string.dialog_button_cancel_logout_group_chat,
				null);
		builder.setPositiveButton(R.string.dialog_button_confirm_logout_group_chat,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The quit task is created only after the user confirms, so a cancelled
						// dialog never creates it.
						if (quitTask == null) {
							quitTask = new QuitTask(GroupChatInfoMemberActivity.this);
						}
						quitTask.execute(group.getChatId());
					}
				});
		builder.show();
	}

    /**
     * Returns a single lazily built request whose failure callbacks invert whatever the checkbox
     * shows, undoing the optimistic toggle made in clickOnBlock.
     */
    private BlockChatRequest getBlockTask() {
        if (blockTask == null)
            blockTask = new BlockChatRequest(this) {
                // On failure, revert the block toggle and keep the group state in sync with it
                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    blockCheckBox.setChecked(!blockCheckBox.isChecked());
                    group.setAllBlocked(blockCheckBox.isChecked());
                }

                @Override
                protected void onServerMessage(int statusCode, int errorCode, String message) {
                    super.onServerMessage(statusCode, errorCode, message);
                    blockCheckBox.setChecked(!blockCheckBox.isChecked());
                    group.setAllBlocked(blockCheckBox.isChecked());
                }
            };
        return blockTask;
    }
	
	private class NotifyTask extends ActivityTask {

		private String chatId;
		private boolean notifyNewMessage;

		@Override
		public Object call() {
			return buildRequest();
		}

		protected NotifyTask(Activity activity) {
			super(activity);
		}

		/**
		 * Stores the arguments that buildRequest reads, so they must be set before the inherited
		 * execute() is called.
		 */
		public void execute(String chatId, boolean notifyNewMessage) {
			this.chatId = chatId;
			this.notifyNewMessage = notifyNewMessage;
			execute();

        }

		public JsonNode buildRequest() {
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("cid", chatId);
            param.put("notifyNewMessage", notifyNewMessage);
            // Posts to the "chat" endpoint with the chat id and the wanted notification flag as
            // form fields.
            return httpHelper.postForm("chat", param);
        }

		@Override
		protected void onPayload(JsonNode data, JsonNode extras) {
            // The settings store muted chats, not notified ones. A missing entry is read as null
            // and replaced with an empty set.
            Set<String> mutedGroupChatIds = settings.getUserValue(new TypeReference<Set<String>>() {
            }, "group_chat_notification", null);
            if (mutedGroupChatIds == null) {
                mutedGroupChatIds = new HashSet<>();
            }

            // Turning notifications on removes the id from the muted set; turning them off adds
            // it. add and remove return true only when the set really changed. For example, muting
            // "c1" when it is already muted returns false, and the save is skipped.
            boolean notificationChanged = notifyNewMessage
                    ? mutedGroupChatIds.remove(chatId) : mutedGroupChatIds.add(chatId);
            if (notificationChanged) {
                settings.saveUserValue(mutedGroupChatIds,
                        "group_chat_notification");
            }
			// The group object and cache are updated only after the server accepts, so a failed
			// request leaves the stored flag unchanged.
			group.setNotifyNewMessage(notifyNewMessage);
			appModel.getChatBaseCache().saveBase(group);
		}
		
		@Override
		protected void onError(Exception e) {
			toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
			// Inverts the checkbox to undo the click, because the request failed.
			notifyCheckBox.setChecked(!notifyCheckBox.isChecked());
		}
		
		@Override
		protected void onServerMessage(int statusCode, int errorCode, String msg) {
			// Inverts the checkbox before passing the server message to the inherited handler.
			notifyCheckBox.setChecked(!notifyCheckBox.isChecked());
			super.onServerMessage(statusCode, errorCode, msg);
		}

	}
	
	private class QuitTask extends ActivityTask {

		private String chatId;

		@Override
		public Object call() {
			return buildRequest();
		}

		protected QuitTask(Activity activity) {
			super(activity);
		}

		/**
		 * As in NotifyTask, the id must be stored before execute() starts the request.
		 */
		public void execute(String chatId) {
			this.chatId = chatId;
			execute();
		}

		public JsonNode buildRequest() {
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("cid", chatId);
			return httpHelper.postForm("chat/group/quit", param);
		}

		@Override
		protected void onPayload(JsonNode data, JsonNode extras) {
            Set<String> mutedGroupChatIds = settings.getUserValue(new TypeReference<Set<String>>() {
            }, "group_chat_notification", null);
            // A quit chat no longer needs a mute entry. Settings are rewritten only if the id was
            // actually in the set, and a missing set is left as it is.
            if (mutedGroupChatIds != null && mutedGroupChatIds.remove(chatId)) {
                settings.saveUserValue(mutedGroupChatIds,
                        "group_chat_notification");
            }

			// State is saved to the session and chat caches before finish(), so screens shown
			// after this one see the chat as quit.
			group.setStatus(GroupMemberStatus.QUITED);
			appModel.getSessionCache().removeSession(group.getChatId());
			appModel.getChatBaseCache().saveBase(group);
			GroupChatInfoMemberActivity.this.finish();
		}

		@Override
		protected void onError(Exception e) {
			// Only a toast is shown, because quitting changed no view state that would need
			// undoing.
			toast.showResText(R.string.toast_logout_group_chat_failed, Toast.LENGTH_SHORT);
		}

	}


}
