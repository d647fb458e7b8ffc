/*
 * Shows the info screen for a one-to-one chat that began through the nearby feature, filling the
 * partner's distance, gender icon and intro plus a switch for the user's own nearby
 * discoverability. Flipping the switch posts the new flag to "nearby/user". On success the chat
 * object is updated and setResult is called; on failure the switch is flipped back. The "from
 * nearby" row opens the nearby user list or, if the user's gender is not set yet, the nearby
 * settings screen. A RESULT_OK from the list marks the chat discoverable and redraws the screen.
 * The nearbyChat field is assigned in setupViews and read by every later callback.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;
import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class NearbySingleChatInfoActivity extends AbsSingleChatInfoActivity {

	@InjectView(R.id.distance)
	private TextView distanceView;
	@InjectView(R.id.intro)
	private TextView introView;
	@InjectView(R.id.accept_nearby)
	private ChatInfoItemCheckBox acceptNearbyCheckBox;
	@InjectView(R.id.icon)
	private ImageView iconView;
	@InjectView(R.id.from)
	private TextView fromView;

	@Inject
	private UserService userService;

	private MobileNearbyChat nearbyChat;
	private AcceptNearbyTask acceptNearbyTask;

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_nearby_single_chat_info;
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		// The chat handed to this screen must be a MobileNearbyChat, or this cast throws
		// ClassCastException.
		nearbyChat = (MobileNearbyChat) singleChat;
		distanceView.setText(nearbyChat.getNearbyConverser().getDistance());
		iconView.setBackgroundResource(GenderType.valueOfGender(nearbyChat.getNearbyConverser().getGender()).genderIcon());
		introView.setText(nearbyChat.getNearbyConverser().getDescription());
		// The switch starts from the stored flag; clickOnAcceptNearby later sends whatever state
		// the user toggled it to.
		acceptNearbyCheckBox.setChecked(nearbyChat.isNearbyDiscoverable());
		fromView.setText(R.string.single_chat_info_item_from_nearby);
		fromView.setVisibility(View.VISIBLE);
		fromView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickOnMoreNearby(v);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// NearbyUserListActivity calls setResult(RESULT_OK) after each successful load, so coming
		// back from it counts as being discoverable; all other results go to the base class.
		if (requestCode == Constants.RequestCode.NEARBY_USER_LIST_ACTIVITY && resultCode == RESULT_OK) {
			nearbyChat.setNearbyDiscoverable(true);
			// Re-running setupViews redraws every field from the updated chat and registers the
			// "from" click listener again.
			setupViews();
			setResult();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class AcceptNearbyTask extends ProgressAsyncTask {

		/**
		 * Holds the requested state between execute and the callbacks, so success and failure work
		 * with the value that was actually sent.
		 */
		private boolean accepted;

		protected AcceptNearbyTask(Activity context) {
			super(context);
		}

		public void execute(boolean accepted) {
			this.accepted = accepted;
			execute();
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("discoverable", accepted);
			return httpHelper.post("nearby/user", httpParams);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			// Local state changes only after the server confirms, so a failed request leaves
			// nearbyChat as it was.
			nearbyChat.setNearbyDiscoverable(accepted);
			setResult();
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
			// The switch already shows the requested value, so inverting its current state
			// restores the value from before the click.
			acceptNearbyCheckBox.setChecked(acceptNearbyCheckBox.isChecked() ? false : true);
		}

		@Override
		protected void onClientError(int status, int code, String msg) {
			acceptNearbyCheckBox.setChecked(acceptNearbyCheckBox.isChecked() ? false : true);
			// A non-blank server message is shown as is; otherwise the base task's default
			// client-error handling runs.
			if (StringUtils.isNotBlank(msg)) {
				contextToast.show(msg, Toast.LENGTH_SHORT);
			} else {
				super.onClientError(status, code, msg);
			}
		}
	}

	public void clickOnAcceptNearby(View view) {
		// The task is built once and reused, so its accepted field is overwritten on every click.
		if (acceptNearbyTask == null) {
			acceptNearbyTask = new AcceptNearbyTask(this);
		}
		acceptNearbyTask.execute(acceptNearbyCheckBox.isChecked());
	}

	public void clickOnMoreNearby(View view) {
		// Users with no gender set are sent to the settings screen before they can browse nearby
		// users.
		if (userService.getUserSettings().isGenderSetted()) {
			NearbyUserListActivity.startFrom(this);
		} else {
			NearbyInfoSettingActivity.startFrom(this);
		}
	}
}
