/*
 * Single-choice gender restriction screen built on PermissionRadioFragment. The options come from
 * a string array and the starting choice from the launching intent. A tap sends the result back to
 * the caller at once instead of asking for confirmation.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;

import java.util.Arrays;
import java.util.List;

public class GenderPermissionFragment extends PermissionRadioFragment {

    @Override
    protected String getPermissionTitle() {
        return getString(R.string.nearby_info_setting_gender);
    }

    @Override
    protected List<String> getRadioOptions() {
        return Arrays.asList(getResources().getStringArray(R.array.create_group_permission_gender));
    }

    @Override
    protected int getDefaultPosition() {
        // Defaults to position 0, the first option, when the launching intent carries no position.
        return getActivity().getIntent().getIntExtra("extra_gender_radio_pos", 0);
    }

    @Override
    protected CharSequence getDialogMessage() {
        return getString(R.string.org_gender_limit_dialog_title, radioGroup.getCheckedRadio().getText());
    }

    @Override
    protected ExtentedRadioGroup.OnClickChangeListener getRadioListener() {
        return new ExtentedRadioGroup.OnClickChangeListener() {
            @Override
            public void onClickChanged(CreateGroupRadio radio, int pos) {
                Intent intent = new Intent();
                // Position 0 adds no extra, so the caller receives no gender limit. Position 1
                // maps to MALE and any other position to FEMALE; for example, position 2 sends
                // FEMALE.
                if(radioGroup.getCheckedPosition() != 0) {
                    intent.putExtra("extra_gender", radioGroup.getCheckedPosition() == 1 ? Gender.MALE : Gender.FEMALE);
                }
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        };
    }
}
