/*
 * Second step of organization email verification: shows the address from the previous step and
 * submits the entered code. Submit is enabled while the code field is non-empty, and onNextClicked
 * calls validateCode with the organization id. On status 0 the observer saves two user settings,
 * asks UserProfileLoader for profile and privileges, and opens OrgDetailActivity. Other statuses
 * except -1 show a toast. The observer is removed from the shared API in onDestroy.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.OrgValidationApi;
import com.qualeto.android.mimi.models.entities.circle.OrgValidationResult;
import com.qualeto.android.mimi.models.observers.OrgValidationObserver;
import com.qualeto.android.mimi.ui.activities.BaseNextActivity;
import com.qualeto.android.mimi.util.UserProfileLoader;

import org.apache.commons.lang.StringUtils;

public class EmailValidationCodeActivity extends BaseNextActivity {

    public static void start(Activity context, String orgId, String email) {
        Intent intent = new Intent(context, EmailValidationCodeActivity.class);
        intent.putExtra("orgId", orgId);
        intent.putExtra("email", email);
        context.startActivity(intent);
    }

    private String orgId;
    private EditText codeEdit;
    private OrgValidationApi validator;
    private OrgValidationObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the organization id is kept for the request; the email is read from the intent
        // solely for display.
        orgId = intent.getStringExtra("orgId");
        validator = HandlerRegistry.getInstance().getOrgValidationApi();
        setContentView(R.layout.activity_email_validation_code);

        ((TextView) findViewById(R.id.email)).setText(intent.getStringExtra("email"));
        codeEdit = (EditText) findViewById(R.id.code);
        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputes the Submit button state after every edit.
                updateNextButton();
            }
        });
        observer = new OrgValidationObserver() {
            @Override
            protected void onValidateCode(OrgValidationResult result) {
                super.onValidateCode(result);
                if (result.getStatusCode() == 0) {
                    // Marks organization validation as no longer needed and sets the
                    // first-validation red-dot flag.
                    settingsStore.saveUserValue(Boolean.valueOf(false), "organizationValidationNeeded");
                    settingsStore.saveUserValue(Boolean.valueOf(true), "first_organization_need_validation_reddot");
                    UserProfileLoader.getInstance().requireProfileAndPrivilege(EmailValidationCodeActivity.this, null, true);
                    OrgDetailActivity.start(EmailValidationCodeActivity.this);
                } else if (result.getStatusCode() != -1) {
                    toastHelper.showText(StringUtils.isEmpty(result.getErrMsg()) ? getString(R.string.toast_email_validation_code_failed) : result.getErrMsg(), Toast.LENGTH_SHORT);
                }
            }
        };
        validator.addObserver(observer);
    }

    @Override
    protected boolean isNextEnabled() {
        return codeEdit.getText().length() != 0;
    }

    @Override
    protected String getNextTitle() {
        return getString(R.string.action_submit);
    }

    @Override
    protected void onNextClicked() {
        // The code is sent exactly as typed, without trimming.
        validator.validateCode(orgId, codeEdit.getText().toString());
    }

    @Override
    protected void onDestroy() {
        // Removes this activity's observer from the shared validation API.
        validator.deleteObserver(observer);
        super.onDestroy();
    }
}
