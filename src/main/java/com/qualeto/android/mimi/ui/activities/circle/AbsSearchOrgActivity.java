/*
 * Hosts a search-then-add flow for an organization in one container: the search fragment is shown
 * first, and a call to addOrg swaps in an add fragment built from the keyword. Hosted fragments
 * drive the action bar through showTitle and showNextStep. The stored next-step title and flag are
 * read back each time the options menu is rebuilt, and tapping that item calls submit on the
 * current fragment. currentFragment is the shared state: showFragment sets it and onBackPressed
 * resets it after a pop. Backing out of the first screen goes through leaveSearch, which
 * subclasses may override.
 */
package com.qualeto.android.mimi.ui.activities.circle;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.ChatStateListener;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.group.AddOrgFragment;
import com.qualeto.android.mimi.ui.group.BaseLoadingFragment;
import com.qualeto.android.mimi.ui.group.SearchOrgFragment;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.AppUtils;

public abstract class AbsSearchOrgActivity extends BaseMimiActivity implements SearchOrgFragment.SetOrgCallback, ChatStateListener {

    /**
     * The fragment that the next-step item submits; it is null until onCreate shows the first
     * fragment.
     */
    private BaseLoadingFragment currentFragment;
    protected FragmentManager fragmentManager;
    /**
     * Read once from the launching intent's aboutGuide extra, false if absent, and passed to each
     * fragment this activity creates.
     */
    private boolean aboutGuide;

    /**
     * Set only by showNextStep and read back in onCreateOptionsMenu each time the menu is rebuilt.
     */
    private String title;
    private boolean titleEnabled;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_NOTHING keeps the window from resizing or panning when the soft keyboard opens
        // over the fragments.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_abs_search_org);
        fragmentManager = getSupportFragmentManager();
        aboutGuide = getIntent().getBooleanExtra("aboutGuide", false);
        // The search fragment also goes onto the back stack, so the stack holds one entry from the
        // start, which onBackPressed counts on.
        showFragment(SearchOrgFragment.newInstance(aboutGuide), false);
        // A user who has not finished the user guide is logged under the onboarding event;
        // everyone else is logged under the plain lookup event.
        if (!appContainer.getUserSettingsCache().isCompleteUserGuide()) {
            EventReporter.onEvent(EventReporter.TrackEvent.ONBOARDING_ORG_SHOW);
        } else {
            EventReporter.onEvent(EventReporter.TrackEvent.ORG_LOOKUP_SHOW);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_group_chat_actions, menu);
        MenuItem item = menu.findItem(R.id.next_step);
        // Until a fragment reports a title through showNextStep, the next-step item stays blank and
        // disabled.
        if (title != null) {
            // Both the text color and the enabled state follow titleEnabled, so a disabled item
            // also looks greyed out.
            int color = getResources().getColor(titleEnabled ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text);
            item.setTitle(AppUtils.highlightText(title, color));
            item.setEnabled(titleEnabled);
        } else {
            item.setTitle(null);
            item.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.next_step) {
            // Hands the action to whichever fragment showFragment or onBackPressed last recorded.
            currentFragment.submit();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void showTitle(String title) {
        setTitle(title);
    }

    @Override
    public void showNextStep(String title, boolean isEnabled) {
        this.title = title;
        this.titleEnabled = isEnabled;
        // Makes onCreateOptionsMenu run again so the new title and flag take effect.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // With one entry or none on the back stack, leaving goes through leaveSearch, so the
        // first fragment is never popped on its own.
        if (fragmentManager.getBackStackEntryCount() <= 1) {
            leaveSearch();
        } else {
            // Example: after addOrg the stack holds 2 entries; back pops it to 1, and index 0 of
            // the manager's fragment list becomes current again.
            super.onBackPressed();
            currentFragment = (BaseLoadingFragment) fragmentManager.getFragments().get(fragmentManager.getBackStackEntryCount() - 1);
        }
    }

    @Override
    public void addOrg(String keyword) {
        // Replaces the search fragment in the container; the search fragment stays reachable
        // through the back stack.
        showFragment(AddOrgFragment.newInstance(keyword, aboutGuide), false);
    }

    /**
     * By default the activity simply closes; subclasses can override this to change what happens
     * when the user backs out of the first screen.
     */
    protected void leaveSearch() {
        finish();
    }

    private void showFragment(BaseLoadingFragment fragment, boolean isAddToBackStack) {
        // Recorded before the commit so the next-step item targets the new fragment right away.
        currentFragment = fragment;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, fragment);
        if (isAddToBackStack) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }
}
