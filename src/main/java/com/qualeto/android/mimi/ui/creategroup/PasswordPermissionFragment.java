/*
 * Password screen in the permission flow. It pre-fills the password and its hint from the
 * launching intent, enables the host's save action according to the entered password, and exposes
 * both texts through getters. The host's save action is shown while the screen is attached, and
 * the keyboard is hidden when it pauses.
 */
package com.qualeto.android.mimi.ui.creategroup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.chat.CreateGroupChatForPermissionActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class PasswordPermissionFragment extends BaseFragment implements TextWatcher{

    private EditText passwordEdit;
    private EditText passwordPromptEdit;
    /**
     * The password the screen opened with, used to tell whether an edit changed anything.
     */
    private String password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CreateGroupChatForPermissionActivity activity = (CreateGroupChatForPermissionActivity)getActivity();
        activity.setSaveActionVisible(true);
        ((BaseMimiActivity)getActivity()).setTitle(R.string.dialog_title_password);
        View contentView = inflater.inflate(R.layout.create_group_for_permission_item_pasword, null);
        passwordEdit = (EditText)contentView.findViewById(R.id.password_et);
        passwordPromptEdit = (EditText)contentView.findViewById(R.id.password_prompt_et);
        Bundle extras = getActivity().getIntent().getExtras();
        if(extras != null) {
            password = extras.getString("extra_password");
            String passwordPrompt = extras.getString("extra_password_hint");
            passwordEdit.setText(password);
            // Puts the cursor at the end of the pre-filled password, or at 0 when none was passed.
            passwordEdit.setSelection(password == null ? 0 : password.length());
            passwordPromptEdit.setText(passwordPrompt);
        }
        // The watchers are attached after pre-filling, so setting the initial text does not toggle
        // the save action.
        passwordEdit.addTextChangedListener(this);
        // The keyboard is toggled after a 100 ms delay rather than at once, while the view is
        // still being created.
        passwordEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.toggleSoftInput(passwordEdit);
            }
        }, 100L);
        passwordPromptEdit.addTextChangedListener(this);
        return contentView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Both fields share this watcher, so s is the text of whichever field changed. Because &&
     * binds tighter than ||, save is enabled when the password field is empty and s differs from
     * the original password, or whenever the password field holds exactly 4 characters. For
     * example, typing 1234 enables it and 123 does not.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        ((CreateGroupChatForPermissionActivity)getActivity()).setSaveEnabled(!StringUtils.equals(password, s.toString()) && passwordEdit.length() == 0 || passwordEdit.length() == 4);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public String getPasswordText() {
        return passwordEdit.getText().toString();
    }

    public String getPasswordPromptText() {
        return passwordPromptEdit.getText().toString();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard on pause so it does not stay up over the next screen.
        AppUtils.hideSoftInput(inputMethodManager, passwordEdit.getWindowToken());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((CreateGroupChatForPermissionActivity)getActivity()).setSaveActionVisible(false);
    }
}
