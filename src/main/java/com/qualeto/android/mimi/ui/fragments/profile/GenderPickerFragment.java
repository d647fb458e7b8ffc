package com.qualeto.android.mimi.ui.fragments.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.ui.activities.setting.UserProfileActivity;

/**
 * Picks male or female for the profile screen, which it covers while shown.
 */
public class GenderPickerFragment extends Fragment implements View.OnClickListener {

	public interface GenderSelectListener {
		void onGenderSelected(Gender gender);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_gender_picker, container, false);
		view.findViewById(R.id.gender_male).setOnClickListener(this);
		view.findViewById(R.id.gender_female).setOnClickListener(this);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		setMainVisible(false);
	}

	@Override
	public void onStop() {
		super.onStop();
		setMainVisible(true);
	}

	private void setMainVisible(boolean show) {
		if (getActivity() instanceof UserProfileActivity) {
			((UserProfileActivity) getActivity()).setMainVisible(show);
		}
	}

	@Override
	public void onClick(View v) {
		if (getActivity() instanceof GenderSelectListener) {
			((GenderSelectListener) getActivity()).onGenderSelected(v.getId() == R.id.gender_male ? Gender.MALE : Gender.FEMALE);
		}
	}
}
