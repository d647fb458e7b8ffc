/*
 * Shows the nearby knock chat sessions held by the shared chat manager as a list, where a long
 * press deletes a chat, a tap opens it, and an action bar item marks all as read. The adapter is
 * built over the manager's session list. A chat observer, registered in onCreate and removed in
 * onDestroy, pushes fresh sessions to the adapter and refreshes the read-all item whenever
 * previews change. Server calls run in background tasks whose success callbacks first update the
 * manager and then tell the adapter to redraw. The read-all item is enabled only while the adapter
 * has rows.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.adapter.KnockChatListAdapter;
import com.qualeto.android.controller.manager.ChatManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.ChatObserver;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.RemoveChatsTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.ChatSession;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class KnockChatListActivity extends TrackedRoboActivity {

	/**
	 * Launch helper that starts the screen with no extras.
	 */
	public static void startFrom(Context context){
		context.startActivity(new Intent(context, KnockChatListActivity.class));
	}
	/**
	 * Set in onCreate from the ManagerCenter singleton and then read by the observer, the delete
	 * callback and ReadAllTask, so it must be set before any of them run.
	 */
	private ChatManager chatManager;
	@InjectView(R.id.list)
	private ListView listView;
	@Inject
	private DisplayMetrics displayMetrics;
	private KnockChatListAdapter knockChatListAdapter;
	/**
	 * Null until onCreateOptionsMenu runs, which updateReadAllMenuItem checks for.
	 */
	private MenuItem actionMenuItem;
	/**
	 * Colored read-all titles, built lazily and cached so each one is built once per activity.
	 */
	private SpannableString enabledText;
	private SpannableString disabledText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knock_chat_list);
		
		chatManager = ManagerCenter.getInstance().getChatManager();
		
		// The adapter starts with the manager's current nearby sessions; later changes arrive
		// through chatObserver or through notifyDataSetChanged.
		knockChatListAdapter = new KnockChatListAdapter(this, chatManager.getNearbyChatSessions());
		
		// A ViewStub can be inflated only once, so the empty hint view is created here a single
		// time.
		ViewStub viewStub = (ViewStub) findViewById(android.R.id.empty);
		TextView emptyView = (TextView) viewStub.inflate();
		emptyView.setText(R.string.empty_list_hint);
		
		// With an empty view set, the ListView shows the hint instead of rows whenever the adapter
		// count is zero.
		listView.setEmptyView(emptyView);
		
		listView.setAdapter(knockChatListAdapter);
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row view carries its ChatSession under this tag, and clickOnChat reads the
				// same tag.
				final ChatSession chatSession = (ChatSession) view.getTag(R.id.chat_preview_tag);
				
				AlertDialogBuilder chatAlertDialogBuilder = new AlertDialogBuilder(KnockChatListActivity.this, displayMetrics,
						eventManager);
				
				chatAlertDialogBuilder.setTitle(R.string.dialog_title_chat);
				
				// The dialog has one item, so which is 0 for delete, and any other index falls to
				// the default branch and does nothing.
				String[] items = new String[] { getString(R.string.delete_chat) };
				chatAlertDialogBuilder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:{
							// The local session is removed only after the task's callback returns
							// the chat id, and then the adapter redraws; until then the list is
							// left as it is.
							new RemoveChatsTask(KnockChatListActivity.this, new RemoveChatsTask.Callback() {
								
								@Override
								public void onDataReceived(String cvid) {
									chatManager.removeNearbyChatSessionByChatId(cvid);
									knockChatListAdapter.notifyDataSetChanged();
								}
							}).execute(chatSession.getChat().getChatId());
						}
							break;
							
						default:
							break;
						}
					}
				});
				chatAlertDialogBuilder.show();
				// Returning true consumes the long press.
				return true;
			}
		});
		
		// Registered after the adapter exists because the observer uses it.
		chatManager.addObserver(chatObserver);
		
	}
	
	/**
	 * The observer replaces the adapter's data with the manager's current nearby sessions and then
	 * re-checks whether read-all should be enabled.
	 */
	private ChatObserver chatObserver = new ChatObserver() {
		
		@Override
		protected void onUpdateChatPreviews() {
			knockChatListAdapter.setChatPreviews(chatManager.getNearbyChatSessions());
			updateReadAllMenuItem();
		}
		
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Coming back from a single chat redraws the rows, so they show the current state of the
		// shared sessions.
		if(requestCode == Constants.RequestCode.SINGLE_CHAT_ACTIVITY){
			knockChatListAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nearby_chat_list_activity_actions, menu);
		
		// Keeps the item so later updates can change its title and enabled state without
		// rebuilding the menu.
		actionMenuItem = menu.findItem(R.id.action_read_all);
		updateReadAllMenuItem();
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onHomePressed() {
		onBackPressed();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retValue = false;
		if(item.getItemId() == R.id.action_read_all){
			new ReadAllTask(this).execute();
			retValue = true;
		}
		else {
			retValue = super.onMenuItemSelected(featureId, item);
		}
		return retValue;
	}
	
	/**
	 * If the menu is not built yet, invalidateOptionsMenu requests it, and onCreateOptionsMenu
	 * then calls back here with the item set. Otherwise the item is enabled only when the adapter
	 * has at least one row; for example, 0 rows gives the grey title and a disabled item.
	 */
	private void updateReadAllMenuItem() {
		if (actionMenuItem == null) {
			invalidateOptionsMenu();
		}
		else{
			boolean enabled = knockChatListAdapter.getCount() != 0;
			actionMenuItem.setTitle(getReadAllText(enabled));
			actionMenuItem.setEnabled(enabled);
		}
	}
	
	/**
	 * Returns the cached title for the given state, building it on first use from the same string
	 * with the enabled or disabled action bar color.
	 */
	private SpannableString getReadAllText(boolean enabled) {
		SpannableString spannableString = null;
		if(enabled){
			if (enabledText == null) {
				String text = getString(R.string.action_read_all);
				int color = getResources().getColor(R.color.action_bar_action_enabled_text);
				enabledText = Utils.getColorString(text, color);
			}
			spannableString = enabledText;
		}
		else {
			if (disabledText == null) {
				String text = getString(R.string.action_read_all);
				int color = getResources().getColor(R.color.action_bar_action_disabled_text);
				disabledText = Utils.getColorString(text, color);
			}
			spannableString = disabledText;
		}
		return spannableString;
	}

	/**
	 * Layout click handler that opens only nearby knock sessions and passes true when the session
	 * has unread messages; for example, an unread count of 3 gives true and 0 gives false.
	 */
	public void clickOnChat(View view){
		ChatSession chatSession = (ChatSession) view.getTag(R.id.chat_preview_tag);
		// session type 1 is a single chat
		if(chatSession.getChatSessionType() == ChatSession.ChatSessionType.NEARBY_KNOCK_CHAT){
			SingleChatActivity.startFrom(this, (MobileSingleChat) chatSession.getChat(), chatSession.getUnreadCount() == 0 ? false : true);
		}
	}
	
	public void clickOnNearby(View view){
		NearbyUserListActivity.startFrom(this);
	}
	
	@Override
	protected void onDestroy() {
		// Unregistering first stops the manager from calling into, or holding on to, this activity
		// after it is gone.
		chatManager.deleteObserver(chatObserver);
		super.onDestroy();
	}
	
	/**
	 * Posts allRead=true to nearby/knock, and on success marks every knock session read locally
	 * and redraws. A client error with a non-empty message shows that message, and otherwise falls
	 * back to the superclass handling. Any other exception shows a generic failure toast.
	 */
	private class ReadAllTask extends ProgressAsyncTask{
		protected ReadAllTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("allRead", true);
			return httpHelper.post("nearby/knock", httpParams);
		}
		
		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			chatManager.setKnockChatSessionAllRead();
			knockChatListAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onClientError(int statusCode, int eCode,
				String errorMessage) {
			if(StringUtils.isNotEmpty(errorMessage))
				ContextToast.show(context, errorMessage, Toast.LENGTH_SHORT);
			else {
				super.onClientError(statusCode, eCode, errorMessage);
			}
		}
		
		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			ContextToast.show(context, R.string.toast_operation_failed, Toast.LENGTH_SHORT);
		}
	}
}
