/*
 * Hosts a chain of organization-info fragments in one container, starting with the
 * organization-type chooser and SCHOOL as the default type. Each step is swapped in through
 * setFragment and becomes curFragment. That fragment supplies the title and the "next" menu item's
 * text and enabled state, and it handles taps on that item. Back presses pop the fragment back
 * stack and finish the activity when one or fewer entries remain. selectedOrgAfterSubmit ends the
 * flow with RESULT_OK and the starting intent.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.qualeto.android.controller.fragment.ChooseOrgTypeFragment;
import com.qualeto.android.controller.fragment.OrgInfoBaseFragment;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

import java.util.List;

public class OrgInfoActivity extends TrackedRoboFragmentActivity {
    public static final int START_NORMAL = 0;
    public static final int START_BY_CARD = 1;
    public static final int START_BY_USER_SETTING = 2;
    public static final int START_BY_CREATE_GROUP_CHAT = 3;

    /**
     * Public intent extra key for an organization.
     */
    public static final String EXTRA_ORG = "org";

    /**
     * Null until onCreateOptionsMenu runs, which updateNextBtnText relies on.
     */
    private MenuItem menuItem;

    private FragmentManager fragmentManager;
    private OrgInfoBaseFragment curFragment;
    /**
     * Organization type shared by the fragments through setOrgType and getOrgType.
     */
    private OrganizationType mOrgType;

    public static void startFrom(Activity activity) {
        Intent intent = new Intent(activity, OrgInfoActivity.class);
        activity.startActivityForResult(intent, Constants.RequestCode.ORG_INFO_ACTIVITY);
    }

    public static void startFromPostSecret(Activity activity, Intent callBackIntent) {
        Intent intent = new Intent(activity, OrgInfoActivity.class);
        // The callback intent rides along in the starting intent, which selectedOrgAfterSubmit
        // returns unchanged as the result data.
        intent.putExtra("postSecretIntent", callBackIntent);
        activity.startActivityForResult(intent, Constants.RequestCode.ORG_INFO_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supplement_org_info);

        mOrgType = OrganizationType.SCHOOL;

        fragmentManager = getSupportFragmentManager();
        ChooseOrgTypeFragment fragment = new ChooseOrgTypeFragment();
        // The first step is added to the back stack, so the entry count starts at 1 and a back
        // press there finishes.
        setFragment(fragment);
    }

    public void setFragment(OrgInfoBaseFragment fragment) {
        setFragment(fragment, false);
    }

    /**
     * With clearTop set, the pop is queued ahead of this commit, which is not added to the back
     * stack, so the new fragment becomes the only step. Otherwise each step is added to the back
     * stack.
     */
    public void setFragment(OrgInfoBaseFragment fragment, boolean clearTop) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment);
        if(clearTop) {
            fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }else{
            transaction.addToBackStack(null);
        }
        transaction.commit();
        // Set as soon as the commit is queued, so the action bar reflects this fragment from now
        // on.
        curFragment = fragment;
    }

    public void updateActionBar() {
        setTitle(curFragment.getTitle());
        updateNextBtnText();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_group_chat_actions, menu);
        menuItem = menu.findItem(R.id.next_step);
        // Brings the new menu item in line with the current fragment.
        updateNextBtnText();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.next_step) {
            // The "next" action is handed entirely to the current step.
            curFragment.onNext();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    public void updateNextBtnText() {
        if (menuItem == null) {
            // Before the menu exists, invalidating it triggers onCreateOptionsMenu, which calls
            // back here once menuItem is set.
            invalidateOptionsMenu();
        } else {
            setMenuItem(curFragment.getNextText(), curFragment.nextable());
        }
    }

    public void setMenuItem(final String str, boolean enable) {
        // A null label clears the title and disables the item. A label is colored with the enabled
        // or disabled action-bar color to match its state.
        if (str != null) {
            int color = getResources().getColor(
                    enable ? R.color.action_bar_action_enabled_text : R.color.action_bar_action_disabled_text);
            menuItem.setTitle(Utils.getColorString(str, color));
            menuItem.setEnabled(enable);
        } else {
            menuItem.setTitle(null);
            menuItem.setEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        // With three entries, a back press pops to two and then takes fragment index 1 as current.
        // With one or zero entries the activity simply finishes.
        if(fragmentManager.getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
            List<Fragment> fragments = fragmentManager.getFragments();
            curFragment = (OrgInfoBaseFragment)fragments.get(fragmentManager.getBackStackEntryCount()-1);

            // Refreshes the title and the "next" button for the step that is now showing.
            updateActionBar();
        }
    }

    public void setOrgType(OrganizationType org) {
        mOrgType = org;
    }

    public OrganizationType getOrgType() {
        return mOrgType;
    }

    public boolean selectedOrgBeforeSubmit(MobileOrganization organization) {
        // Always returns false here.
        return false;
    }

    public void selectedOrgAfterSubmit() {
        // Returns the starting intent as result data, including any "postSecretIntent" it carries.
        setResult(RESULT_OK, getIntent());
        finish();
    }

}
