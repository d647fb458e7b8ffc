/*
 * Shows three permission rows for a group chat being created: organization, gender and password.
 * The rows are filled from the "chat" and organization arguments. A tap first fetches the user's
 * profile through UserProfileManager. If the profile has no organization or gender, a dialog asks
 * the user to add it; otherwise CreateGroupChatForPermissionActivity starts with a request code
 * and a PermissionType. onActivityResult maps each code back to its row and writes the chosen
 * limit into the host CreateGroupChatActivity's GroupChatInfo. The current password and hint stay
 * in fields so the password editor reopens showing them.
 */
package com.qualeto.android.controller.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.activity.CreateGroupChatActivity;
import com.qualeto.android.controller.activity.CreateGroupChatForPermissionActivity;
import com.qualeto.android.controller.activity.OrgInfoActivity;
import com.qualeto.android.controller.activity.UserProfileActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GroupChatInfo;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.android.view.TitleItemView;
import com.qualeto.mimi.model.domain.mobile.MobileGender;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import org.apache.commons.lang.StringUtils;

public class CreateGroupForPermissionFragment extends CreateGroupBaseFragment implements View.OnClickListener
{
	private TitleItemView itemOrg, itemGender, itemPassword;
	private MobileGroupChat groupChat;
	/**
	 * The password and hint last applied here. They are sent to the password editor on click and
	 * replaced by initFromGroupChat and setPasswordText.
	 */
	private String password, passwordHint;
	/**
	 * Built once by showDialog and then reused, so its Cancel button is set only the first time.
	 */
	private AlertDialogBuilder dialogBuilder;

	public static final String EXTRA_ORG = "extra_org";
	public static final String EXTRA_GENDER = "extra_gender";
	public static final String EXTRA_PASSWORD = "extra_password";
	public static final String EXTRA_PASSWORD_HINT = "extra_password_hint";
	public static final String EXTRA_ORG_RADIO_POS = "extra_org_radio_pos";
	public static final String EXTRA_GENDER_RADIO_POS = "extra_gender_radio_pos";
	public static final String EXTRA_PERMISSION_TYPE = "extraPermissionType";
	@Inject
	private DisplayMetrics displayMetrics;
	/**
	 * Only decides whether the organization row's title reads as company or school.
	 */
	private MobileOrganization org;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getArguments() must be non-null, but either value may be absent, which leaves the field
		// null and skips its setup in onCreateView.
		groupChat = (MobileGroupChat) getArguments().getSerializable("chat");
		org = (MobileOrganization) getArguments().getSerializable(EXTRA_ORG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.older_create_group_permission, null);

		itemOrg = (TitleItemView) view.findViewById(R.id.item_org);
		itemGender = (TitleItemView) view.findViewById(R.id.item_gender);
		itemPassword = (TitleItemView) view.findViewById(R.id.item_password);

		itemOrg.setOnClickListener(this);
		itemGender.setOnClickListener(this);
		itemPassword.setOnClickListener(this);

		// Chat values fill the rows before the organization title is set, so the title always
		// comes from the org argument.
		if (groupChat != null)
		{
			initFromGroupChat(groupChat);
		}

		if (org != null)
		{
			itemOrg.setTitle(getResources().getString(org.getType() == MobileOrganizationType.COMPANY ? R.string.company
					: R.string.school));
		}

		return view;
	}

	@Override
	public String getRightTopText()
	{
		return getResources().getString(R.string.create_group_chat_initiate);
	}

	private void initFromGroupChat(final MobileGroupChat groupChat)
	{
		// The fields are set even when no password is needed. In that case the row still shows its
		// default text, but the stored values are sent to the editor on the next click.
		password = groupChat.getPassword();
		passwordHint = groupChat.getPasswordHint();

		if (groupChat.getLimitedGender() != null)
		{
			itemGender.setValue(getString(groupChat.getLimitedGender() == MobileGender.FEMALE
					? R.string.user_gender_female
					: R.string.user_gender_male), false, false);
		}
		else
		{
			itemGender.setValue(itemGender.getDefaultValue(), false, false);
		}

		// The organization name appears only when the chat has an organization and marks it as
		// limited. Either one alone falls back to the row's default value.
		if (groupChat.getOrganization() != null && groupChat.isOrganizationLimited())
		{
			itemOrg.setValue(groupChat.getOrganization().getName(), false, false);
		}
		else
		{
			itemOrg.setValue(itemOrg.getDefaultValue(), false, false);
		}

		if (groupChat.isNeedPassword())
		{
			setPasswordText(groupChat.getPassword(), groupChat.getPasswordHint());
		}
		else
		{
			itemPassword.setValue(itemPassword.getDefaultValue(), true, false);
		}
	}

	/**
	 * Always passes; no permission settings are validated before the chat is created.
	 */
	@Override
	public boolean check()
	{
		return true;
	}

	@Override
	public void onClick(final View view)
	{
		// All row handling runs inside the profile callback, so nothing opens until a profile is
		// delivered.
		UserProfileManager.getInstance().getUserProfile(getActivity(), new UserProfileManager.Callback()
		{
			@Override
			public void onProfileReceived(MobileUserProfile profile)
			{
				Intent intent = new Intent(getActivity(), CreateGroupChatForPermissionActivity.class);
				int requestCode;
				CreateGroupChatForPermissionActivity.PermissionType type;
				// Each row fixes a request code and PermissionType. The codes must match the
				// branches in onActivityResult or the result is ignored.
				switch (view.getId())
				{
					case R.id.item_org:
						requestCode = 37;
						type = CreateGroupChatForPermissionActivity.PermissionType.ORGANIZATION;
						if (profile.getOrganization() == null)
						{
							MobclickAgent.onEvent(getActivity(), "create_group_chat", "告知用户需要补充性别的浮层的弹出次数");
							showDialog(R.string.user_profile_dialog_org_desc, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									MobclickAgent.onEvent(getActivity(), "create_group_chat", "点击[去补充]性别按钮次数");
									OrgInfoActivity.startFrom(getActivity());
								}
							});
							// Returning here skips startActivityForResult, so the picker never
							// opens while the profile has no organization.
							return;
						}
						else
						{
							if (itemOrg.isValueSetted())
							{
								// Position 1 preselects the organization's name, because the org
								// picker lists [none, name]. When no value is set, no extra is
								// added and the picker starts at 0.
								intent.putExtra(EXTRA_ORG_RADIO_POS, 1);
							}
						}
						break;
					case R.id.item_gender:
						requestCode = 36;
						type = CreateGroupChatForPermissionActivity.PermissionType.GENDER;
						if (profile.getGender() == null)
						{
							MobclickAgent.onEvent(getActivity(), "create_group_chat", "告知用户需要补充公司/学校的浮层的弹出次数");
							showDialog(R.string.user_profile_dialog_gender_desc, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									MobclickAgent.onEvent(getActivity(), "create_group_chat", "点击[去补充]公司/学校按钮次数");
									UserProfileActivity.startFromSetGender(getActivity());
								}
							});
							return;
						}
						else
						{
							if (itemGender.isValueSetted())
							{
								// A value ending with the male label gives 1; any other set value
								// gives 2. For example, a row reading the female label sends 2,
								// which the gender picker maps back to FEMALE.
								intent.putExtra(EXTRA_GENDER_RADIO_POS, !StringUtils.endsWith(itemGender.getValue(),
										getString(R.string.user_gender_male)) ? 2 : 1);
							}
						}
						break;
					case R.id.item_password:
						requestCode = 38;
						type = CreateGroupChatForPermissionActivity.PermissionType.PASSWORD;
						intent.putExtra(EXTRA_PASSWORD, password);
						intent.putExtra(EXTRA_PASSWORD_HINT, passwordHint);
						break;
					default:
						// Any other view id returns before an intent is launched.
						return;
				}
				intent.putExtra(EXTRA_PERMISSION_TYPE, type);
				// The request goes through the host activity, so these plain codes reach
				// onActivityResult only by way of the activity.
				getActivity().startActivityForResult(intent, requestCode);
			}
		}, false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Results other than RESULT_OK, such as the user backing out, leave both the rows and
		// chatInfo unchanged.
		if (resultCode == Activity.RESULT_OK)
		{
			// Assumes the host is a CreateGroupChatActivity; any other host throws
			// ClassCastException here.
			GroupChatInfo chatInfo = ((CreateGroupChatActivity) getActivity()).getGroupChatInfo();
			if (requestCode == 37)
			{
				String org = data.getStringExtra(EXTRA_ORG);
				// A missing extra means the picker's "none" option (position 0) was chosen. The
				// row shows the no-limit text and the organization limit is cleared.
				itemOrg.setValue(org == null ? getString(R.string.org_none_permission) : org, true, org == null);
				chatInfo.setOrganizationLimit(org == null ? false : true);
			}
			else if (requestCode == 36)
			{
				// A missing gender means "no limit". genderText falls back to the female label in
				// that case, but the null check below shows the no-limit text instead, and
				// setGenderLimit(null) clears the limit.
				MobileGender gender = (MobileGender) data.getSerializableExtra(EXTRA_GENDER);
				String genderText = getString(gender == MobileGender.MALE ? R.string.user_gender_male
						: R.string.user_gender_female);
				itemGender.setValue(gender == null ? getString(R.string.org_none_permission) : genderText, true,
						gender == null ? true : false);
				chatInfo.setGenderLimit(gender);
			}
			else if (requestCode == 38)
			{
				String password = data.getStringExtra(EXTRA_PASSWORD);
				// An empty password is stored as is; setPasswordText then shows the row's default
				// text.
				chatInfo.setPassword(password);
				String passwordHint = data.getStringExtra(EXTRA_PASSWORD_HINT);
				chatInfo.setPasswordHint(passwordHint);
				setPasswordText(password, passwordHint);
			}
			else if (requestCode == 31)
			{
				MobclickAgent.onEvent(getActivity(), "create_group_chat", "补充完公司/学校后，弹出提示");
				ContextToast.show(getActivity(), R.string.toast_permission_setted, Toast.LENGTH_SHORT);
			}
			else if (requestCode == 40)
			{
				MobclickAgent.onEvent(getActivity(), "create_group_chat", "补充完性别后，弹出提示");
				ContextToast.show(getActivity(), R.string.toast_permission_setted, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Stores the values so the next click sends them to the editor, then formats the row. For
	 * example, "1234" with no hint uses create_group_set_password with "1234"; "1234" with hint
	 * "year" uses create_group_set_password_with_hint with both.
	 */
	public void setPasswordText(String password, String pwHint)
	{
		this.password = password;
		this.passwordHint = pwHint;

		if (StringUtils.isEmpty(password))
		{
			itemPassword.setValue(itemPassword.getDefaultValue(), true, true);
		}
		else
		{
			itemPassword.setValue(
					StringUtils.isEmpty(pwHint) ? getResources()
							.getString(R.string.create_group_set_password, password) : getResources().getString(
							R.string.create_group_set_password_with_hint, password, pwHint), true, false);
		}
	}

	/**
	 * Each call replaces the shared builder's positive listener and message before showing it, so
	 * only the latest prompt's action runs.
	 */
	public void showDialog(int dialogMessageRes, DialogInterface.OnClickListener onClickListener)
	{
		if (dialogBuilder == null)
		{
			dialogBuilder = new AlertDialogBuilder(getActivity(), displayMetrics, eventManager);
			dialogBuilder.setNegativeButton(R.string.cancel, null);
		}

		dialogBuilder.setPositiveButton(R.string.user_profile_dialog_add, onClickListener);

		dialogBuilder.setMessage(dialogMessageRes);

		dialogBuilder.show();
	}
}
