/*
 * Collects the user's gender and a description for the nearby feature and posts them to the
 * server. The Save action is enabled only when a gender button is chosen and the text is not
 * empty. The first Save shows a confirmation dialog, and later Saves post directly. On success the
 * returned nearby user is stored and the gender-set flag is raised. The user is then sent to knock
 * question setup if female, or to the nearby user list otherwise, and this screen finishes. Server
 * error code 1 is taken to mean the gender is already set: the flag is marked locally and the user
 * moves to the nearby list.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class NearbyInfoSettingActivity extends TrackedRoboActivity {
	@InjectView(R.id.edit_box) private EditText editBox;
	@InjectView(R.id.female) private Button femaleButton;
	@InjectView(R.id.male) private Button maleButton;
	@Inject private DisplayMetrics displayMetrics;
	/**
	 * False until the confirmation dialog has been shown once in this activity; after that, Save
	 * posts without asking.
	 */
	private boolean showTips;
	/**
	 * Null until onCreateOptionsMenu runs, which updateSaveMenuItem checks for.
	 */
	private MenuItem saveMenuItem;

	/**
	 * Colored Save titles, each built once on first use.
	 */
	private SpannableString saveEnabledText;
	private SpannableString saveDisabledText;

	public static void startFrom(Context context) {
		context.startActivity(new Intent(context, NearbyInfoSettingActivity.class));
	}

	/**
	 * UNKNOW means no gender is chosen yet, and Save stays disabled while it holds that value.
	 */
	private GenderType selectedGender;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_info_setting);

		selectedGender = GenderType.UNKNOW;

		// Text changes re-check Save only after a gender is picked; before that, Save is disabled
		// whatever the text.
		editBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if(selectedGender != GenderType.UNKNOW){
					updateSaveMenuItem();
				}
			}
		});

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.nearby_info_setting_actions, menu);

		saveMenuItem = menu.findItem(R.id.action_save);
		updateSaveMenuItem();

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onHomePressed() {
		onBackPressed();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean retValue = false;
		if (item.getItemId() == R.id.action_save) {
			if (showTips) {
				// The confirmation has already been shown once, so the data is posted straight
				// away.
				new SetNearbyInfoTask(this).execute();
			} else {
				AlertDialogBuilder alertDialogBuilder = new AlertDialogBuilder(this, displayMetrics, eventManager);
				alertDialogBuilder.setMessage(R.string.dialog_message_sex_setting_tips);
				// Confirming posts the data, while cancelling clears the gender choice, which
				// disables Save again.
				alertDialogBuilder.setPositiveButton(R.string.default_negative_button_text_only,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new SetNearbyInfoTask(NearbyInfoSettingActivity.this).execute();
							}
						}).setNegativeButton(R.string.dialog_sex_setting_tips_button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								resetViews();
							}
						});
				// Set before the dialog is shown, so the tip appears only once even if the user
				// cancels.
				showTips = true;
				alertDialogBuilder.show();
			}
			retValue = true;
		} else {
			retValue = super.onMenuItemSelected(featureId, item);
		}
		return retValue;
	}

	/**
	 * Each gender handler records the choice, swaps button backgrounds and text colors so only the
	 * chosen button is highlighted, and then re-checks Save.
	 */
	public void clickOnMale(View view) {
		selectedGender = GenderType.MALE;
		femaleButton.setBackgroundResource(R.drawable.nearby_setting_sex_button_unselected_bg);
		maleButton.setBackgroundResource(R.drawable.nearby_setting_sex_button_male_selected_bg);
		
		Resources resources = getResources();
		femaleButton.setTextColor(resources.getColor(R.color.nearby_info_setting_gray));
		maleButton.setTextColor(resources.getColor(android.R.color.white));
		
		updateSaveMenuItem();
	}

	public void clickOnFemale(View view) {
		selectedGender = GenderType.FEMALE;
		femaleButton.setBackgroundResource(R.drawable.nearby_setting_sex_button_female_selected_bg);
		maleButton.setBackgroundResource(R.drawable.nearby_setting_sex_button_unselected_bg);
		
		Resources resources = getResources();
		femaleButton.setTextColor(resources.getColor(android.R.color.white));
		maleButton.setTextColor(resources.getColor(R.color.nearby_info_setting_gray));
		
		updateSaveMenuItem();
	}

	/**
	 * Returns both buttons to the unselected look and the choice to UNKNOW.
	 */
	protected void resetViews() {
		selectedGender = GenderType.UNKNOW;
		
		femaleButton.setBackgroundResource(R.drawable.nearby_setting_sex_button_unselected_bg);
		maleButton.setBackgroundResource(R.drawable.nearby_setting_sex_button_unselected_bg);
		int color = getResources().getColor(R.color.nearby_info_setting_gray);
		femaleButton.setTextColor(color);
		maleButton.setTextColor(color);
		updateSaveMenuItem();
	}
	
	/**
	 * Returns the cached Save title in the enabled or disabled color, building it on first
	 * request.
	 */
	private SpannableString getSaveText(boolean enabled) {
		SpannableString spannableString = null;
		if(enabled){
			if (saveEnabledText == null) {
				String text = getString(R.string.action_save);
				int color = getResources().getColor(R.color.action_bar_action_enabled_text);
				saveEnabledText = Utils.getColorString(text, color);
			}
			spannableString = saveEnabledText;
		}
		else {
			if (saveDisabledText == null) {
				String text = getString(R.string.action_save);
				int color = getResources().getColor(R.color.action_bar_action_disabled_text);
				saveDisabledText = Utils.getColorString(text, color);
			}
			spannableString = saveDisabledText;
		}
		return spannableString;
	}

	/**
	 * With no menu yet, invalidation makes onCreateOptionsMenu run and call back here. Otherwise
	 * Save is enabled only with a chosen gender and at least one character of text; for example,
	 * MALE with empty text gives disabled, and MALE with "hi" gives enabled.
	 */
	private void updateSaveMenuItem() {
		if (saveMenuItem == null) {
			invalidateOptionsMenu();
		}
		else{
			boolean enabled = selectedGender != GenderType.UNKNOW && editBox.getEditableText().length() > 0 ? true : false;
			saveMenuItem.setTitle(getSaveText(enabled));
			saveMenuItem.setEnabled(enabled);
		}
	}
	
	/**
	 * Posts the chosen gender value and the description text to nearby/user, reading both fields
	 * when call runs.
	 */
	private class SetNearbyInfoTask extends ProgressAsyncTask {

		public SetNearbyInfoTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("gender", selectedGender.gender());
			httpParams.put("description", editBox.getEditableText().toString());
			return httpHelper.post("nearby/user", httpParams);
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			// The nearby user is parsed from the loginUser field of the response and saved under a
			// private preference key.
			final MobileNearbyUser user = httpHelper.parse(data, MobileNearbyUser.class, "loginUser");
			prefHelper.savePrivate(user, "nearby_login_user");
			
			userService.getUserSettings().setGenderSetted(true);
			UserProfileManager.getInstance().updateUserProfile(NearbyInfoSettingActivity.this);
			// Female users go on to set a knock question, and everyone else goes straight to the
			// nearby list.
			if(selectedGender == GenderType.FEMALE){
				SetKnockQuestionActivity.startFrom(context);
			}
			else {
				NearbyUserListActivity.startFrom(NearbyInfoSettingActivity.this);
			}
			NearbyInfoSettingActivity.this.finish();
		}

		@Override
		protected void onClientError(int statusCode, int eCode, String errorMessage) {
			// error code 1: gender has already been set on the server
			if(eCode == 1){
				// The flag is persisted here; an IOException while writing is swallowed and
				// navigation still goes on.
				UserService.UserSettings settings = userService.getUserSettings();
				settings.setGenderSetted(true);
				try {
					userService.persistentUserSettings();
				} catch (IOException e) {
				}
				NearbyUserListActivity.startFrom(NearbyInfoSettingActivity.this);
				NearbyInfoSettingActivity.this.finish();
			}
			
			// A non-blank server message is shown for error code 1 as well as for any other client
			// error.
			if(StringUtils.isNotBlank(errorMessage))
				contextToast.show(errorMessage, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			// Any other exception in the task shows a generic failure toast.
			contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
		}
	}
}
