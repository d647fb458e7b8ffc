/*
 * Shared single-line editor for a chat's name, description or remark, chosen by the GroupChatField
 * passed in. Its layout is built in code and the edit box is prefilled with the current text,
 * cursor at the end. Saving sends the text through one reused GroupChatUpdateRequest. On result it
 * caches the returned chat and finishes with RESULT_OK, so the caller can refresh. When empty text
 * is not allowed, a watcher tracks hasContent and the save item follows it.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.ChatBase;
import com.qualeto.android.mimi.task.GroupChatUpdateRequest;
import com.qualeto.android.mimi.task.GroupChatUpdateRequest.GroupChatField;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 输入文本，用于聊天的名称、描述或备注
 */
public class ChatInfoTextEditActivity extends BaseMimiActivity {
	
	private EditText editText;
	private boolean hasContent;
	private boolean allowEmpty;
	
	private GroupChatField contentType;
	private MenuItem saveItem;
	private SpannableString saveTitle;
	private ChatBase chat;
	private GroupChatUpdateRequest chatInfoUpdater;
	
	/**
	 * Request code 15 is what the calling activity receives in onActivityResult.
	 */
	public static void launch(Activity context, GroupChatField contentType, String chatId, String content, boolean allowEmpty) {
		Intent i = new Intent(context, ChatInfoTextEditActivity.class);
		i.putExtra("contentType", contentType);
		i.putExtra("chatId", chatId);
		i.putExtra("content", content);
		i.putExtra("allowEmpty", allowEmpty);
		context.startActivityForResult(i, 15);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle extra = getIntent().getExtras();
		// The extras are read without a null check, so the activity relies on being started
		// through launch.
		contentType = (GroupChatField) extra.getSerializable("contentType");
		chat = appContainer.getChatBaseCache().getBase(extra.getString("chatId"));
		// An unknown chat id closes the screen before any view is built.
		if(chat == null) {
			finish();
			return;
		}
		String content = extra.getString("content");
		allowEmpty = extra.getBoolean("allowEmpty");
		setupTitle();
		
		LinearLayout container = new LinearLayout(this);
		ViewGroup.LayoutParams containerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(containerParams);
		// The padding values are raw pixels, not dp.
		container.setPadding(20, 20, 20, 20);
		
		editText = new EditText(this);
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editText.setLayoutParams(p);
		editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
		editText.setText(content);
		// The cursor goes to the end of the prefilled text. For example, "abc" gives position 3,
		// and null gives 0.
		editText.setSelection(content == null ? 0 : content.length());
		container.addView(editText);
		
		setContentView(container);
		
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// When empty text is allowed the watcher does nothing, and the save item keeps the
				// state set in onCreateOptionsMenu.
				if(!allowEmpty) {
					// isNotBlank is false for whitespace-only text such as "   ", so that disables
					// saving.
					hasContent = StringUtils.isNotBlank(s.toString());
					// The menu may not exist yet. Invalidating it lets onCreateOptionsMenu apply
					// the state once saveItem is set.
					if (saveItem == null) {
						invalidateOptionsMenu();
					} else {
						updateSaveItem();
					}
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chat_info_text_edit_actions, menu);
		saveItem = menu.findItem(R.id.action_save);
		// In allow-empty mode only the enabled colour is applied. The item's enabled flag is not
		// changed here.
		if(allowEmpty) {
			saveItem.setTitle(getSaveTitle(true));
		}else {
			// Brings the inflated item in line with the current hasContent value.
			updateSaveItem();
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void exitActivity() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		AppUtils.hideSoftInput(imm,
				editText.getWindowToken());
		super.exitActivity();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case R.id.action_save:
			saveContent();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	private void setupTitle() {
		// Any field other than name, description or remark falls back to the app name as the
		// title.
		setTitle(contentType == GroupChatField.TYPE_NAME ? R.string.group_chat_info_item_topic
				: (contentType == GroupChatField.TYPE_DESCRIPTION ? R.string.group_chat_info_item_description
						: (contentType == GroupChatField.TYPE_REMARK ? R.string.single_chat_info_item_remark : R.string.app_name)));
	}
	
	private SpannableString getSaveTitle(boolean enabled) {
		// The title is rebuilt on every call, and the latest one is kept in saveTitle.
		saveTitle = (SpannableString) AppUtils.highlightText(getString(R.string.action_save), getResources().getColor(enabled ? R.color.action_bar_action_enabled_text: R.color.action_bar_action_disabled_text));
		return saveTitle;
	}

	private void updateSaveItem() {
		// The title and state are only rewritten when the enabled state actually changes.
		if (saveItem.isEnabled() != hasContent) {
			saveItem.setTitle(getSaveTitle(hasContent));
			saveItem.setEnabled(hasContent);
		}
	}
	
	private void saveContent() {
		if(chatInfoUpdater == null) {
			// The updater is created on the first save and reused for any later ones.
			chatInfoUpdater = new GroupChatUpdateRequest(this);
		}
		// The text passes through StringUtils.trim before it is sent.
		final String content = StringUtils.trim(editText.getText().toString());
		chatInfoUpdater.setParams(chat.getChatId(), content, contentType, new GroupChatUpdateRequest.GroupChatCallback() {
			
			@Override
			public void onResult(ChatBase chat) {
				// The chat passed to the callback, not this screen's own chat field, is what gets
				// written to the cache.
				appContainer.getChatBaseCache().saveBase(chat);
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}

			@Override
			public void onDone() {

			}
		});
	}
	
}
