/*
 * Lets the user write an SMS invitation for the phone numbers passed in the launching intent and
 * send it to the server. Typing in the content field drives the enabled state and icon of the Send
 * action, so the action is usable only while the content is not blank. Send posts the numbers, the
 * trimmed message and the trimmed signature through a background task. On success the task shows a
 * toast and opens the navigation screen.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.ContextToast;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class SmsEditActivity extends TrackedRoboActivity {
	/**
	 * Intent extra key under which startFrom stores the phone-number string and onCreate reads it
	 * back.
	 */
	private static final String EXTRA_PNS = "pns";
	@InjectView(R.id.sms_invitation_content)
	private EditText smsInvitationContent;
	@InjectView(R.id.sms_invitation_sign)
	private EditText smsInvitationSign;
	@Inject
	private DisplayMetrics displayMetrics;
	private MenuItem sendMenuItem;
	private String pns;
	private SendSmsInvitationTask sendSmsInvitationTask;

	public static void startFrom(Context context, String pns) {
		Intent intent = new Intent(context, SmsEditActivity.class);
		intent.putExtra(EXTRA_PNS, pns);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms_edit);
		// Shows a hint dialog every time the screen is created; it cannot be cancelled, so the
		// user must press the confirm button.
		AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this, displayMetrics, eventManager);
		alertDialogBuilder.setMessage(R.string.sms_invitation_message_hint).setNeutralButton(R.string.confirm, null);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.show();
		pns = getIntent().getExtras().getString(EXTRA_PNS);
		smsInvitationContent.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text can change before the options menu exists. Invalidating the menu then
				// makes onCreateOptionsMenu run, which looks up the item and sets its state from
				// the current text.
				if (sendMenuItem == null) {
					invalidateOptionsMenu();
				} else {
					String text = s.toString();
					// Blank means empty or whitespace only, so "   " disables Send and " hi"
					// enables it.
					updateSendMenuItemState(StringUtils.isNotBlank(text));
				}
			}
		});
	}

	/**
	 * update Send MenuItem state.
	 * 
	 * @param isSendBtnEnable
	 * 监听内容是否存在
	 */
	private void updateSendMenuItemState(boolean isSendBtnEnable) {
		// Needs sendMenuItem to be set. Callers reach this only after onCreateOptionsMenu has
		// assigned it.
		sendMenuItem.setEnabled(isSendBtnEnable);
		sendMenuItem.setIcon(isSendBtnEnable ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
	}

	/**
	 * Creates the task on first use and returns the same instance on later Send presses.
	 */
	private SendSmsInvitationTask getSendSmsInvitationTask() {
		if (sendSmsInvitationTask == null) {
			sendSmsInvitationTask = new SendSmsInvitationTask(this);
		}
		return sendSmsInvitationTask;
	}

	private class SendSmsInvitationTask extends ProgressAsyncTask {

		private SendSmsInvitationTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("pns", pns);
			httpParams.put("msg", smsInvitationContent.getText().toString().trim());
			httpParams.put("name", smsInvitationSign.getText().toString().trim());
			// The values are read from the fields at the time the task runs, not when Send was
			// pressed.
			return httpHelper.post("invitation/sms", httpParams);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			ContextToast.show(context, R.string.toast_sms_invitation_send_success, Toast.LENGTH_SHORT);
			NavigationActivity.startFrom(context,0);
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_sms_invitation_send_failed, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sms_edit_activity_actions, menu);
		// Sets the initial state from whatever text is already present, for example text restored
		// after recreation.
		sendMenuItem = menu.findItem(R.id.action_send);
		String text = smsInvitationContent.getText().toString();
		boolean isSendBtnEnable = StringUtils.isNotBlank(text);
		updateSendMenuItemState(isSendBtnEnable);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		switch (item.getItemId()) {
		case R.id.action_send:
			// Invite via Sms
			getSendSmsInvitationTask().execute();
			isHandled = true;
			break;
		default:
			isHandled = super.onOptionsItemSelected(item);
		}
		return isHandled;
	}
}
