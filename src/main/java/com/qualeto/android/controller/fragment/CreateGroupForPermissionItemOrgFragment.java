/*
 * Organization picker with two options: "none" and the name of the organization passed in the
 * arguments. The title reads as company or school depending on the organization type. A click
 * returns the chosen name, or nothing for "none", and finishes the activity.
 */
package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.widgets.chat.CreateGroupRadio;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;

import java.util.Arrays;
import java.util.List;

public class CreateGroupForPermissionItemOrgFragment extends CreateGroupForPermissionItemBaseRadioFragment
{
	private String title;
	private List<String> radiosList;
	private MobileOrganization org;

	/**
	 * This key differs from the permission fragment's "extra_org", so the arguments bundle must
	 * use "org".
	 */
	public static final String EXTRA_ORG = "org";

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Reading this in onAttach builds the title and list before the base onCreateView asks for
		// them. The argument must be present, or org.getType() throws.
		org = (MobileOrganization) getArguments().getSerializable(EXTRA_ORG);
		title = getString(org.getType() == MobileOrganizationType.COMPANY ? R.string.company : R.string.school);
		// Position 0 is "none" and position 1 is the name. This matches the EXTRA_ORG_RADIO_POS
		// value of 1 the permission fragment sends when a value is set.
		radiosList = Arrays.asList(getString(R.string.org_none_permission), org.getName());

	}

	@Override
	protected int getDefaultRadioPos()
	{
		return getActivity().getIntent().getIntExtra(CreateGroupForPermissionFragment.EXTRA_ORG_RADIO_POS, 0);
	}

	@Override
	protected String getTitle()
	{
		return title;
	}

	@Override
	protected List<String> getRadios()
	{
		return radiosList;
	}

	@Override
	protected CharSequence getDialogTitle()
	{
		return getString(R.string.org_org_limit_dialog_title, radioGroup.getCheckedRadio().getText());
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
				// Position 0 adds no extra, which the permission fragment reads as "no
				// organization limit".
				if (radioGroup.getCheckedPosition() != 0)
				{
					intent.putExtra(CreateGroupForPermissionFragment.EXTRA_ORG, radioGroup.getCheckedRadio().getText());
				}
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		};
	}
}
