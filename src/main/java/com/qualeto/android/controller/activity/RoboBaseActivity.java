/*
 * A base activity that tracks whether the app is in the foreground and wires up a custom title
 * bar. When a screen stops and the app is no longer in the foreground, the shared active flag is
 * cleared. The next resume sets the flag again and, for an authenticated user with the password
 * lock due and a non-blank stored lock password, opens the password lock screen to validate. Each
 * setContentView overload looks up the home, title and subtitle views again and wires the home
 * view to onHomePressed.
 */
package com.qualeto.android.controller.activity;

import android.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Utils;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

import roboguice.activity.RoboActivity;

public class RoboBaseActivity extends RoboActivity {
    @Inject
    private PreferencesHelper prefHelper;
    @Inject
    private UserService userService;
    /**
     * The default home action closes the screen; subclasses override it to add steps before
     * calling super.
     */
    protected void onHomePressed(){
        finish();
    }

	private ImageView homeView;
	private TextView titleView;
	private TextView subTitleView;

	@Override
	@Deprecated
	public ActionBar getActionBar() {
		return super.getActionBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The flag is checked after super.onStop, so moving between this app's own screens keeps
		// it set and only leaving the app clears it.
		if (!Utils.isAppOnForeground(this))
			MainApplication.setActive(false);
	}

	@Override
	protected void onResume() {
		// The flag is set before the checks, so the lock check runs only on the first resume after
		// returning to the foreground, even when the user is not authenticated or has no lock
		// password.
		if (!MainApplication.isActive()) {
			MainApplication.setActive(true);
			boolean isAuthenticated = userService.checkAuthentication(false);
			if (isAuthenticated && MainApplication.shouldShowPasswordLock()) {
				if (StringUtils.isNotBlank(prefHelper.getPublic(String.class, "lock_password", null))) {
					PasswordLockActivity.startFrom(this,
							PasswordLockActivity.PasswordOperationType.VALID);
				}
				
			}
		}
		super.onResume();
	}

	@Override
	public void setContentView(int layoutResID) {
		// The title views are looked up again after every content change, because a new layout
		// replaces the views held before.
		super.setContentView(layoutResID);
		initTitleView();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		initTitleView();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		initTitleView();
	}

	protected void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		getActionBar().setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	protected void setTitle(String title) {
		getTitleView().setText(title);
	}
	
	protected void setSubTitle(int titleResId) {
		setSubTitle(getString(titleResId));
	}

	/**
	 * A null or blank subtitle hides the subtitle view, and any other text shows it.
	 */
	protected void setSubTitle(String title) {
		getSubTitleView().setText(title);
		Utils.setVisibility(getSubTitleView(), StringUtils.isBlank(title)?View.GONE:View.VISIBLE);
	}

	@Override
	public void setTitle(int titleResId) {
		this.setTitle(getString(titleResId));
	}

	/**
	 * These lazy getters call initTitleView themselves when no setContentView call has filled the
	 * fields yet.
	 */
	protected ImageView getHomeView() {
		if (homeView == null)
			initTitleView();
		return homeView;
	}

	protected TextView getTitleView() {
		if (titleView == null)
			initTitleView();
		return titleView;
	}

	protected TextView getSubTitleView() {
		if (subTitleView == null)
			initTitleView();
		return subTitleView;
	}

	/**
	 * Utils.initTitleView reports the three views through the listener, which stores them and
	 * makes a home tap call onHomePressed so that subclass overrides take effect.
	 */
	private void initTitleView() {
		Utils.initTitleView(RoboBaseActivity.this,
				new Utils.OnInitTitleViewListener() {
					@Override
					public void onInitTitleView(ImageView homeView,
							TextView titleView, TextView subTitleView) {
						RoboBaseActivity.this.homeView = homeView;
						RoboBaseActivity.this.titleView = titleView;
						RoboBaseActivity.this.subTitleView = subTitleView;

						homeView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								onHomePressed();
							}
						});
					}
				});
	}

}
