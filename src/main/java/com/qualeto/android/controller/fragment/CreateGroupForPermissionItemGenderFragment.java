/*
 * Gender picker. Its labels come from a string-array resource, and its starting position comes
 * from the host intent's EXTRA_GENDER_RADIO_POS, defaulting to 0. Any click returns RESULT_OK and
 * finishes the activity: position 0 sends no gender, 1 sends MALE and any other position sends
 * FEMALE. That mapping matches the 1/2 positions the permission fragment sends.
 */
package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.mimi.model.domain.mobile.MobileGender;

import java.util.Arrays;
import java.util.List;

public class CreateGroupForPermissionItemGenderFragment extends CreateGroupForPermissionItemBaseRadioFragment
{
	@Override
	protected String getTitle()
	{
		return getString(R.string.nearby_info_setting_gender);
	}

	@Override
	protected List<String> getRadios()
	{
		return Arrays.asList(getResources().getStringArray(R.array.create_group_permission_gender));
	}

	@Override
	protected int getDefaultRadioPos()
	{
		return getActivity().getIntent().getIntExtra(CreateGroupForPermissionFragment.EXTRA_GENDER_RADIO_POS, 0);
	}

	@Override
	protected CharSequence getDialogTitle()
	{
		return getString(R.string.org_gender_limit_dialog_title, radioGroup.getCheckedRadio().getText());
	}

	@Override
	protected ExtentedRadioGroup.OnClickChangeListener getOnClickChangeListener()
	{
		return new ExtentedRadioGroup.OnClickChangeListener()
		{
			@Override
			public void onClickChanged(CreateGroupRadio view, int checkedPos)
			{
				Intent intent = new Intent();
				// Position 0 adds no extra, which the permission fragment reads as "no gender
				// limit".
				if (radioGroup.getCheckedPosition() != 0)
				{
					intent.putExtra(CreateGroupForPermissionFragment.EXTRA_GENDER, radioGroup.getCheckedPosition() == 1
							? MobileGender.MALE
							: MobileGender.FEMALE);
				}
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		};
	}
}
