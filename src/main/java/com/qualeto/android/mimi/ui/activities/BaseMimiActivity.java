package com.qualeto.android.mimi.ui.activities;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.models.support.HttpHelper;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.ActivityResult;
import com.qualeto.android.mimi.ui.DestroyEvent;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.PauseEvent;
import com.qualeto.android.mimi.ui.ResumeEvent;
import com.qualeto.android.mimi.ui.activities.setting.PasswordLockActivity;
import com.qualeto.android.mimi.ui.widgets.ActionBarMenu;
import com.qualeto.android.mimi.ui.widgets.MimiSearchView;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.util.ToastHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Base of the newer screens: holds the shared models and helpers, the custom action bar with its
 * menu items, and posts the lifecycle events on its EventBus.
 */
public class BaseMimiActivity extends FragmentActivity implements ActionBarMenu.MenuItemListener {

	private static int startedCount;

	public AppModels appContainer;
	protected PreferenceStore settingsStore;
	protected UserService userService;
	protected HttpHelper httpHelper;
	protected ToastHelper toastHelper;
	protected DisplayMetrics displayMetrics;
	protected InputMethodManager inputMethodManager;
	protected EventBus eventBus = new EventBus();

	private ActionBarMenu actionBarMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContainer = AppModels.getInstance();
		settingsStore = appContainer.getPreferenceStore();
		userService = appContainer.getUserService();
		httpHelper = appContainer.getHttpHelper();
		toastHelper = new ToastHelper(this);
		displayMetrics = getResources().getDisplayMetrics();
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		appContainer.getActivityStack().push(this);
	}

	/**
	 * The action bar is set up after the content, so a screen may still request window features
	 * (e.g. no title) before it sets its content view.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		initActionBar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initActionBar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initActionBar();
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBarMenu != null || actionBar == null) {
			return;
		}
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_view);
		actionBarMenu = new ActionBarMenu(actionBar.getCustomView(), this, inputMethodManager);
		actionBarMenu.setItemListener(this);
		actionBarMenu.setTitle(getTitle() == null ? null : getTitle().toString());
		setupBackNavigation();
	}

	/**
	 * The home button exits the screen; screens without a way back override this with an empty body.
	 */
	protected void setupBackNavigation() {
		if (actionBarMenu != null) {
			actionBarMenu.setNavIcon(new ActionBarMenu.MenuCallback() {
				@Override
				public void perform() {
					exitActivity();
				}
			});
		}
	}

	protected void exitActivity() {
		finish();
	}

	/**
	 * Called when the last open screen finishes, so leaving it lands on the main screen.
	 */
	protected void navigateToFeed() {
		NavigationActivity.startWithLoadType(this, 1);
	}

	@Override
	public void finish() {
		if (appContainer != null && appContainer.getActivityStack().hasSingleActivity()) {
			navigateToFeed();
		}
		super.finish();
	}

	public EventBus getEventBus() {
		return eventBus;
	}

	public ActionBarMenu getActionBarHelper() {
		return actionBarMenu;
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (actionBarMenu != null) {
			actionBarMenu.setTitle(title == null ? null : title.toString());
		}
	}

	public void setSubtitle(String subtitle) {
		if (actionBarMenu != null) {
			actionBarMenu.setSubtitle(subtitle);
		}
	}

	protected void addActionItem(ActionMenuItem item) {
		if (actionBarMenu != null) {
			actionBarMenu.addItem(item);
		}
	}

	protected void addActionIcon(String key, int iconResId, int titleResId) {
		addActionItem(new ActionMenuItem(key, iconResId, getString(titleResId)));
	}

	protected void setActionTitle(String key, int iconResId, CharSequence title) {
		addActionItem(new ActionMenuItem(key, iconResId, title));
	}

	protected void setSearchAction(String hint, MimiSearchView.SearchListener searchListener) {
		if (actionBarMenu != null) {
			actionBarMenu.setupSearch(hint, searchListener);
		}
	}

	@Override
	public void onItemSelected(ActionMenuItem item) {
	}

	/**
	 * Items added before this runs (screens add theirs, then call super) are drawn in the action
	 * bar; invalidateOptionsMenu clears them so they are added again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (actionBarMenu != null) {
			actionBarMenu.renderItems();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void invalidateOptionsMenu() {
		if (actionBarMenu != null) {
			actionBarMenu.clearItems();
		}
		super.invalidateOptionsMenu();
	}

	@Override
	protected void onStart() {
		super.onStart();
		startedCount++;
	}

	/**
	 * Coming back from the background with a lock password set asks for it first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!MainApplication.isInForeground()) {
			boolean timeout = MainApplication.isBackgroundTimeout();
			MainApplication.setInForeground(true);
			if (timeout && userService.isLoggedIn()
					&& StringUtils.isNotBlank(settingsStore.getDeviceValue(String.class, "lock_password", null))) {
				PasswordLockActivity.start(this, PasswordLockActivity.PasswordLockMode.VALID);
			}
		}
		eventBus.post(new ResumeEvent());
	}

	@Override
	protected void onPause() {
		super.onPause();
		eventBus.post(new PauseEvent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		startedCount--;
		if (startedCount <= 0) {
			MainApplication.setInForeground(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		eventBus.post(new ActivityResult(requestCode, resultCode, data));
	}

	@Override
	protected void onDestroy() {
		eventBus.post(new DestroyEvent());
		appContainer.getActivityStack().remove(this);
		super.onDestroy();
	}
}
