/*
 * Single-choice organisation restriction screen that offers either "none" or the one organisation
 * passed in the fragment arguments. A tap sends the choice back to the caller at once. The title
 * and options are computed in onAttach, before the base class reads them in onCreateView.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;

import java.util.Arrays;
import java.util.List;

public class OrgPermissionFragment extends PermissionRadioFragment {

    private String title;
    private List<String> options;
    private OrganizationV2 org;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The "org" argument is required; when it is missing, org is null and the next line
        // throws.
        org = (OrganizationV2) getArguments().getSerializable("org");
        title = getString(org.getType() == OrganizationType.COMPANY ? R.string.company : R.string.school);
        // Position 0 is the no-restriction option and position 1 is the organisation's name, which
        // the click handler relies on.
        options = Arrays.asList(
                getString(R.string.org_none_permission),
                org.getName()
        );
    }

    @Override
    protected int getDefaultPosition() {
        return getActivity().getIntent().getIntExtra("extra_org_radio_pos", 0);
    }

    @Override
    protected String getPermissionTitle() {
        return title;
    }

    @Override
    protected List<String> getRadioOptions() {
        return options;
    }

    @Override
    protected CharSequence getDialogMessage() {
        return getString(R.string.org_org_limit_dialog_title, radioGroup.getCheckedRadio().getText());
    }

    @Override
    protected ExtentedRadioGroup.OnClickChangeListener getRadioListener() {
        return new ExtentedRadioGroup.OnClickChangeListener() {
            @Override
            public void onClickChanged(CreateGroupRadio radio, int pos) {
                Intent intent = new Intent();
                // Any choice except position 0 returns the radio's text, which is the
                // organisation's name. Position 0 returns an intent with no extra.
                if(radioGroup.getCheckedPosition() != 0) {
                    intent.putExtra("extra_org", radioGroup.getCheckedRadio().getText());
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        };
    }
}
