/*
 * Presents a male or female choice through the radio dialog base class and reports the pick to the
 * host activity. The host must be a UserProfileActivity that also implements GenderSelectListener,
 * because the code casts getActivity to both types. The title lookup hides the activity's main
 * content, and onDetach shows it again and restores the profile title. A radio click and the
 * confirm button both report the same selection.
 */
package com.qualeto.android.mimi.ui.fragments.discover;

import android.content.DialogInterface;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.ui.activities.setting.UserProfileActivity;
import com.qualeto.android.mimi.ui.creategroup.PermissionRadioFragment;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;

import java.util.Arrays;
import java.util.List;

public class GenderDialogFragment extends PermissionRadioFragment {

    public static interface GenderSelectListener {

        public void onGenderSelected(Gender gender);
    }

    @Override
    protected String getPermissionTitle() {
        // Hiding the main content is a side effect of building the title; onDetach undoes it.
        UserProfileActivity userProfileActivity = (UserProfileActivity) getActivity();
        userProfileActivity.setMainVisible(false);
        return getString(R.string.nearby_info_setting_gender);
    }

    @Override
    protected List<String> getRadioOptions() {
        return Arrays.asList(getString(R.string.user_gender_male),
                getString(R.string.user_gender_female));
    }

    @Override
    protected CharSequence getDialogMessage() {
        // The message embeds the text of the checked radio, so a radio must be checked when the
        // message is built.
        return getString(R.string.user_gender_dialog_msg, radioGroup.getCheckedRadio().getText());
    }

    @Override
    protected int getDefaultPosition() {
        return -1;
    }

    @Override
    protected ExtentedRadioGroup.OnClickChangeListener getRadioListener() {
        return new ExtentedRadioGroup.OnClickChangeListener() {

            @Override
            public void onClickChanged(CreateGroupRadio radio, int index) {
                ((GenderSelectListener) getActivity()).onGenderSelected(selectedGender());
            }
        };
    }

    @Override
    protected DialogInterface.OnClickListener getConfirmListener() {
        return new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((GenderSelectListener) getActivity()).onGenderSelected(selectedGender());
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
        UserProfileActivity userProfileActivity = (UserProfileActivity) getActivity();
        userProfileActivity.setMainVisible(true);
        getActivity().setTitle(R.string.label_user_profile);
    }

    /**
     * Position 0 maps to MALE, following the order of getRadioOptions, and any other value maps to
     * FEMALE. Example: checked position 1 gives FEMALE.
     */
    private Gender selectedGender() {
        return radioGroup.getCheckedPosition() == 0 ? Gender.MALE : Gender.FEMALE;
    }
}
