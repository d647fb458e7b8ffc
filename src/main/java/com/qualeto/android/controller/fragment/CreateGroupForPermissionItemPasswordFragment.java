/*
 * Password editor for the group chat. It shows the host activity's save action and fills in the
 * password and hint from the intent extras. It asks for the soft keyboard 100 ms after the view is
 * created and turns the save action on or off as the user edits. The host reads the result through
 * getPassword and getPasswordHint. The keyboard is hidden on pause and the save action hidden on
 * detach.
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

import com.qualeto.android.controller.activity.CreateGroupChatForPermissionActivity;
import com.qualeto.android.controller.activity.TrackedRoboFragmentActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

import roboguice.fragment.RoboFragment;

public class CreateGroupForPermissionItemPasswordFragment extends RoboFragment implements TextWatcher
{
	private EditText editPassword, editPasswordHint;
	@Inject
	private InputMethodManager inputMethodManager;
	/**
	 * The password the editor opened with; save stays off while the text still matches it and is
	 * not 4 characters long.
	 */
	private String originPassword;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		((CreateGroupChatForPermissionActivity) getActivity()).setSaveActionVisibility(true);
		((TrackedRoboFragmentActivity) getActivity()).setTitle(R.string.dialog_title_password);
		View view = inflater.inflate(R.layout.create_group_for_permission_item_pasword, null);

		editPassword = (EditText) view.findViewById(R.id.password_et);
		editPasswordHint = (EditText) view.findViewById(R.id.password_prompt_et);

		Bundle bundle = getActivity().getIntent().getExtras();

		if (bundle != null)
		{
			originPassword = bundle.getString(CreateGroupForPermissionFragment.EXTRA_PASSWORD);
			String originPasswordHint = bundle.getString(CreateGroupForPermissionFragment.EXTRA_PASSWORD_HINT);

			editPassword.setText(originPassword);
			// Places the cursor at the end of the prefilled password, or at 0 when there is none.
			editPassword.setSelection(originPassword == null ? 0 : originPassword.length());

			editPasswordHint.setText(originPasswordHint);
		}

		// Both watchers are added after setText, so the prefill does not trigger onTextChanged.
		editPassword.addTextChangedListener(this);

		editPassword.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.showSoftKeyboard(editPassword);
			}
		}, 100);

		editPasswordHint.addTextChangedListener(this);

		return view;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	/**
	 * Runs for both fields, with s holding the text of whichever one changed. By operator
	 * precedence, save turns on when the password is exactly 4 characters, or when the password
	 * field is empty and s differs from originPassword. For example, with origin "1234", clearing
	 * the field turns save on, while typing "12" turns it off.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		((CreateGroupChatForPermissionActivity) getActivity()).setSaveActionEnable(!StringUtils.equals(originPassword,
				s.toString())
				&& editPassword.length() == 0 || editPassword.length() == 4);
	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}

	/**
	 * Returns an empty string, not null, when the field is blank.
	 */
	public String getPassword()
	{
		return editPassword.getText().toString();
	}

	public String getPasswordHint()
	{
		return editPasswordHint.getText().toString();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Hides the keyboard using the password field's window token whenever the screen pauses.
		Utils.hideSoftKeyboard(inputMethodManager, editPassword.getWindowToken());
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		((CreateGroupChatForPermissionActivity) getActivity()).setSaveActionVisibility(false);
	}

}
