/*
 * Reuses the organization info screen as a picker, launched with request code 31; choosing an
 * organization sends it back under the "org" extra with RESULT_OK and closes the screen.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

public class SelectOrgActivity extends OrgInfoActivity {

    public static void startActivityForResult(Activity activity) {
        Intent intent = new Intent(activity, SelectOrgActivity.class);
        activity.startActivityForResult(intent, 31);
    }

    @Override
    public boolean selectedOrgBeforeSubmit(MobileOrganization org) {
        getIntent().putExtra("org", org);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
        return true;
    }
}
