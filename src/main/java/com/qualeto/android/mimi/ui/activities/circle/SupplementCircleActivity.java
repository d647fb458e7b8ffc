package com.qualeto.android.mimi.ui.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.result.PlainResult;
import com.qualeto.android.mimi.ui.activities.BaseNextActivity;
import com.qualeto.android.mimi.util.EventBusUtils;

/**
 * Applies for an organization that the circle search did not find, starting from the searched name.
 */
public class SupplementCircleActivity extends BaseNextActivity {
    public static void start(Context context, String name) {
        Intent intent = new Intent(context, SupplementCircleActivity.class);
        intent.putExtra("name", name);
        context.startActivity(intent);
    }

    private EditText nameEdit;
    private CircleApi circleApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.ensureRegistered(this);
        circleApi = HandlerRegistry.getInstance().getCircleApi();
        setContentView(R.layout.activity_supplement_circle);
        nameEdit = (EditText) findViewById(R.id.circle_name_edit);
        nameEdit.addTextChangedListener(new TextWatcher() {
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
        String name = getIntent().getStringExtra("name");
        if (name != null) {
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
        }
    }

    @Override
    protected boolean isNextEnabled() {
        return nameEdit != null && nameEdit.length() != 0;
    }

    @Override
    protected String getNextTitle() {
        return getString(R.string.org_submit);
    }

    @Override
    protected void onNextClicked() {
        circleApi.createOrganization(this, nameEdit.getText().toString());
    }

    public void onEvent(PlainResult result) {
        if (!result.isSuccess()) {
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        } else {
            toastHelper.showText(getString(R.string.org_add_org_succes, getString(R.string.company_and_school), getString(R.string.company_and_school)), Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregisterIfRegistered(this);
        super.onDestroy();
    }
}
