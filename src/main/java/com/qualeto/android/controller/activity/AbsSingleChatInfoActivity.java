/*
 * Base screen for single-chat settings: it shows the chat's remark and whether the user blocks the
 * other party. From it the user can edit the remark, report the chat or toggle blocking. The chat
 * arrives as the serializable "chat" extra, and subclasses supply the layout. singleChat is
 * refreshed from edit results and block responses, and every change goes back to the caller
 * through one result intent carrying the updated chat.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.ReportDialogBuilder;
import com.qualeto.android.controller.task.BlockTask;
import com.qualeto.android.controller.task.ChatInfoEditTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BlockType;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public abstract class AbsSingleChatInfoActivity extends TrackedRoboActivity {
	
	@InjectView(R.id.remark)
	private ChatInfoItemSummaryView remarkView;

	@InjectView(R.id.report)
	private ChatInfoItemSummaryView reportView;

	@InjectView(R.id.block_other)
	private ChatInfoItemCheckBox blockOtherCheckBox;
	
	@Inject
	private DisplayMetrics displayMetrics;
	
	private BlockTask blockTask;
	
	private Intent resultIntent;

	protected MobileSingleChat singleChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutResId());

		// The starting intent must carry a MobileSingleChat under "chat", since setupViews
		// dereferences it straight away.
		singleChat = (MobileSingleChat) getIntent().getSerializableExtra("chat");

		setupViews();
	}
	
	protected void setupViews() {
		// A blank remark shows a fixed placeholder string instead.
		remarkView.setSummaryText(StringUtils
				.isBlank(singleChat.getRemark()) ? "无" : singleChat.getRemark());
		blockOtherCheckBox.setChecked(singleChat
				.isBlockedByLoginUser());
	}

	protected abstract int getLayoutResId();

	public void clickOnRemark(View v) {
		ChatInfoTextEditActivity.startFrom(this, ChatInfoEditTask.EditContentType.TYPE_REMARK, singleChat,
				singleChat.getRemark(), true);
	}

	public void clickOnReport(View v) {
		new ReportDialogBuilder(this, displayMetrics, eventManager)
				.show("chat/report", "cid",
						singleChat.getChatId(), ReportDialogBuilder.Violation.CHAT);
	}

	/**
	 * Sends the checkbox's current state as the requested block state; if the request fails, the
	 * block task flips the checkbox back.
	 */
	public void clickOnBlockOther(View v) {
		getBlockTask().execute(singleChat.getChatId(),
				BlockType.TYPE_OTHER, blockOtherCheckBox.isChecked());
	}

	/**
	 * Only the first call creates and sets the result; every call puts the current chat in it.
	 */
	protected void setResult() {
		if (resultIntent == null) {
			resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
		}
		resultIntent.putExtra("chat", singleChat);
	}
	
	/**
	 * Only TYPE_OTHER has a checkbox on this screen, so any other type is ignored.
	 */
	protected void reverseCheckedState(BlockType type) {
		if (type == BlockType.TYPE_OTHER) {
			blockOtherCheckBox.setChecked(!blockOtherCheckBox.isChecked());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Accepts any child result that returns an updated chat, such as the remark editor's, then
		// redraws the views and passes the chat on through this activity's result.
		if (resultCode == RESULT_OK && data != null && data.hasExtra("chat")) {
			MobileChat chat = (MobileSingleChat) data.getSerializableExtra("chat");
			if (chat instanceof MobileSingleChat) {
				singleChat = (MobileSingleChat) chat;
				setupViews();
				setResult();
			}
		}
	}


	/**
	 * Created lazily and reused, so all block requests share one task instance. On success it
	 * updates the matching blocked flag on singleChat and republishes the result; on either error
	 * path it restores the checkbox.
	 */
	protected BlockTask getBlockTask() {
		if (blockTask == null) {
			blockTask = new BlockTask(this) {
				@Override
				protected void onDataReceived(JsonNode data, JsonNode extras)
						throws Exception {
					if (type == BlockType.TYPE_OTHER) {
						singleChat.setBlockedByLoginUser(blocked);
					} else if (type == BlockType.TYPE_ALL) {
						// TYPE_ALL applies only to secret and group single chats; for any other
						// chat subclass the state is left as is, but the result is still set.
						if (singleChat instanceof MobileSecretChat) {
							((MobileSecretChat) singleChat).setAllBlocked(blocked);
						} else if (singleChat instanceof MobileGroupSingleChat) {
							((MobileGroupSingleChat) singleChat)
									.setAllBlocked(blocked);
						} 
					}
					AbsSingleChatInfoActivity.this.setResult();
				}
				
				@Override
				protected void onOwnException(Exception e) throws RuntimeException {
					super.onOwnException(e);
					reverseCheckedState(type);
				}
				
				@Override
				protected void onClientError(int status, int errorCode,
						String errorMsg) {
					reverseCheckedState(type);
					super.onClientError(status, errorCode, errorMsg);
				}
			};
		}

		return blockTask;
	}

}
