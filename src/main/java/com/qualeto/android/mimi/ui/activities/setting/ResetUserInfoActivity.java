/*
 * Shows the signed-in user's avatar and nickname as two tappable rows, each opening its own
 * editing screen, and redraws them whenever the stored user settings change. onCreate wires the
 * row taps, registers a preference listener on the shared preference store and does a first
 * loadProfile. The listener and the first load both go through loadProfile, which asks
 * UserProfileLoader for the profile and fills the rows in its callback. onDestroy removes the
 * listener registered in onCreate, so the store does not keep calling into a destroyed activity.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.SectionImageItemView;
import com.qualeto.android.mimi.ui.widgets.SectionTextItemView;

public class ResetUserInfoActivity extends BaseMimiActivity {
    private SectionImageItemView avatarItem;
    private SectionTextItemView nickNameItem;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_user_info);

        avatarItem = (SectionImageItemView) findViewById(R.id.avatar);
        avatarItem.setListener(new SectionImageItemView.ImageClickListener() {
            @Override
            public void onImageClick(SectionImageItemView imageItemView) {
                startActivity(new Intent(ResetUserInfoActivity.this, ModifyAvatarActivity.class));
            }
        });

        nickNameItem = (SectionTextItemView) findViewById(R.id.nick_name);
        nickNameItem.setListener(new SectionTextItemView.TextItemListener() {
            @Override
            public void onItemClick(SectionTextItemView textItemView) {
                startActivity(new Intent(ResetUserInfoActivity.this, ModifyNicknameActivity.class));
            }
        });

        // Only a change to the "user_settings" key triggers a reload; changes to any other key are
        // ignored.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if ("user_settings".equals(key)) {
                    loadProfile();
                }
            }
        };
        // Added here and removed in onDestroy; the two calls must stay paired with the same
        // listener object.
        AppModels.getInstance().getPreferenceStore().addListener(preferenceListener);

        // Fills the rows once at startup; later refreshes come only from the preference listener.
        loadProfile();
    }

    private void loadProfile(){
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege userPrivilege) {
                // Without a named user only the avatar falls back to the default drawable, and the
                // nickname row keeps whatever text it already had.
                if (userProfile.getNamedUser() == null) {
                    avatarItem.getImageView().setImageResource(R.drawable.ic_user_avatar_default_normal);
                } else {
                    nickNameItem.setText(userProfile.getNamedUser().getName());

                    // The image view sits in a RelativeLayout, so the cast holds; width and height
                    // are changed in place on the existing params object.
                    ViewGroup.LayoutParams params = (RelativeLayout.LayoutParams) avatarItem.getImageView().getLayoutParams();
                    // The avatar is forced to a 60 dp square, and the same pixel size is passed to
                    // the avatar display options below.
                    int px = AppUtils.dpToPx(displayMetrics, 60.0f);
                    params.width = px;
                    params.height = px;

                    ImageLoader.getInstance().displayImage(userProfile.getNamedUser().getAvatar(), avatarItem.getImageView(), AppUtils.buildAvatarOptions(px));
                }
            }
        }, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AppModels.getInstance().getPreferenceStore().removeListener(preferenceListener);
    }
}
