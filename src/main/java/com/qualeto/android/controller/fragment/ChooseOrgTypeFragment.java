/*
 * Lets the user pick school or company as the organization type, then moves straight on to the
 * search step. The view starts with both boxes unchecked and SCHOOL preset on the activity. A tap
 * checks one box, clears the other and calls onNext, which sets the type from the school box and
 * swaps in a SearchOrgFragment.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.controller.activity.OrgInfoActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.view.ToggleTitleCheckBox;

import org.apache.commons.lang.StringUtils;

public class ChooseOrgTypeFragment extends OrgInfoBaseFragment implements View.OnClickListener {
	private ToggleTitleCheckBox schoolCb;
	private ToggleTitleCheckBox companyCb;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.supplement_org_info_choose, null);
		schoolCb = (ToggleTitleCheckBox)view.findViewById(R.id.school_cb);
		schoolCb.setOnClickListener(this);
		companyCb = (ToggleTitleCheckBox) view.findViewById(R.id.company_cb);
		companyCb.setOnClickListener(this);
		
		schoolCb.setChecked(false);
		companyCb.setChecked(false);
		// Presets SCHOOL so the activity holds a type even before any box is tapped.
		mActivity.setOrgType(OrganizationType.SCHOOL);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.school_cb:
			schoolCb.setChecked(true);
			companyCb.setChecked(false);
			onNext();
			break;
		case R.id.company_cb:
			schoolCb.setChecked(false);
			companyCb.setChecked(true);
			onNext();
			break;
		default:
			break;
		}
	}

	@Override
	public String getTitle() {
		// When the activity title ends with the app name, the title is org_title formatted with an
		// empty type; otherwise the activity's own title is kept.
		return  StringUtils.endsWith(getActivity().getTitle().toString(), getString(R.string.app_name))
				? String.format(getString(R.string.org_title), "") : getActivity().getTitle().toString();
	}

	@Override
	public String getNextText() {
		// No next text is given, since tapping a choice advances by itself.
		return null;
	}

	@Override
	public void onNext() {
		OrgInfoActivity activity = (OrgInfoActivity)getActivity();
		// The school box decides: checked gives SCHOOL, anything else gives COMPANY.
		activity.setOrgType(schoolCb.isChecked()? OrganizationType.SCHOOL : OrganizationType.COMPANY);
		SearchOrgFragment searchOrgFragment =  new SearchOrgFragment();
		mActivity.setFragment(searchOrgFragment);
	}
}
