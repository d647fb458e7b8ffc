/*
 * Shared base for fragments where the user chooses a crowd split. onCreate gathers the preference
 * store, circle API, toast helper and the required "circleType" argument. showConfirmDialog asks
 * the user to confirm a chosen circle and then requests the user profile. Subclasses feed the
 * profile result to persistSetting, or the failed response to showError.
 */
package com.qualeto.android.mimi.ui.group;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.ToastHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CrowdSplitFragment extends BaseFragment {
    public static final Logger LOG = LoggerFactory.getLogger(CrowdSplitFragment.class);

    private PreferenceStore preferenceStore;
    protected CircleApi circleManager;
    protected ToastHelper toaster;
    protected Circle.CircleType circleType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferenceStore = AppModels.getInstance().getPreferenceStore();
        this.circleManager = HandlerRegistry.getInstance().getCircleApi();
        this.toaster = new ToastHelper(getActivity());
        // A missing "circleType" argument leaves circleType null. The dialog text then falls to
        // the non-organization wording.
        circleType = (Circle.CircleType) getArguments().getSerializable("circleType");
    }

    protected void showConfirmDialog(final Circle circle) {
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(getActivity(), getResources().getDisplayMetrics(), getEventBus());
        // ORGANIZATION uses the company/school label, and every other type uses the other-crowd
        // label. The chosen circle's name fills the message.
        builder.setMessage(getString(R.string.set_crowd_message, getString(circleType== Circle.CircleType.ORGANIZATION?
                R.string.company_and_school:R.string.other_crowd),circle.getName()));
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                circleManager.requestUserProfile(circle);
            }
        });
        // Cancel has no listener, so it only closes the dialog and sends no request.
        builder.setNegativeButton(R.string.cancel, null);

        builder.create().show();
    }

    protected void persistSetting(Object data) {
        // The stored "organization_splits" value is removed before saving and stays removed even if
        // saving fails.
        preferenceStore.removeUserValue("organization_splits");

        try {
            // Only a UserProfile is stored. Any other data skips saving but still reaches the
            // success toast.
            if (data instanceof UserProfile) {
                userService.getUserSettings().setProfile((UserProfile) data);
                userService.saveUserSettings();
            }
            toaster.showResText(R.string.set_crowd_success, Toast.LENGTH_SHORT);
        } catch (RuntimeException e) {
            LOG.error("fail to persistent user setting!", e);
            toaster.showResText(R.string.set_crowd_failed, Toast.LENGTH_SHORT);
        }
    }

    protected void showError(ApiResponse response) {
        // Both a null and an empty error message fall back to the generic "set crowd failed" text.
        toaster.showText(org.apache.commons.lang.StringUtils.isEmpty(response.getErrMsg()) ? getString(R.string.set_crowd_failed) : response.getErrMsg(),
                Toast.LENGTH_SHORT);
    }

}
