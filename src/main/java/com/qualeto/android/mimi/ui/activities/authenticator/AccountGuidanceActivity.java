/*
 * Shows a set of guidance pages the user swipes through, with an icon indicator and two entry
 * points: login and register. Each entry point logs a tracking event and then opens the
 * authenticator screen in the matching mode. When this screen receives a new intent with
 * authenticateSuccess set to true, it passes the two guide flags on to the navigation screen and
 * closes itself.
 */
package com.qualeto.android.mimi.ui.activities.authenticator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.viewpagerindicator.IconPageIndicator;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.service.ActivityStack;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.apdaters.onboarding.GuidancePagerAdapter;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;

public class AccountGuidanceActivity extends BaseMimiActivity {

    private ViewPager viewPager;
    private IconPageIndicator pageIndicator;
    private ActivityStack activityStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_guidance);
        activityStack = AppModels.getInstance().getActivityStack();
        initViews();
        AppUtils.disableOverScroll(viewPager);
        GuidancePagerAdapter adapter = new GuidancePagerAdapter(this);
        // The off-screen limit equals the page count, so every guidance page stays created while
        // swiping instead of being rebuilt.
        viewPager.setOffscreenPageLimit(adapter.getCount());
        viewPager.setAdapter(adapter);
        // The indicator is attached only after the adapter is set, because it takes its icons from
        // the pager's adapter.
        pageIndicator.setViewPager(viewPager);
    }

    private void initViews() {
        viewPager = ((ViewPager) findViewById(R.id.view_pager));
        pageIndicator = ((IconPageIndicator) findViewById(R.id.indicator));
    }

    public void clickOnLogin(View view) {
        EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_LOGIN);
        AuthenticatorActivity.start(this, AuthenticatorActivity.MODE_LOGIN);
    }

    public void clickOnRegister(View view) {
        EventReporter.onEvent(EventReporter.TrackEvent.REGISTER_CLICK_ON_JOIN);
        AuthenticatorActivity.start(this, AuthenticatorActivity.MODE_REGISTER);
    }

    /**
     * Overrides the base hook with no action, so a call to it does nothing on this screen.
     */
    @Override
    protected void navigateToFeed() {

    }

    @Override
    public void onBackPressed() {
        // Back does not call super; it calls finishAll on activityStack instead of closing only this
        // screen.
        activityStack.finishAll();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Both flags default to false when absent, so an intent without authenticateSuccess only
        // reaches super and leaves this screen open.
        if (intent.getBooleanExtra("authenticateSuccess", false)) {
            NavigationActivity.startWithGuide(this, intent.getBooleanExtra("guide_setting_organization",false),intent.getBooleanExtra("is_new_user", false));
            finish();
        }
    }

    public static Intent createIntent(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this screen
        // in the task when it is started again.
        return new Intent(context, AccountGuidanceActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    public static void start(Context context) {
        context.startActivity(createIntent(context));
    }
}
