/*
 * Collects a reason and contact details for a gender appeal and posts them to the server. A text
 * watcher keeps the send menu item enabled only while the reason is non-blank. Sending runs a
 * progress task that shows a toast and closes the screen on success. When the server reports the
 * appeal as forbidden, the activity sets its result to RESULT_OK so the caller can react.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class AppealGenderActivity extends TrackedRoboActivity {
	
	private static final String EXTRA_GENDER = "gender";

	@InjectView(R.id.edit_box)
	private EditText contentView;
	
	@InjectView(R.id.edit_box_contact)
	private EditText contactView;
	
	private MenuItem sendMenuItem;
	
	private GenderType gender;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appeal_gender);
		// getExtras() is dereferenced directly, so the activity must be started with the gender
		// extra, as startFrom does.
		gender = (GenderType) getIntent().getExtras().getSerializable(EXTRA_GENDER);
		contentView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSendMenuItem();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feedback_activity_actions, menu);
		sendMenuItem = menu.findItem(R.id.action_send_feedback);
		// The menu may be created after text is already present, so the state is computed here
		// from the current text and not only in the watcher.
		updateSendMenuItemState(StringUtils.isNotBlank(contentView.getText()
				.toString()));
		return super.onCreateOptionsMenu(menu);
	}
	
	private void updateSendMenuItemState(boolean enable) {
		sendMenuItem.setEnabled(enable);
		sendMenuItem.setIcon(enable ? R.drawable.ic_send_btn_enabled
				: R.drawable.ic_send_btn_disabled);
	}
	
	/**
	 * Before the menu exists there is no item to update, so the menu is invalidated instead;
	 * onCreateOptionsMenu then sets the state itself.
	 */
	private void updateSendMenuItem() {
		if (sendMenuItem == null) {
			invalidateOptionsMenu();
		} else {
			updateSendMenuItemState(StringUtils.isNotBlank(contentView.getText().toString())); 
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.action_send_feedback:
			handleSend();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	private void handleSend() {
		new ProgressAsyncTask(this) {
			@Override
			public JsonNode call() throws Exception {
				// Sends the chosen gender with the raw reason and contact text; the contact may be
				// empty, because the button only requires a non-blank reason.
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("newGender", gender);
				params.put("reason", contentView.getText().toString());
				params.put("contact", contactView.getText().toString());
				JsonNode node = httpHelper
						.post("appeal/gender", params);
				return node;
			}

			@Override
			protected void onDataReceived(JsonNode data, JsonNode extras)
					throws Exception {
				ContextToast.show(AppealGenderActivity.this, R.string.toast_appeal_sended, Toast.LENGTH_LONG);
				AppealGenderActivity.this.finish();
			}

			@Override
			protected void onClientError(int status, int errorCode, String errorMsg) {
				// Only the forbidden-appeal error sets a result, reusing the starting intent;
				// every client error, that one included, shows the server message and leaves the
				// screen open.
				if (errorCode == MobileErrorCode.GENDER_APPEAL_FORBIDDEN.getCode()) {
					AppealGenderActivity.this.setResult(RESULT_OK, AppealGenderActivity.this.getIntent());
				}
				contextToast.show(errorMsg, Toast.LENGTH_LONG);
			}
		}.execute();
	}

	/**
	 * The result comes back under the APPEAL_GENDER_ACTIVITY request code.
	 */
	public static void startFrom(Activity context, GenderType gender) {
		Intent intent = new Intent(context, AppealGenderActivity.class);
		intent.putExtra(EXTRA_GENDER, gender);
		context.startActivityForResult(intent, Constants.RequestCode.APPEAL_GENDER_ACTIVITY);
	}

}
