package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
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
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.observers.OrgValidationObserver;
import com.qualeto.android.mimi.ui.activities.BaseNextActivity;

import org.apache.commons.lang.StringUtils;

/**
 * Sends an email domain for an organization that has none, so its members can validate by email.
 */
public class SupplementEmailActivity extends BaseNextActivity {
    public static void start(Context context, OrganizationV2 organization) {
        Intent intent = new Intent(context, SupplementEmailActivity.class);
        intent.putExtra("org", organization);
        context.startActivity(intent);
    }

    private OrganizationV2 org;
    private EditText domainEdit;
    private OrgValidationApi validator;
    private OrgValidationObserver observer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        org = (OrganizationV2) getIntent().getSerializableExtra("org");
        validator = HandlerRegistry.getInstance().getOrgValidationApi();
        setContentView(R.layout.activity_suplement_email_suffix);
        ((TextView) findViewById(R.id.org_name)).setText(org.getName());
        domainEdit = (EditText) findViewById(R.id.edit_box);
        domainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        observer = new OrgValidationObserver() {
            @Override
            protected void onAddDomain(OrgValidationResult result) {
                if (result.getStatusCode() == 0) {
                    finish();
                } else if (result.getStatusCode() != -1) {
                    toastHelper.showText(StringUtils.isEmpty(result.getErrMsg()) ? getString(R.string.toast_email_supplement_failed) : result.getErrMsg(), Toast.LENGTH_SHORT);
                }
            }
        };
        validator.addObserver(observer);
    }

    @Override
    protected boolean isNextEnabled() {
        return domainEdit != null && domainEdit.length() != 0;
    }

    @Override
    protected String getNextTitle() {
        return getString(R.string.action_submit);
    }

    @Override
    protected void onNextClicked() {
        validator.addDomain(org.getId(), domainEdit.getText().toString().trim());
    }

    @Override
    protected void onDestroy() {
        if (validator != null)
            validator.deleteObserver(observer);
        super.onDestroy();
    }
}
