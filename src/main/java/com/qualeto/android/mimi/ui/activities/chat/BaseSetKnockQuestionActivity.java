/*
 * Base screen for writing or picking a "knock" question and saving it to the server. Overriding
 * setContentView runs the subclass's initViews and attaches a watcher, so the save action is
 * enabled only while the edit box has text. Sample questions come from the app config
 * asynchronously. The change-question button steps through them, keeping its position in a view
 * tag. Saving posts the subclass's params to "nearby/user" and stores the returned login user in
 * settings. It then refreshes the profile, calls the onSaved hook and finishes with RESULT_OK.
 */
package com.qualeto.android.mimi.ui.activities.chat;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.NearbyUser;
import com.qualeto.android.mimi.network.domain.NearbyUserResp;
import com.qualeto.android.mimi.task.ActivityTask;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.math.RandomUtils;

/**
 * 自定义问题
 */
public abstract class BaseSetKnockQuestionActivity extends BaseMimiActivity {
	
	private SpannableString saveTitleEnabled;
	private SpannableString saveTitleDisabled;
	
	protected EditText questionEdit;
	private MenuItem saveItem;
	protected TextView questionView;
	
	protected List<String> knockQuestions;
	
	

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// initViews must run before getQuestionEdit is called on the next line, so subclasses
		// assign their view fields inside initViews.
		initViews();
		getQuestionEdit().addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSaveItem();
			}
		});
	}

	protected abstract void initViews();
	
	protected abstract EditText getQuestionEdit();

	/**
	 * With setToEdit true, a random question is put into the edit box once the config arrives. Its
	 * index is stored on questionView's tag so later change clicks can continue from it.
	 */
	protected final void loadQuestions(final boolean setToEdit) {
		AppConfigProvider.getInstance(this).getConfigAsync(new AppConfigProvider.ConfigCallback() {
			
			@Override
			public void onConfigLoaded(AppConfigModule config) {
				knockQuestions = config.getKnockQuestions();
				if(!AppUtils.isCollectionEmpty(knockQuestions) && setToEdit) {
					// nextInt(n) returns 0 to n-1. For example, 5 questions give an index from 0
					// to 4.
					int i =  RandomUtils.nextInt(knockQuestions.size());
					questionView.setTag(i);
					questionEdit.setText(knockQuestions.get(i));
				}
			}
		});
	}
	
	public void onClickChangeQuestion(View v) {
		// With no questions yet, loading is retried with setToEdit true and the click ends. The
		// question only appears once the config callback runs.
		if(AppUtils.isCollectionEmpty(knockQuestions)) {
			loadQuestions(true);
			return;
		}
		int i;
		Object tag = v.getTag();
		if(tag == null) {
			i =  RandomUtils.nextInt(knockQuestions.size());
		}else {
			// Steps to the next question and wraps around. With 3 questions, a tag of 2 gives 3,
			// which becomes 0.
			i = ((Integer) tag) + 1;
			if(i >= knockQuestions.size()) {
				i = 0;
			}
		}
		questionEdit.setText(knockQuestions.get(i));
		// The clicked view keeps the shown index, so the next click advances from it.
		v.setTag(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_actions, menu);
		saveItem = menu.findItem(R.id.action_save);
		// saveItem must be assigned before this call, or updateSaveItem would only invalidate the
		// menu again.
		updateSaveItem();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void exitActivity() {
		hideKeyboardAndFinish();
	}

	protected void hideKeyboardAndFinish() {
		AppUtils.hideSoftInput(
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE),
				getQuestionEdit().getWindowToken());
		finish();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			new SaveKnockQuestionTask(this).execute();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	/**
	 * Each coloured title is built once and then reused, so typing does not rebuild spans on every
	 * keystroke.
	 */
	private SpannableString getSaveTitle(boolean enabled) {
		SpannableString st;
		if (enabled) {
			if (saveTitleEnabled == null) {
				saveTitleEnabled = (SpannableString) AppUtils.highlightText(
						getString(R.string.action_save), getResources()
						.getColor(R.color.action_bar_action_enabled_text));
			}
			st = saveTitleEnabled;
		} else {
			if (saveTitleDisabled == null) {
				saveTitleDisabled = (SpannableString) AppUtils.highlightText(
						getString(R.string.action_save), getResources()
						.getColor(R.color.action_bar_action_disabled_text));
			}
			st = saveTitleDisabled;
		}
		return st;
	}

	private void updateSaveItem() {
		if (saveItem == null) {
			// If text changes before the menu exists, the menu is rebuilt, and onCreateOptionsMenu
			// then applies the state.
			invalidateOptionsMenu();
		} else {
			// Any character counts, whitespace included. A single space therefore enables saving.
			final boolean enabled = getQuestionEdit().getEditableText().length() > 0;
			saveItem.setTitle(getSaveTitle(enabled));
			saveItem.setEnabled(enabled);
		}
	}
	
	protected abstract Map<String, Object> buildParams();
	
	/**
	 * Hook run after a successful save, just before the screen finishes. By default it does
	 * nothing.
	 */
	protected void onSaved() {
		
	}
	
	public class SaveKnockQuestionTask extends ActivityTask {
		
		@Override
		public Object call() {
			return buildRequest();
		}
		
		public SaveKnockQuestionTask(Activity context) {
			super(context);
		}

		public JsonNode buildRequest() {
			// The request body is whatever the subclass builds, posted as a form to "nearby/user".
			return httpHelper.postForm(
					"nearby/user",
					buildParams());
		}
		
		@Override
		protected void onPayload(JsonNode payloadNode, JsonNode extrasNode) {
			// The payload is mapped to NearbyUserResp through the app-wide JSON mapper.
			NearbyUserResp r = AppModels.getInstance().getJsonMapper().fromJson(payloadNode.toString(), NearbyUserResp.class);
			// The returned login user is kept under the "nearby_login_user" key for later reads.
			settings.saveUserValue(NearbyUser.parseNearbyUser(r.getLoginUser()), "nearby_login_user");
			UserProfileLoader.getInstance().requireProfileAndPrivilege(BaseSetKnockQuestionActivity.this, null, true);
			onSaved();
			Intent data = new Intent();
			setResult(RESULT_OK, data);
			finish();
		}

		@Override
		protected void onFailure(Exception e) {
			// A failure only shows a toast, so the screen stays open with the text intact for
			// another try.
			toast.showResText(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
		}

	}

}
