/*
 * Lets the user fill in gender and organization and save only the ones the stored profile still
 * lacks. The current profile is loaded into two title rows at startup. A gender picker fragment
 * and a separate organization screen feed new choices back through onGenderSelected and
 * onActivityResult. Save becomes available once both rows show a value. Confirming the save
 * reloads the profile and sends a ProfileUpdateRequest that leaves out the fields the server
 * already has. After a successful update the profile is reloaded, RESULT_OK is set and the screen
 * closes.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ProfileUpdateRequest;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.ui.fragments.profile.GenderPickerFragment;
import com.qualeto.android.mimi.ui.activities.BaseSaveActionActivity;
import com.qualeto.android.mimi.ui.activities.circle.SelectOrgActivity;
import com.qualeto.android.mimi.ui.widgets.TitleItemView;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.util.Constants;

public class UserProfileActivity extends BaseSaveActionActivity implements GenderPickerFragment.GenderSelectListener {
    private TitleItemView genderItem;
    private TitleItemView organizationItem;
    private GenderPickerFragment genderPicker;
    private ProfileUpdateRequest profileRequest;
    private ThemedAlertDialogBuilder confirmDialog;
    private Gender gender;
    private OrganizationV2 organization;
    private View mainView;

    /**
     * Started for a result so the caller can find out that the profile was saved.
     */
    public static void start(Activity activity) {
        Intent intent = new Intent(activity, UserProfileActivity.class);
        activity.startActivityForResult(intent, Constants.RequestCode.USER_PROFILE_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        bindViews();
        loadProfile();
        setSaveActionVisible(true);
    }

    private void bindViews() {
        genderItem = (TitleItemView) findViewById(R.id.item_gender);
        organizationItem = (TitleItemView) findViewById(R.id.item_org);
        mainView = findViewById(R.id.main);
    }

    /**
     * Fills only the fields the profile already has, without animation; a missing gender or
     * organization leaves its row untouched.
     */
    private void loadProfile() {
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                if (userProfile.getGender() != null) {
                    setGender(userProfile.getGender(), false);
                }
                if (userProfile.getAppOrganizationV2() != null) {
                    setOrganization(userProfile.getAppOrganizationV2(), false);
                }
            }
        }, true);
    }

    /**
     * The organization is kept both in the field used by Save and as the row's tag. Any type other
     * than COMPANY gets the school title.
     */
    public void setOrganization(OrganizationV2 organization, boolean animate) {
        this.organization = organization;
        organizationItem.setTitle(getString(organization.getType() == OrganizationType.COMPANY ? R.string.company : R.string.school));
        organizationItem.setValue(organization.getName(), animate, false);
        organizationItem.setTag(organization);
    }

    public void setGender(Gender gender, boolean animate) {
        this.gender = gender;
        // Any gender other than MALE is labelled female.
        genderItem.setValue(getString(gender == Gender.MALE ? R.string.user_gender_male : R.string.user_gender_female), animate, false);
        genderItem.setTag(gender);
    }

    /**
     * Dispatches on the clicked view's id; ids other than the two rows are ignored.
     */
    public void onItemClick(View view) {
        switch (view.getId()) {
            case R.id.item_gender: {
                showGenderPicker();
                break;
            }
            case R.id.item_org: {
                SelectOrgActivity.start(this);
                break;
            }
        }
    }

    private void showGenderPicker() {
        // Looks up the fragment by tag first, so one restored by the fragment manager after
        // recreation is reused instead of creating a second instance.
        if (genderPicker == null) {
            genderPicker = (GenderPickerFragment) getSupportFragmentManager().findFragmentByTag("tag_gender");
            if (genderPicker == null) {
                genderPicker = new GenderPickerFragment();
            }
        }
        // Added to the back stack so that onBackPressed, here or in onGenderSelected, pops the
        // picker and brings back the form.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, genderPicker, "tag_gender")
                .addToBackStack("")
                .commit();
    }

    public void setMainVisible(boolean show) {
        // mainView is null until bindViews runs, so a call before then does nothing.
        if (mainView != null) {
            mainView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Only request code 32 is read, and its "org" extra is taken as an OrganizationV2;
                // a null extra leaves the row unchanged.
                case 32: {
                    OrganizationV2 org = (OrganizationV2) data.getSerializableExtra("org");
                    if (org != null) {
                        setOrganization(org, true);
                    }
                    // Runs even when no organization came back, because gender alone may already
                    // have been chosen.
                    enableSaveIfComplete();
                    break;
                }
            }
        }
    }

    private void enableSaveIfComplete() {
        // Checks how both rows display their values rather than the gender and organization
        // fields; it only ever enables Save and never disables it.
        if (organizationItem.isValueColored() && genderItem.isValueColored()) {
            setSaveEnabled(true);
        }
    }

    @Override
    public void onGenderSelected(Gender gender) {
        // Order matters: the choice is recorded, back pops the picker fragment, and only then is
        // Save re-checked against both rows.
        setGender(gender, true);
        onBackPressed();
        enableSaveIfComplete();
    }

    public void saveProfile(Gender gender, OrganizationV2 organization, String nickname) {
        // Created once and reused for later saves. On success it reloads the profile, returns the
        // original intent with RESULT_OK and leaves through back handling.
        if (profileRequest == null) {
            profileRequest = new ProfileUpdateRequest(this) {
                @Override
                protected void onPayload(JsonNode payload, JsonNode extras) {
                    super.onPayload(payload, extras);
                    UserProfileActivity.this.loadProfile();
                    UserProfileActivity.this.setResult(RESULT_OK, UserProfileActivity.this.getIntent());
                    UserProfileActivity.this.onBackPressed();
                }
            };
        }
        profileRequest.update(gender, organization, nickname);
    }

    @Override
    public void onSaveAction() {
        // Reports the tap on Save before the confirmation dialog is shown.
        EventReporter.reportEventWithValue(EventReporter.TrackEvent.JOIN_GROUP_CHAT, "点击个人信息页面[保存]按钮");
        // The builder and its Cancel button are created once; the positive listener and the
        // message are set again on each tap.
        if (confirmDialog == null) {
            confirmDialog = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
            confirmDialog.setNegativeButton(R.string.cancel, null);
        }
        confirmDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //保存信息, 但是只保存未填写的字段
                UserProfileLoader.getInstance().requireProfileAndPrivilege(UserProfileActivity.this, new UserProfileLoader.UserProfileCallback() {
                    @Override
                    public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                        // Fields the stored profile already has are sent as null, and nickname is
                        // always null. For example, with a stored gender but no organization this
                        // calls saveProfile(null, organization, null).
                        saveProfile(userProfile.getGender() == null ? gender : null,
                                userProfile.getAppOrganizationV2() == null ? organization : null, null);
                    }
                }, false);
            }
        });
        confirmDialog.setMessage(R.string.user_profile_dialog_confirm).show();
    }
}
