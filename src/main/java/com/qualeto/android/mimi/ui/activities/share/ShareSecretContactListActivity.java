/*
 * A contact multi-select screen for sharing a secret. It is started for a result with request code
 * 52, with the Secret in the "secret" extra. Confirming requires at least one contact. The
 * selection is then saved, the onSelectionConfirmed hook runs, and a ShareSecretTask sends the
 * share. On success it returns RESULT_OK with the number of chosen contacts, finishes, and reloads
 * chat previews.
 */
package com.qualeto.android.mimi.ui.activities.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.task.ShareSecretTask;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.ui.activities.AbsMultiSelectContactActivity;

import java.util.ArrayList;

public class ShareSecretContactListActivity extends AbsMultiSelectContactActivity {

    public static void start(Activity context, Secret secret) {
        Intent intent = new Intent(context, ShareSecretContactListActivity.class);
        intent.putExtra("secret", secret);
        context.startActivityForResult(intent, 52);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relabels the inherited next-step button, since this screen ends with the share rather
        // than going on to another step.
        nextStepButton.setText(R.string.confirm);
    }

    @Override
    public void setupHeader(ViewGroup header) {
        TextView messageView = new TextView(this);
        messageView.setGravity(Gravity.CENTER);
        messageView.setText(R.string.share_contact_notice_message);
        messageView.setTextColor(getResources().getColor(R.color.dark_gray));
        header.addView(messageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.notice_message_height)));
    }

    @Override
    protected boolean isSelectAllEnabled() {
        // Turns off select-all, so each contact has to be picked one by one.
        return false;
    }

    @Override
    public void clickOnNextStep(View v) {
        if (contactAdapter.getSelectedCount() == 0) {
            toastHelper.showResText(R.string.toast_none_selection, Toast.LENGTH_SHORT);
        } else {
            // Saves a new list copied from the adapter's current selection before the share
            // starts.
            saveSelection(new ArrayList(contactAdapter.getSelected()));
            onSelectionConfirmed();
            shareSecret();
        }
    }

    private void shareSecret() {
        // If the extra is missing, no task is created and only a failure toast is shown.
        Secret secret = (Secret)getIntent().getSerializableExtra("secret");
        if (secret != null) {
            ShareSecretTask shareSecretTask = new ShareSecretTask(ShareSecretContactListActivity.this) {
                @Override
                protected void onPayload(JsonNode payload, JsonNode extras) {
                    Intent intent = new Intent();
                    // The count is read from the adapter when the payload arrives, not when the
                    // button was tapped.
                    intent.putExtra("shared_contact_num", contactAdapter.getSelectedCount());
                    ShareSecretContactListActivity.this.setResult(Activity.RESULT_OK, intent);
                    ShareSecretContactListActivity.this.finish();
                    // Reloads chat previews after finishing, so chat lists show the new share
                    // messages.
                    HandlerRegistry.getInstance().getChatMessageManager().loadChatPreviews();
                }
            };
            shareSecretTask.share(contactAdapter.getSelected(), secret.getId());
        } else {
            toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
        }
    }
}
