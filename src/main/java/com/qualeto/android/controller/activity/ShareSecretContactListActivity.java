/*
 * Lists the user's contacts so that a secret passed in the starting intent can be shared with one
 * of them; the base contact list gets this screen's layout and adapters. Tapping a contact opens a
 * share dialog where the user may add text. Confirming runs one lazily created
 * ShareSecretToContactTask with the contact's display name, phone number, the secret id and that
 * text. When the task returns, the screen opens a single chat for the shared contact's number and
 * closes itself.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.SimpleArrayMap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.ExtandSearchContactListAdapter;
import com.qualeto.android.controller.adapter.ExtendContactListAdapter;
import com.qualeto.android.controller.task.ShareSecretToContactTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.view.ShareAlertDialogBuilder;
import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileChatUserMessage;

import java.util.List;

public class ShareSecretContactListActivity extends BaseContactListActivity {
	
	@Inject
	private DisplayMetrics displayMetrics;
	private ShareSecretToContactTask shareSecretToContactTask;
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.activity_share_secret_to_contact;
	}
	
	@Override
	public ExtendContactListAdapter createContactListAdapter(
			SimpleArrayMap<Integer, String> sectionStartingIndexer,
			List<Contact> contacts, List<Contact> rContacts) {
		return new ExtendContactListAdapter(this, sectionStartingIndexer, contacts, rContacts);
	}
	
	@Override
	protected ExtandSearchContactListAdapter createSearchListAdapter() {
		return new ExtandSearchContactListAdapter(this);
	}

	/**
	 * Click handler for a contact row whose view tag holds the Contact. The dialog's content is
	 * read only when send is pressed, so the text typed before confirming is what gets shared.
	 */
	public void clickOnReceiver(View view) {
		final Contact contact = (Contact) view.getTag();
		final ShareAlertDialogBuilder alertDialogBuilder = new ShareAlertDialogBuilder(this, displayMetrics, eventManager);
		alertDialogBuilder.display(R.string.dialog_share_title, contact.getDisplayName(), null);
		alertDialogBuilder.setNegativeButton(R.string.dialog_button_share_cancle, null);
		alertDialogBuilder.setPositiveButton(R.string.dialog_button_share_send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				shareSecret(contact, alertDialogBuilder.getContent());
			}
		});
		alertDialogBuilder.show();
	}
	
	/**
	 * The secret travels as a serializable "secret" extra, which shareSecret reads back. No result
	 * is requested.
	 */
	public static void startFrom(Activity activity, Secret secret) {
		Intent intent = new Intent(activity, ShareSecretContactListActivity.class);
		intent.putExtra("secret", secret);
		activity.startActivity(intent);
	}
	
	/**
	 * If the intent carries no secret, a failure toast is shown and the task is not run.
	 */
	private void shareSecret(Contact contact, String content) {
		Secret secret = (Secret) getIntent().getSerializableExtra("secret");
		if (secret != null) {
			getShareSecretToContactTask().execute(contact.getDisplayName(), contact.getPhoneNumber(), secret.getId(), content);
		} else {
			contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Created on first use and then reused, so every share from this screen goes through the same
	 * task and callback instance.
	 */
	protected ShareSecretToContactTask getShareSecretToContactTask() {
		if(shareSecretToContactTask == null) {
			shareSecretToContactTask = new ShareSecretToContactTask(this, new ShareSecretToContactTask.ShareSecretToContactCallBack() {
				
				@Override
				public void onMsgReturn(List<MobileChatUserMessage> messages,
						String sharedContactPno) {
					// The returned messages are not used. The chat screen gets a new anonymous
					// letter chat and the shared contact's number, and the list closes.
					SingleChatActivity.startFromSharedSecret(ShareSecretContactListActivity.this, new MobileAnonymousLetterChat(null, true), sharedContactPno);
					finish();
				}
			});
		}
		return shareSecretToContactTask;
	}

}
