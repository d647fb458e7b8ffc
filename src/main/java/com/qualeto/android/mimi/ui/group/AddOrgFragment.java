/*
 * Lets the user type an organization name (company or school) and create it. The activity's
 * title-bar "next step" button is enabled only while the input holds text, and that button ends up
 * in submit, which asks the circle API to create the organization. The outcome comes back as a
 * PlainResult in onEvent. Because the fragment is registered with the event bus in onCreateView
 * and unregistered in onDestroyView, results are handled only while its view exists.
 */
package com.qualeto.android.mimi.ui.group;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.result.PlainResult;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.ToastHelper;

/**
 * 添加企业/学校
 */
public class AddOrgFragment extends BaseLoadingFragment {
    private EditText orgNameInput;
    private boolean aboutGuide;                  //是否是从引导页面跳过来的

    /**
     * orgName may be null and leaves the input empty. It is stored with putSerializable but read
     * back with getString, which works because the value is a String.
     */
    public static AddOrgFragment newInstance(String orgName, boolean aboutGuide) {
        AddOrgFragment fragment = new AddOrgFragment();
        Bundle args = new Bundle();
        args.putSerializable("orgName", orgName);
        args.putBoolean("aboutGuide", aboutGuide);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        EventBusUtils.ensureRegistered(this);
        // When aboutGuide is true, a successful creation also marks the user guide as complete and
        // opens the navigation screen before finishing.
        aboutGuide = getArguments().getBoolean("aboutGuide");
        View view = inflater.inflate(R.layout.fragment_add_org, null);
        orgNameInput = (EditText) view.findViewById(R.id.org_name);
        orgNameInput.requestFocus();
        orgNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the submit button in step with the text: typing "A" enables it, and
                // deleting back to empty disables it.
                if (getTitleBar() != null) {
                    getTitleBar().showNextStep(getString(R.string.org_submit),
                            s.length() > 0);
                }
            }
        });

        String orgName = getArguments().getString("orgName");
        if (orgName != null) {
            orgNameInput.setText(orgName);
            // Puts the cursor after the prefilled name so typing continues at its end.
            orgNameInput.setSelection(orgName.length());
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title bar belongs to the activity, so the title and button state are applied again
        // on every resume. orgNameInput is null-checked in case no view has been created yet.
        if (getTitleBar() != null) {
            getTitleBar().showTitle(getString(R.string.fragment_title_add_org));
            getTitleBar().showNextStep(getString(R.string.org_submit),
                    orgNameInput != null && orgNameInput.getText().length() != 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusUtils.unregisterIfRegistered(this);
    }

    @Override
    public void submit() {
        // Only emptiness is checked, so a name of just spaces such as "  " (length 2) is still
        // sent.
        if (orgNameInput.getText().length() != 0) {
            circleManager.createOrganization((BaseMimiActivity) getActivity(),
                    orgNameInput.getText().toString());
        } else {
            toaster.showText(getString(R.string.org_name_not_empty, getString(R.string.company_and_school)), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 添加企业或学校
     */
    public void onEvent(PlainResult result) {
        // On failure the server message is shown, or a generic failure text when that message is
        // null or empty. The activity stays open so the user can retry.
        if (!result.isSuccess()) {
            if (TextUtils.isEmpty(result.getMessage())) {
                toaster.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toaster.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        } else {
            ToastHelper.showText(getActivity(), getString(R.string.org_add_org_succes, getString(R.string.company_and_school), getString(R.string.company_and_school)), Toast.LENGTH_LONG);
            if (aboutGuide) {
                mimiModel.getUserSettingsCache().setCompleteUserGuide(true);
                NavigationActivity.startWithLoadType(getActivity(), 0);
            }
            // The activity is finished after any success, whether or not the guide flow was
            // involved.
            getActivity().finish();
        }
    }
}
