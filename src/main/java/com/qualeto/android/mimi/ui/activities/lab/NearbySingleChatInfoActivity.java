package com.qualeto.android.mimi.ui.activities.lab;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.chat.AbsSingleChatInfoActivity;
import com.qualeto.android.mimi.ui.widgets.chat.ChatInfoItemCheckBox;

import java.util.HashMap;
import java.util.Map;

/**
 * Info of a chat with a nearby user: distance and introduction, and whether the login user stays
 * discoverable nearby.
 */
public class NearbySingleChatInfoActivity extends AbsSingleChatInfoActivity {

	private ChatInfoItemCheckBox acceptNearbyCheckBox;
	private AcceptNearbyTask acceptNearbyTask;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_nearby_single_chat_info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (chat == null) {
			return;
		}
		NearbySingleChat nearbyChat = (NearbySingleChat) chat;
		acceptNearbyCheckBox = (ChatInfoItemCheckBox) findViewById(R.id.accept_nearby);
		if (nearbyChat.getNearbyConverser() != null) {
			((TextView) findViewById(R.id.distance)).setText(nearbyChat.getNearbyConverser().getDistance());
			((TextView) findViewById(R.id.intro)).setText(nearbyChat.getNearbyConverser().getDescription());
		}
		acceptNearbyCheckBox.setChecked(nearbyChat.isNearbyDiscoverable());
	}

	public void clickOnAcceptNearby(View view) {
		if (acceptNearbyTask == null) {
			acceptNearbyTask = new AcceptNearbyTask(this);
		}
		// The click has toggled the box already, so its state is the value requested.
		acceptNearbyTask.accept(acceptNearbyCheckBox.isChecked());
	}

	private class AcceptNearbyTask extends ActivityTask {

		private boolean accepted;

		protected AcceptNearbyTask(Activity activity) {
			super(activity);
		}

		public void accept(boolean accepted) {
			this.accepted = accepted;
			execute();
		}

		@Override
		public Object call() {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("discoverable", accepted);
			return api.postForm("nearby/user", params);
		}

		@Override
		protected void onPayload(JsonNode payload, JsonNode extras) {
			((NearbySingleChat) chat).setNearbyDiscoverable(accepted);
			saveChat();
		}

		@Override
		protected void onServerMessage(int statusCode, int errorCode, String serverMsg) {
			super.onServerMessage(statusCode, errorCode, serverMsg);
			acceptNearbyCheckBox.setChecked(!accepted);
		}

		@Override
		protected void onFailure(Exception e) {
			toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
			acceptNearbyCheckBox.setChecked(!accepted);
		}
	}
}
