/*
 * Edits the signed-in user's nearby profile, read from the "nearby_login_user" private preference.
 * The screen closes if no profile is cached. It shows the gender with an optional appeal notice
 * and the intro text. For female users it also inflates a section where a "knock" question can be
 * turned on and typed. Tapping the notice runs AppealLegalityTask. Its callback either opens the
 * gender appeal screen for the opposite gender or hides the notice. getNearbyInfoParams turns the
 * current inputs into request parameters for the base class.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.AppealLegalityTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppealType;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TitleItemView;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class NearbyUserIntroEditActivity extends BaseSetKnockQuestionActivity {
	@InjectView(R.id.gender)
	private TitleItemView genderView;
	@InjectView(R.id.edit_box)
	private EditText editInfo;
	@Inject
	private DisplayMetrics displayMetrics;

	/**
	 * Set in initViews from the cached profile; the appeal callback reads it later to choose the
	 * opposite gender.
	 */
	private GenderType gender;
	/**
	 * Changed only by the female checkbox listener, so for non-female users it stays false and no
	 * knock question is sent.
	 */
	private boolean knockQuestionEnabled;

	private AppealLegalityTask appealLegalityTask;

	private View.OnClickListener genderImageClickListener;

	private AppealLegalityTask.AppealLegalityCallback appealLegalityCallback;

	private View setKnockQuestionLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_user_intro_edit);
	}

	@Override
	protected void initViews() {
		MobileNearbyUser nearbyLoginUser = prefHelper.getPrivate(MobileNearbyUser.class,
				"nearby_login_user", null);
		// The profile is cached by NearbyUserListActivity after a successful load; without it
		// there is nothing to edit.
		if (nearbyLoginUser == null) {
			finish();
		} else {
			// Enum valueOf needs the exact constant name and throws IllegalArgumentException for
			// any other string, or NullPointerException for null.
			gender = GenderType.valueOf(nearbyLoginUser.getGender());
			showGenderName();
			if (gender == GenderType.FEMALE) {
				// The stub is inflated only for female users, so editQuestion and changeQuestion
				// are assigned only on this path.
				ViewStub viewStub = (ViewStub) findViewById(R.id.female_right_view_stub);
				View view = viewStub.inflate();
				CheckBox femaleRight = (CheckBox) view.findViewById(R.id.female_right_check_box);
				setKnockQuestionLayout = view.findViewById(R.id.set_knock_question_layout);
				editQuestion = (EditText) findViewById(R.id.edit_question);
				changeQuestion = (TextView) findViewById(R.id.change_question);
				// The listener is registered before setChecked so a change to checked also sets
				// knockQuestionEnabled; the explicit visibility calls below cover the case where
				// setChecked(false) does not fire it.
				femaleRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						knockQuestionEnabled = isChecked;
						Utils.setVisibility(setKnockQuestionLayout, isChecked ? View.VISIBLE : View.GONE);
					}
				});
				// BooleanUtils.isTrue treats a null knockNeeded as false.
				if (BooleanUtils.isTrue(nearbyLoginUser.getKnockNeeded())) {
					femaleRight.setChecked(true);
					Utils.setVisibility(setKnockQuestionLayout, View.VISIBLE);
				} else {
					femaleRight.setChecked(false);
					Utils.setVisibility(setKnockQuestionLayout, View.GONE);
				}
				// A null or empty saved question takes the first branch; otherwise the saved text
				// is put back into the question box.
				if (StringUtils.isEmpty(nearbyLoginUser.getKnockQuestion())) {
					initKnockQuestions(true);
				} else {
					initKnockQuestions(false);
					editQuestion.setText(nearbyLoginUser.getKnockQuestion());

				}
			}
			String intro = nearbyLoginUser.getDescription();
			editInfo.setText(intro);
			// Places the cursor after the loaded intro; a null or empty intro gives position 0.
			editInfo.setSelection(StringUtils.isEmpty(intro) ? 0 : intro.length());
		}
	}

	private void showGenderName() {
		genderView.setValue(gender.getGenderName(), false, false);
		// Reads a cached flag that defaults to false, so the appeal notice shows unless the flag
		// was stored as true.
		boolean genderAppealForbidden = prefHelper.getPrivate(Boolean.class, "gender_appeal_forbidden", false);
		if (genderAppealForbidden) {
			genderView.hideNoticeImage();
		} else {
			genderView.showNoticeImage(getGenderImageClickListener());
		}
	}

	/**
	 * The listener is built once and cached, so later calls return the same instance.
	 */
	public View.OnClickListener getGenderImageClickListener() {
		if (genderImageClickListener == null) {
			genderImageClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getAppealLegalityTask().execute(NearbyUserIntroEditActivity.this.getString(R.string.dialog_message_sex_setting_complain),
							AppealType.MODIFY_GENDER);
				}
			};
		}
		return genderImageClickListener;
	}

	public AppealLegalityTask getAppealLegalityTask() {
		if (appealLegalityTask == null) {
			// Built lazily and reused; it reports back through the single cached gender callback.
			appealLegalityTask = new AppealLegalityTask(this, displayMetrics, eventManager, genderCallback());
		}
		return appealLegalityTask;
	}

	private AppealLegalityTask.AppealLegalityCallback genderCallback() {
		if (appealLegalityCallback == null) {
			appealLegalityCallback = new AppealLegalityTask.AppealLegalityCallback() {
				@Override
				public void onGenderAppealOk() {
					// The appeal asks for the opposite gender: FEMALE gives MALE, and every other
					// value, MALE or UNKNOW, gives FEMALE.
					AppealGenderActivity.startFrom(NearbyUserIntroEditActivity.this, gender == GenderType.FEMALE ? GenderType.MALE : GenderType.FEMALE);
				}

				@Override
				public void onGenderAppealForbidden() {
					genderView.hideNoticeImage();
				}

				@Override
				public void onOrgAppealOk() {

				}
			};
		}
		return appealLegalityCallback;
	}

	@Override
	protected EditText getEmptyForbiddenEditText() {
		return editInfo;
	}

	@Override
	protected Map<String, Object> getNearbyInfoParams() {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("description", editInfo.getEditableText().toString());
		// When the knock question is off the value is null, which HashMap accepts; editQuestion is
		// read only when enabled, which happens only on the female path where it is assigned.
		httpParams.put("knockQuestion", knockQuestionEnabled ? editQuestion.getEditableText().toString() : null);
		return httpParams;
	}

	public static void startFrom(Activity preActivity) {
		Intent intent = new Intent(preActivity, NearbyUserIntroEditActivity.class);
		// Started for a result so that NearbyUserListActivity can reload the intro header when
		// this screen returns RESULT_OK.
		preActivity.startActivityForResult(intent, Constants.RequestCode.NEARBY_USER_INTRO_EDIT_ACTIVITY);
	}
}
