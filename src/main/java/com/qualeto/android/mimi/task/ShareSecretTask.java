package com.qualeto.android.mimi.task;

import android.app.Activity;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shares a secret with phone contacts: each gets it as a chat message.
 */
public class ShareSecretTask extends ActivityTask {

	private Collection<Contact> contacts;
	private String secretId;

	public ShareSecretTask(Activity activity) {
		super(activity);
	}

	@Override
	public Object call() {
		List<Map<String, String>> receivers = new ArrayList<Map<String, String>>();
		for (Contact contact : contacts) {
			Map<String, String> receiver = new HashMap<String, String>();
			receiver.put("pno", contact.getPhoneNumber());
			receiver.put("remark", contact.getDisplayName());
			receivers.add(receiver);
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("secretId", secretId);
		params.put("contacts", appModel.getJsonMapper().toJson(receivers));
		return api.postForm("secret/share/contacts", params);
	}

	@Override
	protected void onFailure(Exception e) {
		toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
	}

	public void share(Collection<Contact> contacts, String secretId) {
		this.contacts = contacts;
		this.secretId = secretId;
		execute();
	}
}
