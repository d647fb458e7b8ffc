/*
 * Base screen for a single chat's remark, report and "block other" settings; subclasses only
 * supply the layout, which must contain the remark and block_other views. onCreate looks the chat
 * up in the chat-base cache by the "chatId" extra, and onResume redraws both views from that chat
 * object. Block clicks go through one lazily built request. On success it writes the flag into the
 * chat and saves it back to the cache. On failure it flips the checkbox back to where it was
 * before the click.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.os.Bundle;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Violation;
import com.qualeto.android.mimi.models.entities.chat.BlockType;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.task.BlockChatRequest;
import com.qualeto.android.mimi.task.GroupChatUpdateRequest.GroupChatField;
import com.qualeto.android.mimi.ui.ReportDialog;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemSummaryView;

import org.apache.commons.lang.StringUtils;

/**
 * 聊天基本信息
 */
public abstract class AbsSingleChatInfoActivity extends BaseMimiActivity {
	
	private ChatInfoItemSummaryView remarkView;
	private ChatInfoItemCheckBox blockOtherBox;
	
	protected SingleChatBase chat;
	private BlockChatRequest blockTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutId());
		// The cast assumes the cached entry for this id is a SingleChatBase. A missing entry gives
		// null, which is handled just below.
		chat = (SingleChatBase) appContainer.getChatBaseCache().getBase(getIntent().getStringExtra("chatId"));
		if(chat == null) {
			// Without a chat there is nothing to show, so the screen closes before any view is
			// looked up.
			finish();
		}else {
			findViews();
		}
	}
	
	protected abstract int getLayoutId();

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading on every resume means a remark saved in the text editor shows up as soon as
		// this screen comes back to the front.
		refreshViews();
	}

	private void findViews() {
		remarkView = (ChatInfoItemSummaryView) findViewById(R.id.remark);
		blockOtherBox= (ChatInfoItemCheckBox) findViewById(R.id.block_other);
	}
	
	protected void refreshViews() {
		// When StringUtils.isBlank holds for the remark, the summary shows "无" instead of the remark.
		remarkView.setSummaryText(StringUtils.isBlank(chat.getRemark()) ? "无" : chat.getRemark());
		// The checkbox mirrors the chat's blocked-by-login-user flag, not any pending request.
		blockOtherBox.setChecked(chat.isBlockedByLoginUser());
	}

	public void clickOnRemark(View v) {
		// Opens the shared text editor for the remark field with empty text allowed (last argument
		// true), so the user can clear the remark.
		ChatInfoTextEditActivity.launch(this, GroupChatField.TYPE_REMARK, chat.getChatId(), chat.getRemark(), true);
	}
	
	public void clickOnReport(View v) {
		// The report goes to "chat/report" with the chat id sent under the "cid" key.
		new ReportDialog(this, getResources().getDisplayMetrics(), eventBus).showReportDialog("chat/report", "cid", chat.getChatId(), Violation.getReportTypeAboutChat(true));
	}
	
	public void clickOnBlockOther(View v) {
		// The checkbox's current state is passed as the wanted blocked value for the TYPE_OTHER
		// block.
		getBlockTask().setParams(chat.getChatId(), BlockType.TYPE_OTHER, blockOtherBox.isChecked());
	}
	
	protected void saveChat() {
		appContainer.getChatBaseCache().saveBase(chat);
	}
	
	/**
	 * Only TYPE_OTHER is tied to the checkbox, so other block types leave it untouched. Flipping
	 * it undoes the state the user clicked to.
	 */
	protected void toggleBlockOther(BlockType blockType) {
		if(blockType == BlockType.TYPE_OTHER) {
			blockOtherBox.setChecked(!blockOtherBox.isChecked());
		}
	}
	
	/**
	 * One request instance is created on first use and then reused for every later block click.
	 */
	protected BlockChatRequest getBlockTask() {
		if(blockTask == null) {
			blockTask = new BlockChatRequest(this) {
				
				@Override
				protected void onPayload(JsonNode payload, JsonNode extras) {
					// blockType and blocked are the request's own values set through setParams, so
					// the handler acts on what was sent.
					if(blockType == BlockType.TYPE_OTHER) {
						chat.setBlockedByLoginUser(blocked);
					}else if(blockType == BlockType.TYPE_ALL) {
						// TYPE_ALL is stored only on secret or group single chats. Any other
						// subclass keeps its state, but is still saved below.
						if(chat instanceof SecretSingleChat) {
							((SecretSingleChat) chat).setAllBlocked(blocked);
						}else if(chat instanceof GroupSingleChat) {
							((GroupSingleChat) chat).setAllBlocked(blocked);
						}
					}
					// Saving after either branch keeps the cache in step with the in-memory chat
					// that refreshViews reads.
					saveChat();
				}
				
				@Override
				protected void onFailure(Exception e) {
					super.onFailure(e);
					// A failed call leaves the server state unchanged, so the checkbox is reverted
					// to match it.
					toggleBlockOther(blockType);
				}
				
				@Override
				protected void onServerMessage(int statusCode, int errorCode, String errorMessage) {
					// The checkbox is reverted before the base class handles the server message.
					toggleBlockOther(blockType);
					super.onServerMessage(statusCode, errorCode, errorMessage);
				}
			};
		}
		return blockTask;
	}
	
}
