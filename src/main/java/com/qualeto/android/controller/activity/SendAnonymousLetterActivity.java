/*
 * Lets the user write an anonymous letter, pick a receiver on a separate screen and post the
 * letter to the server. The receiver comes back through onActivityResult as a name and a phone
 * number. Every change to the text or the receiver runs updateNextStep, which enables the send
 * action only when both the text and the number are non-blank. Sending first checks a minimum
 * length, then runs SendAnonymousLetterTask, whose success closes the screen with RESULT_OK.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Contact;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class SendAnonymousLetterActivity extends TrackedRoboActivity {

    private static final String EXTRA_CONTACT_NAME = "contactName";
    private static final String EXTRA_CONTACT_PNO = "contactPNO";

    @InjectView(R.id.edit_box)
    private EditText contentBox;
    @InjectView(R.id.anonymous_letter_receiver)
    private TextView anonymousLetterReceiver;
    @Inject
    private DisplayMetrics displayMetrics;

    private String displayName;
    private String displayPNO;

    private MenuItem send;

    /**
     * Builds the result Intent with the same extra keys that onActivityResult reads back.
     */
    public static Intent createResultIntent(Contact contact) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_CONTACT_NAME, contact.getDisplayName());
        intent.putExtra(EXTRA_CONTACT_PNO, contact.getPhoneNumber());
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_anonymous_letter);
        contentBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                updateNextStep();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result that carries data counts as a receiver choice; the request code is not
        // checked.
        if (resultCode == RESULT_OK && data != null) {
            displayName = data.getStringExtra(EXTRA_CONTACT_NAME);
            displayPNO = data.getStringExtra(EXTRA_CONTACT_PNO);
            // For name N and number P the label reads "N(P)".
            anonymousLetterReceiver.setText(displayName + "(" + displayPNO + ")");
            // Zero resource ids remove every compound drawable from the label once a receiver is
            // set.
            anonymousLetterReceiver.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            updateNextStep();
        }
    }

    public void clickOnReceiver(View view) {
        AnonymousLetterReceiversActivity.startFrom(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.send_anonymous_letter_actions, menu);
        send = menu.findItem(R.id.action_send_anonymous_letter);
        // The menu item exists at this point, so this pass sets its title and enabled state.
        updateNextStep();
        return super.onCreateOptionsMenu(menu);
    }

    private SpannableString getActionText(boolean enabled) {
        String nextStepText = getString(R.string.next_step);
        int color = getResources().getColor(
                enabled ? R.color.action_bar_action_enabled_text : R.color
                        .action_bar_action_disabled_text);
        // The cast relies on Utils.getColorString returning a SpannableString.
        return (SpannableString) Utils.getColorString(nextStepText, color);
    }

    protected void updateNextStep() {
        // Text that is only whitespace, or a receiver without a number, keeps the action disabled;
        // displayPNO is null until a receiver is chosen, and null also counts as blank.
        boolean enabled =
                StringUtils.isNotBlank(contentBox.getText().toString()) && StringUtils
                        .isNotBlank(displayPNO);
        // Before the menu is built there is no item to update, so the menu is invalidated; the
        // rebuild calls onCreateOptionsMenu, which stores the item and runs this method again.
        if (send == null) {
            invalidateOptionsMenu();
        } else {
            send.setTitle(getActionText(enabled));
            send.setEnabled(enabled);
        }
    }

    @Override
    protected void onHomePressed() {
        onBackPressed();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The send item is consumed here, and every other item goes to the parent.
        boolean handled=false;
        if (item.getItemId() == R.id.action_send_anonymous_letter) {
            sendAnonymousLetter();
            handled=true;
        } else {
            handled=super.onMenuItemSelected(featureId, item);
        }
        return handled;
    }

    private void sendAnonymousLetter() {
        String content = contentBox.getText().toString();
        // If Utils.getDisplayLength gives less than 10, only a dialog with one neutral button
        // appears and nothing is sent.
        if (Utils.getDisplayLength(content) < 10) {
            AlertDialogBuilder builder = new AlertDialogBuilder(this,displayMetrics,
                    eventManager);
            builder.setMessage(R.string.dialog_message_anonymous_letter_content_too_short);
            builder.setNeutralButton(R.string.default_negative_button_text_only, null);
            builder.show();
        } else {
            // The receiver's name goes to the server as the remark.
            new SendAnonymousLetterTask(this).execute(displayPNO, content, displayName);
        }
    }

    public static void startFrom(Activity activity) {
        Intent intent = new Intent(activity, SendAnonymousLetterActivity.class);
        activity.startActivityForResult(intent, 30);
    }

    /**
     * Posts the letter to chat/message; execute(String, String, String) sets the three fields
     * before the no-argument execute leads to call().
     */
    private class SendAnonymousLetterTask extends ProgressAsyncTask {

        private String pno;
        private String content;
        private String remark;

        protected SendAnonymousLetterTask(Activity activity) {
            super(activity);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> httpParams = new HashMap<>();
            httpParams.put("pno", pno);
            httpParams.put("content", content);
            httpParams.put("remark", remark);
            return httpHelper.post("chat/message", httpParams);
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            // The reply body is not read; success only reports RESULT_OK and closes the screen.
            SendAnonymousLetterActivity.this.setResult(Activity.RESULT_OK);
            SendAnonymousLetterActivity.this.finish();
        }

        public void execute(String pno, String content, String remark) {
            // The fields are stored before execute() so that call() reads this letter's values.
            this.pno = pno;
            this.content = content;
            this.remark = remark;
            execute();
        }

        @Override
        protected void onClientError(int status, int code, String msg) {
            // A non-empty server message is shown as a toast; without one, the parent's default
            // handling runs.
            if (StringUtils.isNotEmpty(msg)) {
                contextToast.show(msg, Toast.LENGTH_SHORT);
            } else {
                super.onClientError(status, code, msg);
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            // Any exception from the task itself shows one fixed failure toast and is not
            // rethrown.
            contextToast.show(R.string.toast_send_anonymous_letter_failed,
                    Toast.LENGTH_SHORT);
        }
    }
}
