/*
 * Edits the user's profile description inside UserProfileActivity, hiding the activity's main view
 * and showing its save action while open. The stored description fills the field on the first
 * resume of each new view, and save is then disabled until the user edits. Each text change
 * enables save only when the field is not empty. onDetach restores the main view, title and hidden
 * save action, and hides the keyboard.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.qualeto.android.controller.activity.UserProfileActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

import roboguice.fragment.RoboFragment;

public class UserProfileDescriptionFragment extends RoboFragment implements TextWatcher {

	@Inject
	private UserService userService;
	@Inject
	private InputMethodManager imm;

	private EditText descView;
	/**
	 * Reset in onCreateView so that a freshly built view loads the stored text again.
	 */
	private boolean descLoaded;

	public static final String EXTRA_DESC = "desc";

	private UserProfileActivity getUserProfileActivity() {
		return (UserProfileActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getUserProfileActivity().setMainViewVisibility(false);
		getUserProfileActivity().setSaveActionVisibility(true);
		View view = inflater.inflate(R.layout.user_profile_description_fragment, null);
		descView = (EditText) view.findViewById(R.id.edit_box);
		descLoaded = false;
		descView.addTextChangedListener(this);
		getActivity().setTitle(R.string.user_profile_description);
		// Focus and the keyboard are requested 100 ms later, after the view has been attached.
		descView.postDelayed(new Runnable() {
			@Override
			public void run() {
				descView.requestFocus();
				Utils.showSoftKeyboard(descView);
			}
		}, 100);
		return view;
	}

	@Override
	public void onResume() {
		// Loaded from the stored profile on the first resume of each new view. An empty stored
		// description leaves the field as it is.
		if (!descLoaded) {
			descLoaded = true;
			String defDesc = userService.getUserSettings().getProfile().getDescription();
			if (!StringUtils.isEmpty(defDesc)) {
				descView.setText(defDesc);
				descView.setSelection(defDesc.length());
			}
			// setText above fires onTextChanged, which can enable save; disabling it afterwards
			// means the loaded text does not count as an edit.
			getUserProfileActivity().setSaveActionEnable(false);
		}
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		getUserProfileActivity().setMainViewVisibility(true);
		getUserProfileActivity().setTitle(R.string.label_user_profile);
		getUserProfileActivity().setSaveActionVisibility(false);
		Utils.hideSoftKeyboard(imm, descView.getWindowToken());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// An empty field disables save; any non-empty text enables it.
		getUserProfileActivity().setSaveActionEnable(!StringUtils.isEmpty(getDescription()));
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * Returns the field's current text.
	 */
	public String getDescription() {
		return descView.getText().toString();
	}

}
