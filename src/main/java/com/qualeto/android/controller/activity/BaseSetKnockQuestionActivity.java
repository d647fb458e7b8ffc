package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.UserProfileManager;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;

/**
 * Edits the nearby profile with its knock question: subclasses bind the views in initViews and
 * give the params that Save posts to "nearby/user". Save stays disabled while the edit that must
 * not be empty is empty.
 */
public abstract class BaseSetKnockQuestionActivity extends TrackedRoboActivity {
	@Inject
	private InputMethodManager inputMethodManager;

	protected EditText editQuestion;
	protected TextView changeQuestion;
	protected List<String> knockQuestions;
	private MenuItem saveMenuItem;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initViews();
		getEmptyForbiddenEditText().addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				updateSaveMenuItem();
			}
		});
	}

	protected abstract void initViews();

	protected abstract EditText getEmptyForbiddenEditText();

	protected abstract Map<String, Object> getNearbyInfoParams();

	protected void onSaveSuccess() {
	}

	/**
	 * Leaving without saving: hides the keyboard and closes the screen.
	 */
	protected void onBack() {
		Utils.hideSoftKeyboard(inputMethodManager, getEmptyForbiddenEditText().getWindowToken());
		finish();
	}

	@Override
	protected void onHomePressed() {
		onBack();
	}

	@Override
	public void onBackPressed() {
		onBack();
	}

	/**
	 * Loads the knock questions of the app config; with setToEdit a random one is put in the edit
	 * and its index kept as changeQuestion's tag.
	 */
	protected void initKnockQuestions(final boolean setToEdit) {
		AppConfigManager.getInstance(this).asyncGetConfigModule(new AppConfigManager.ConfigCallback() {
			@Override
			public void onFinish(AppConfigModule configModule) {
				knockQuestions = configModule.getKnockQuestions();
				if (!Utils.isEmpty(knockQuestions) && setToEdit) {
					int i = RandomUtils.nextInt(knockQuestions.size());
					changeQuestion.setTag(i);
					editQuestion.setText(knockQuestions.get(i));
				}
			}
		});
	}

	/**
	 * Steps to the next question, wrapping at the end; before any are loaded it loads them.
	 */
	public void onClickChangeQuestion(View v) {
		if (Utils.isEmpty(knockQuestions)) {
			initKnockQuestions(true);
			return;
		}
		int i;
		Object tag = v.getTag();
		if (tag == null) {
			i = RandomUtils.nextInt(knockQuestions.size());
		} else {
			i = ((Integer) tag) + 1;
			if (i >= knockQuestions.size()) {
				i = 0;
			}
		}
		editQuestion.setText(knockQuestions.get(i));
		v.setTag(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_actions, menu);
		saveMenuItem = menu.findItem(R.id.action_save);
		updateSaveMenuItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			new SaveNearbyInfoTask(this).execute();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private void updateSaveMenuItem() {
		if (saveMenuItem == null) {
			invalidateOptionsMenu();
		} else {
			boolean enabled = getEmptyForbiddenEditText().getEditableText().length() > 0;
			int color = getResources().getColor(enabled ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text);
			saveMenuItem.setTitle(Utils.getColorString(getString(R.string.action_save), color));
			saveMenuItem.setEnabled(enabled);
		}
	}

	/**
	 * On success the returned nearby profile is stored as "nearby_login_user" and the screen
	 * returns RESULT_OK.
	 */
	private class SaveNearbyInfoTask extends ProgressAsyncTask {

		public SaveNearbyInfoTask(Activity activity) {
			super(activity);
		}

		@Override
		public JsonNode call() throws Exception {
			return httpHelper.post("nearby/user", getNearbyInfoParams());
		}

		@Override
		protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
			MobileNearbyUser user = httpHelper.parse(data, MobileNearbyUser.class, "loginUser");
			prefHelper.savePrivate(user, "nearby_login_user");
			UserProfileManager.getInstance().updateUserProfile(BaseSetKnockQuestionActivity.this);
			onSaveSuccess();
			setResult(RESULT_OK);
			finish();
		}

		@Override
		protected void onClientError(int statusCode, int eCode, String errorMessage) {
			if (StringUtils.isNotBlank(errorMessage)) {
				contextToast.show(errorMessage, Toast.LENGTH_SHORT);
			} else {
				super.onClientError(statusCode, eCode, errorMessage);
			}
		}

		@Override
		protected void onOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
		}
	}
}
