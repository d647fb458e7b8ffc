/*
 * Collects an appeal against a gender setting: a reason, a contact, and the requested gender
 * passed in through start. The send item stays disabled until the reason box holds non-blank text.
 * Sending runs an ActivityTask that posts the three values as a form. On success the screen toasts
 * and closes. On a server error it toasts the message, and for the forbidden-appeal code it also
 * sets RESULT_OK for the activity that started it for a result.
 */
package com.qualeto.android.mimi.ui.activities.circle;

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
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.GenderType;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.ToastHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.status.MobileErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AppealGenderActivity extends BaseMimiActivity {
    private EditText contentBox;
    private EditText contactBox;
    private MenuItem sendItem;

    /**
     * Comes from the gender extra that start puts in the intent.
     */
    private GenderType genderType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appeal_gender);
        initViews();
        // getExtras is assumed non-null here, so the activity must be launched with extras, as
        // start does.
        genderType = (GenderType) getIntent().getExtras().getSerializable("gender");
        contentBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit of the reason box; the contact box has no watcher and
                // never affects the send state.
                refreshSendState();
            }
        });
    }

    private void initViews() {
        contentBox = (EditText) findViewById(R.id.edit_box);
        contactBox = (EditText) findViewById(R.id.edit_box_contact);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.feedback_activity_actions, menu);
        sendItem = menu.findItem(R.id.action_send_feedback);
        // Sets the starting state from whatever the reason box holds when the menu is built.
        updateSendState(StringUtils.isNotBlank(contentBox.getText().toString()));
        return super.onCreateOptionsMenu(menu);
    }

    private void updateSendState(boolean enabled) {
        // Needs a non-null sendItem, so it is reached only from onCreateOptionsMenu or after
        // refreshSendState's null check.
        sendItem.setEnabled(enabled);
        sendItem.setIcon(enabled ? R.drawable.ic_send_btn_enabled : R.drawable.ic_send_btn_disabled);
    }

    private void refreshSendState() {
        if (sendItem == null) {
            // Before the menu exists, rebuilding it lets onCreateOptionsMenu apply the state
            // instead.
            invalidateOptionsMenu();
        } else {
            // isNotBlank treats whitespace-only text as empty, so e.g. three spaces keep send
            // disabled.
            updateSendState(StringUtils.isNotBlank(contentBox.getText().toString()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_send_feedback:
                submitAppeal();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void submitAppeal() {
        // The request is built inside call; onPayload and onServerMessage handle the two outcomes.
        new ActivityTask(this) {
            @Override
            public Object call() {
                return buildRequest();
            }

            public JsonNode buildRequest() {
                Map<String, Object> params = new HashMap<>();
                // The GenderType object is put in as is; its encoding is left to postForm.
                params.put("newGender", genderType);
                params.put("reason", contentBox.getText().toString());
                params.put("contact", contactBox.getText().toString());
                return api.postForm("appeal/gender", params);
            }

            @Override
            protected void onPayload(JsonNode payload, JsonNode extras) {
                ToastHelper.showResText(AppealGenderActivity.this, R.string.toast_appeal_sended, Toast.LENGTH_LONG);
                AppealGenderActivity.this.finish();
            }

            @Override
            protected void onServerMessage(int statusCode, int errorCode, String errMsg) {
                if (errorCode == MobileErrorCode.GENDER_APPEAL_FORBIDDEN.getCode()) {
                    // Only this error code sets a result; the toast still follows and the screen
                    // stays open.
                    AppealGenderActivity.this.setResult(RESULT_OK, AppealGenderActivity.this.getIntent());
                }
                toastHelper.showText(errMsg, Toast.LENGTH_LONG);
            }
        }.execute();
    }

    public static void start(Activity activity, GenderType genderType) {
        Intent intent = new Intent(activity, AppealGenderActivity.class);
        intent.putExtra("gender", genderType);
        // Started for a result so the caller can see the RESULT_OK set for the forbidden-appeal
        // code.
        activity.startActivityForResult(intent, Constants.RequestCode.APPEAL_GENDER_ACTIVITY);
    }
}
