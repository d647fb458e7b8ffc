/*
 * Lets the user type a name for a new organization of the current type and submit it for creation.
 * newInstance stores an optional prefilled name in the arguments, onCreate reads it back, and
 * onCreateView puts it into the field. Every text change recomputes canNext and asks the host
 * activity to refresh its next button, which reads nextable(). onNext sends the name to
 * groupListManager.createOrg and shows a progress dialog. update() closes that dialog when a
 * CREATE result arrives, finishing the activity on status 0 and showing a failure toast on any
 * other status except -1.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.util.ContextToast;

import java.util.Observable;

import org.apache.commons.lang.StringUtils;

public class AddMyOrgFragment extends OrgInfoBaseFragment implements TextWatcher{
	private EditText orgNameEt;
	private String orgName;
	/**
	 * True only while the name field holds at least one character; starting false keeps the button
	 * off before any typing.
	 */
	private boolean canNext = false;
	private static final String EXTRA_ORG_NAME = "orgName";
	
	public static AddMyOrgFragment newInstance(String orgName) {
        AddMyOrgFragment fragment = new AddMyOrgFragment();
        Bundle args = new Bundle();
        // The name may be null, in which case onCreate reads null and the field starts empty.
        args.putSerializable(EXTRA_ORG_NAME, orgName);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on creation through newInstance, which is the only path shown that sets the
		// arguments bundle.
		orgName = getArguments().getString(EXTRA_ORG_NAME);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.supplement_org_info_add,null);
		TextView descText = (TextView) v.findViewById(R.id.desc);
		descText.setText(String.format(getString(R.string.org_add_org_desc),getOrgTypeName(), getOrgTypeName()));
		
		orgNameEt = (EditText) v.findViewById(R.id.org_name);
		orgNameEt.setHint(String.format(getString(R.string.org_add_org_name_hint),getOrgTypeName()));
		orgNameEt.requestFocus();
		// The listener is added before setText, so a prefilled name also runs afterTextChanged and
		// enables the button.
		orgNameEt.addTextChangedListener(this);
		
		if(orgName != null ) {
			orgNameEt.setText(orgName);
			// Puts the cursor after the last character, e.g. "Acme" gives selection 4.
			orgNameEt.setSelection(orgName.length());
		}
		return v;
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof GroupListResult) {
			GroupListResult result = (GroupListResult) data;
			boolean isSuc = result.getStatusCode() == 0 ? true : false;
			// Only CREATE events are handled; status -1 is skipped entirely and leaves the
			// progress dialog showing, while any other status closes it, with 0 meaning success.
			if(result.getEvent() == GroupListResult.GroupListEvent.CREATE && result.getStatusCode() != -1) {
				hideProgressDialog();
				if(isSuc) {
					ContextToast.show(getActivity(), getString(R.string.org_add_org_succes, getOrgTypeName(), getOrgTypeName()), Toast.LENGTH_LONG);
					mActivity.finish();
				}else {
					contextToast.show(getString(R.string.org_request_fail), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	@Override
	public String getTitle() {
		return String.format(getString(R.string.org_title), getOrgTypeName());
	}

	@Override
	public String getNextText() {
		return getString(R.string.org_submit);
	}

	@Override
	public boolean nextable() {
		return canNext;
	}

	@Override
	public void onNext() {
		// Read again from the field because the user may have edited the prefilled name.
		orgName = orgNameEt.getText().toString();
		if(!StringUtils.isEmpty(orgName)) {
			groupListManager.createOrg(orgName, mActivity.getOrgType());
			showProgressDialog();
		}else {
			contextToast.show(String.format(getString(R.string.org_name_not_empty),getOrgTypeName()), Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// For example, deleting the last character gives length 0, so canNext becomes false and
		// the refreshed button reflects it.
		canNext = s.length() > 0? true : false;
		mActivity.updateNextBtnText();
	}
	
}
