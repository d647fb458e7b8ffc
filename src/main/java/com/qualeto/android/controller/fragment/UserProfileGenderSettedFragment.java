/*
 * Lets the user pick male or female as a two-option radio list inside UserProfileActivity. The
 * chosen gender goes to the activity through GenderSelectedCallback, both when a radio click
 * changes the choice and when the dialog's positive button is pressed, so the activity must
 * implement that interface or the cast fails. The main view is hidden when the title is fetched
 * and shown again on detach.
 */
package com.qualeto.android.controller.fragment;

import android.content.DialogInterface;

import com.qualeto.android.controller.activity.UserProfileActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.mimi.model.domain.mobile.MobileGender;

import java.util.Arrays;
import java.util.List;

public class UserProfileGenderSettedFragment extends CreateGroupForPermissionItemBaseRadioFragment {
	
	public interface GenderSelectedCallback {
		void onGenderSelected(MobileGender gender);
	}

	@Override
	protected String getTitle() {
		((UserProfileActivity) getActivity()).setMainViewVisibility(false);
		return getString(R.string.nearby_info_setting_gender);
	}

	@Override
	protected List<String> getRadios() {
		// Order matters: position 0 is male and position 1 is female, matching getGender.
		return Arrays.asList(getString(R.string.user_gender_male), getString(R.string.user_gender_female));
	}

	@Override
	protected CharSequence getDialogTitle() {
		// The dialog title is formatted with the checked radio's text, so a radio must be checked
		// by then.
		return getString(R.string.user_gender_dialog_msg, radioGroup.getCheckedRadio().getText());
	}

	@Override
	protected int getDefaultRadioPos() {
		return -1;
	}

	@Override
	protected ExtentedRadioGroup.OnClickChangeListener getOnClickChangeListener() {
		return new ExtentedRadioGroup.OnClickChangeListener() {
			@Override
			public void onClickChanged(CreateGroupRadio radio, int radioPosition) {
				((GenderSelectedCallback)getActivity()).onGenderSelected(getGender());
			}
		};
	}

	@Override
	protected android.content.DialogInterface.OnClickListener getPositiveButtonListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((GenderSelectedCallback)getActivity()).onGenderSelected(getGender());
			}
		};
	}

	@Override
	public void onDetach() {
		// Restores what getTitle hid and resets the activity title.
		super.onDetach();
		((UserProfileActivity) getActivity()).setMainViewVisibility(true);
		getActivity().setTitle(R.string.label_user_profile);
	}

	private MobileGender getGender() {
		// Any position other than 0 maps to FEMALE.
		return radioGroup.getCheckedPosition() == 0 ? MobileGender.MALE : MobileGender.FEMALE;
	}
}
