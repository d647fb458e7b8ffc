/*
 * Shows and edits the signed-in user's gender, organization and description, in one of three modes
 * chosen by intent extras: a full profile screen, a gender-only picker launched for a result, or a
 * group-chat variant that hides the description and defers saving until both gender and
 * organization are filled. Profile values are loaded through UserProfileManager into three item
 * views. Tapping an item either puts a fragment into the container or starts another activity, and
 * the choices come back through onGenderSelected and onActivityResult. Changes are sent with
 * SetUserProfileTask, whose success refills the views, sets RESULT_OK and goes back. The icons
 * beside gender and organization start an appeal: AppealLegalityTask checks it, its callback opens
 * the reselect or appeal screen, and a finished gender appeal is stored in private preferences so
 * the gender icon stays hidden.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.fragment.UserProfileDescriptionFragment;
import com.qualeto.android.controller.fragment.UserProfileGenderSettedFragment;
import com.qualeto.android.controller.task.AppealLegalityTask;
import com.qualeto.android.controller.task.SetUserProfileTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppealType;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.android.mimi.ui.widgets.ExtentedRadioGroup;
import com.qualeto.android.mimi.ui.widgets.TitleItemView;
import com.qualeto.mimi.model.domain.mobile.MobileGender;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationType;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import org.apache.commons.lang.StringUtils;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class UserProfileActivity extends BaseSaveActionActivity implements UserProfileGenderSettedFragment.GenderSelectedCallback{
	
	/**
	 * Intent extra keys, read once in onCreate into setGenderOnly and disappearDesc; the start
	 * methods must use these same constants.
	 */
	private static final String SET_GENDER_ONLY = "set_gender_only";
	private static final String DISAPPEAR_DESC = "disapear_desc";
	
	/**
	 * Tags let the show methods find a fragment the fragment manager already holds, for instance
	 * after recreation, instead of adding a second copy.
	 */
	private static final String FRAGMENT_TAG_GENDER = "tag_gender";
	private static final String FRAGMENT_TAG_DESC = "tag_desc";
	
	@InjectView(R.id.item_gender)
	private TitleItemView genderView;
	
	@InjectView(R.id.item_org)
	private TitleItemView orgView;
	
	@InjectView(R.id.item_desc)
	private TitleItemView descView;
	
	private UserProfileGenderSettedFragment genderFragment;
	private UserProfileDescriptionFragment descFragment;
	/**
	 * The fragment shown last; onSaveItemSelected checks its type to decide whether Save stores
	 * the description.
	 */
	private RoboFragment currentFragment;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private EventManager eventManger;
	/**
	 * disappearDesc marks the group-chat mode, which changes item clicks, gender handling and the
	 * Save action throughout the class.
	 */
	private boolean setGenderOnly;
	private boolean disappearDesc;
	private SetUserProfileTask setUserProfileTask;
	/**
	 * Organization picked in group-chat mode, held until the confirmation dialog sends it.
	 */
	private MobileOrganization pendingOrg;
	/**
	 * Gender last shown; the gender appeal targets the opposite one, and group-chat saving sends
	 * it when the stored profile has none.
	 */
	private MobileGender gender;
	
	private AppealLegalityTask appealLegalityTask;
	
	private AppealLegalityTask.AppealLegalityCallback appealLegalityCallback;
	private AlertDialogBuilder dialogBuilder;
	
	private View.OnClickListener genderImageClickListener;
	private View.OnClickListener orgImageClickListener;
	
	private View mainView;

	public static void startFrom(Activity activityFrom){
		Intent intent = new Intent(activityFrom, UserProfileActivity.class);
		activityFrom.startActivity(intent);
	}
	
	/**
	 * Started for a result so the caller learns of the save; the gender fragment then becomes the
	 * screen's only content.
	 */
	public static void startFromSetGender(Activity activityFrom){
		Intent intent = new Intent(activityFrom, UserProfileActivity.class);
		intent.putExtra(SET_GENDER_ONLY, true);
		activityFrom.startActivityForResult(intent, Constants.RequestCode.USER_PROFILE_ACTIVITY);
	}
	
	public static void startFromCreateGroupChat(Activity activityFrom){
		Intent intent = new Intent(activityFrom, UserProfileActivity.class);
		intent.putExtra(DISAPPEAR_DESC, true);
		activityFrom.startActivityForResult(intent, Constants.RequestCode.USER_PROFILE_ACTIVITY);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_profile);
		
		mainView = findViewById(R.id.main);
		
		setGenderOnly = getIntent().getBooleanExtra(SET_GENDER_ONLY, false);
		disappearDesc = getIntent().getBooleanExtra(DISAPPEAR_DESC, false);
		
		// In gender-only mode setupViews is skipped, so the three profile items are never filled.
		if(setGenderOnly){
			showGenderFragment();
		}else{
			setupViews();
		}
		
		if(disappearDesc){
			// The Save action is shown only in group-chat mode; updateActionSave enables it once
			// both values are set.
			setSaveActionVisibility(true);
		}
	}
	
	private void setupViews() {
		
		UserProfileManager.getInstance().getUserProfile(this, new UserProfileManager.Callback() {
			
			@Override
			public void onProfileReceived(MobileUserProfile profile) {
				// Each item is set only when the profile holds a value, so missing fields keep the
				// layout's defaults.
				if(profile.getGender() != null){
					setGenderValue(profile.getGender());
				}
				
				if(profile.getOrganization() != null){
					setOrgValue(profile.getOrganization());
				}
				
				if(!StringUtils.isEmpty(profile.getDescription())){
					descView.setValue(profile.getDescription(), true, false);
				}
				
				if(disappearDesc){
					descView.setVisibility(View.GONE);
				}
			}
		}, true);
	}
	
	public void setOrgValue(MobileOrganization org){
		// COMPANY gets the company label; any other organization type gets the school label.
		orgView.setTitle(getString(org.getType() == MobileOrganizationType.COMPANY ? R.string.company : R.string.school));
		orgView.setValue(org.getName(), false, false);
		// The organization object rides on the view's tag.
		orgView.setTag(org);
		orgView.showIcon(getOrgImageClickListener());
	}
	
	public void setGenderValue(MobileGender gender){
		this.gender = gender;
		// Any value other than MALE, FEMALE included, shows the female label.
		genderView.setValue(getString(gender == MobileGender.MALE ? R.string.user_gender_male : R.string.user_gender_female), false, false);
		genderView.setTag(gender);
		
		// This flag is saved in onActivityResult after a gender appeal returns OK; once true, the
		// appeal icon is never shown again.
		boolean genderAppealForbidden = prefHelper.getPrivate(Boolean.class, "gender_appeal_forbidden", false);
		if(genderAppealForbidden){
			genderView.hideIcon();
		}else{
			genderView.showIcon(getGenderImageClickListener());
		}
	}
	
	public void onItemClick(View v){
		switch (v.getId()) {
		case R.id.item_gender:
			// A colored value blocks editing through the item itself, leaving only the appeal
			// icon.
			if(!genderView.isValueColored()){
				showGenderFragment();
			}
			break;
		case R.id.item_org:
			if(!orgView.isValueColored()){
				// Group-chat mode picks an organization for a result, handled in onActivityResult;
				// the other modes open the organization info screen.
				if(disappearDesc){
					SelectOrgActivity.startActivityForResult(this);
				}else{
					OrgInfoActivity.startFrom(this);
				}
			}
			break;
		case R.id.item_desc:
			showDescFragment();
			break;
		}
	}
	
	/**
	 * A plain notice with a single dismiss button.
	 */
	public void showNoticeDialog(String notice){
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, displayMetrics, eventManger);
		dialogBuilder.setNegativeButton(R.string.default_negative_button_text_only, null);
		dialogBuilder.setMessage(notice);
		dialogBuilder.show();
	}
	
	public void checkAppealLegality(AppealType appealType, String notice){
		getAppealLegalityTask().execute(notice, appealType);
	}
	
	/**
	 * One task is created lazily and reused, so every appeal check executes the same instance with
	 * the notice first and the appeal type second.
	 */
	public AppealLegalityTask getAppealLegalityTask() {
		
		if(appealLegalityTask == null){
			appealLegalityTask = new AppealLegalityTask(this, displayMetrics, eventManager, getAppealLegalityCallback());
		}
		
		return appealLegalityTask;
	}

	private AppealLegalityTask.AppealLegalityCallback getAppealLegalityCallback() {
		if(appealLegalityCallback == null){
			appealLegalityCallback = new AppealLegalityTask.AppealLegalityCallback() {
				
				@Override
				public void onOrgAppealOk() {
					ReselectOrgActivity.startActivityForResult(UserProfileActivity.this);
				}
				
				@Override
				public void onGenderAppealOk() {
					// Appeals toward the opposite gender: FEMALE gives MALE, while MALE or a null
					// gender gives FEMALE.
					AppealGenderActivity.startFrom(UserProfileActivity.this, gender == MobileGender.FEMALE ? GenderType.MALE : GenderType.FEMALE);
				}

				@Override
				public void onGenderAppealForbidden() {
					// Only hides the icon; the forbidding is made persistent in onActivityResult.
					genderView.hideIcon();
				}
			};
		}
		
		return appealLegalityCallback;
	}
	
	private void showGenderFragment(){
		
		// Reuse order: the field, then a fragment found by tag, then a new one, plain in
		// group-chat mode and ConfirmedGenderFragment otherwise.
		if(genderFragment == null){
			genderFragment = (UserProfileGenderSettedFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_GENDER);
			if(genderFragment == null){
				if(disappearDesc){
					genderFragment = new UserProfileGenderSettedFragment();
				}else{
					genderFragment = new ConfirmedGenderFragment();
				}
			}
		}
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
									.replace(R.id.container, genderFragment, FRAGMENT_TAG_GENDER);
		
		// In gender-only mode the fragment is the screen's base, so it is not put on the back
		// stack and back leaves the activity.
		if(!setGenderOnly){
			transaction.addToBackStack(null);
		}
		transaction.commit();
		
		currentFragment = genderFragment;
	}
	
	private void showDescFragment(){
		
		if(descFragment == null){
			descFragment = (UserProfileDescriptionFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DESC);
			if(descFragment == null){
				descFragment = new UserProfileDescriptionFragment();
			}
		}
		
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
									.replace(R.id.container, descFragment, FRAGMENT_TAG_DESC);
		// On the back stack, so back returns to the item list.
		transaction.addToBackStack(null).commit();
		
		currentFragment = descFragment;
	}
	
	public void setMainViewVisibility(boolean visible){
		// Guarded because mainView is only assigned in onCreate.
		if(mainView != null){
			mainView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Cancelled results are ignored for every request code.
		if(resultCode != RESULT_OK){
			return;
		}
		
		if(requestCode == 31){//选择组织
			
			MobileOrganization org = (MobileOrganization) data.getSerializableExtra("org");
			if(org != null){
				setOrgValue(org);
			}
			
			// In group-chat mode the returned organization is kept for the later save and Save may
			// become enabled.
			if(disappearDesc){
				pendingOrg = org;
				updateActionSave();
			}
			
		}else if(requestCode == Constants.RequestCode.RESELECT_ORG_ACTIVITY){//申诉组织
			MobileOrganization org = (MobileOrganization) data.getSerializableExtra("org");
			AppealOrganizationActivity.startFrom(this, org);
		}else if(requestCode == Constants.RequestCode.APPEAL_GENDER_ACTIVITY){//申诉性别
			// A completed gender appeal forbids further gender appeals, both now and on later
			// visits.
			prefHelper.savePrivate(true, "gender_appeal_forbidden");
			genderView.hideIcon();
		}
	}
	
	private void updateActionSave(){
		
		// Only ever enables Save; nothing here disables it again.
		if(orgView.isValueColored() && genderView.isValueColored()){
			setSaveActionEnable(true);
		}
	}

	@Override
	public void onGenderSelected(MobileGender gender) {
		// Group-chat mode only records the choice locally and returns to the list; the other modes
		// save the gender at once, with no organization or description.
		if(disappearDesc){
			
			setGenderValue(gender);
			updateActionSave();
			
			onBackPressed();
		}else{
			saveUserProfile(gender, null, null);
		}
	}
	
	public View.OnClickListener getGenderImageClickListener(){
		
		if(genderImageClickListener == null){
			genderImageClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkAppealLegality(AppealType.MODIFY_GENDER, getString(R.string.dialog_message_sex_setting_complain));
				}
			};
		}
		
		return genderImageClickListener;
	}
	
	public View.OnClickListener getOrgImageClickListener(){
		
		if(orgImageClickListener == null){
			orgImageClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					checkAppealLegality(AppealType.MODIFY_ORG, getString(R.string.dialog_message_org_setting_complain));
				}
			};
		}
		
		return orgImageClickListener;
	}
	
	public void saveUserProfile(MobileGender gender, MobileOrganization org, String desc){
		
		// Created once and reused; on success the views are refilled, RESULT_OK is set with the
		// launching intent, and back pops the fragment or closes the activity.
		if(setUserProfileTask == null){
			setUserProfileTask = new SetUserProfileTask(this){
				@Override
				protected void onDataReceived(JsonNode obj, JsonNode extras) throws Exception {
					super.onDataReceived(obj, extras);
					//通知profile已经改变
					setupViews();
					
					setResult(RESULT_OK, getIntent());
					
					onBackPressed();
				}
			};
		}
		
		setUserProfileTask.execute(gender, org, desc);
	}

	@Override
	public void onSaveItemSelected() {
		// With the description fragment shown, Save sends the description alone.
		if(currentFragment instanceof UserProfileDescriptionFragment){
			saveUserProfile(null, null, descFragment.getDescription());
		}else if(disappearDesc){
			
			MobclickAgent.onEvent(this, "join_group_chat", "点击个人信息页面[保存]按钮");
			
			// The dialog builder is reused, but its confirm listener is replaced on each Save.
			if(dialogBuilder == null){
				dialogBuilder = new AlertDialogBuilder(this, displayMetrics, eventManger);
				dialogBuilder.setNegativeButton(R.string.cancel, null);
			}
			
			dialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UserProfileManager.getInstance().getUserProfile(UserProfileActivity.this, new UserProfileManager.Callback() {
						
						@Override
						public void onProfileReceived(MobileUserProfile profile) {
							// Sends only the fields the stored profile lacks: a profile with a
							// gender but no organization gives (null, pendingOrg, null).
							saveUserProfile(profile.getGender() == null ? gender : null, profile.getOrganization() == null ? pendingOrg : null, null);
						}
					}, false);
				}
			});
			dialogBuilder.setMessage(R.string.user_profile_dialog_comfirm).show();
		}
	}

	/** A public static class, as the fragment manager requires of fragments it may recreate. */
	public static class ConfirmedGenderFragment extends UserProfileGenderSettedFragment {
		/**
		 * Returning null drops the parent's radio-group click handler; this subclass is used
		 * outside group-chat mode.
		 */
		@Override
		protected ExtentedRadioGroup.OnClickChangeListener getOnClickChangeListener() {
			return null;
		}
	}
}
