/*
 * Builds the personal page: a profile row with avatar and nickname above a grouped list of entries
 * that each open a screen or web page, plus a debug entry in dev mode. onCreateView builds the
 * view through setupList, which also requests the user profile. onActivityCreated computes the red
 * dots and registers a preference listener that recomputes them, and reloads the profile, when the
 * matching keys change. Red-dot state is written onto the ListItem constants themselves and pushed
 * to the matching item view while the fragment has a view. The listener is removed in
 * onDestroyView.
 */
package com.qualeto.android.mimi.ui.fragments.discover;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.debug.DebugActivity;
import com.qualeto.android.mimi.models.entities.ListItem;
import com.qualeto.android.mimi.models.entities.profile.NamedUser;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.activities.circle.MyCircleActivity;
import com.qualeto.android.mimi.ui.activities.setting.PushNotificationActivity;
import com.qualeto.android.mimi.ui.activities.setting.ResetUserInfoActivity;
import com.qualeto.android.mimi.ui.activities.setting.SetUserInfoActivity;
import com.qualeto.android.mimi.ui.activities.setting.SettingsActivity;
import com.qualeto.android.mimi.ui.activities.share.InviteActivity;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.fragments.BaseFragment;
import com.qualeto.android.mimi.ui.widgets.QualetoItemList;
import com.qualeto.android.mimi.ui.widgets.discover.DiscoverItemView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.UserProfileLoader;

import java.util.Arrays;

public class MineFragment extends BaseFragment {

    private ImageView avatarView;
    private TextView nicknameView;

    private PreferenceStore preferenceStore;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private LinearLayout contentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceStore = AppModels.getInstance().getPreferenceStore();

        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A user settings change reloads the profile, passing false where setupList passes
                // true, and then recomputes the circle dot.
                if ("user_settings".equals(key)) {
                    UserProfileLoader.getInstance().requireProfileAndPrivilege(getActivity(), new UserProfileLoader.UserProfileCallback() {

                        @Override
                        public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                            showUserInfo(userProfile.getNamedUser());
                        }
                    }, false);
                    updateMyCircleRedDot();
                } else if ("organization_splits".equals(key)
                        || "organizationValidationNeeded".equals(key)
                        || "first_organization_need_validation_reddot".equals(key)) {
                    updateMyCircleRedDot(); //组织相关项有变动，更新我的圈子红点
                } else if ("latest_version_name".equals(key)) {
                    // Recomputing the setting dot also recomputes the circle dot, because
                    // updateSettingRedDot calls updateMyCircleRedDot first.
                    updateSettingRedDot();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // bindViews must run before setupList, which clears and fills contentLayout.
        bindViews(view);
        setupList();
        return view;
    }

    private void bindViews(View view) {
        contentLayout = (LinearLayout) view.findViewById(R.id.content);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so getView is non-null and the item views get rebound. The
        // listener is added afterwards, so only later preference changes trigger it.
        updateSettingRedDot();
        preferenceStore.addListener(preferenceListener);
    }

    private void updateMyCircleRedDot() {
        // Java binds && tighter than ||, so the dot shows when organization splits are flagged, or
        // when validation is needed and the first-validation dot flag is set (default true).
        // Example: splits false, validation needed true and the flag missing gives true; the same
        // with the flag false gives false.
        boolean showRedDot = preferenceStore.getUserValue(boolean.class,
                "organization_splits", false)
                || preferenceStore.getUserValue(boolean.class,
                        "organizationValidationNeeded", false)
                && preferenceStore.getUserValue(boolean.class,
                        "first_organization_need_validation_reddot", true);
        setItemRedDot(ListItem.MY_CIRCLE, 0, showRedDot);
    }

    private void updateSettingRedDot() {
        updateMyCircleRedDot();
        // Any stored latest version name shows the setting dot; only a missing value, read as
        // null, hides it.
        String latestVersionName = preferenceStore.getDeviceValue(String.class,
                "latest_version_name", null);
        setItemRedDot(ListItem.SETTING, 0, latestVersionName != null);
    }

    /**
     * ListItem is an enum, so the count and dot are stored on a single shared constant and outlive
     * this fragment's views. The item view is found by the constant's id and rebound only while a
     * view exists; before that, only the constant's state changes.
     */
    private void setItemRedDot(ListItem listItem, int count, boolean showRedDot) {
        listItem.setNewCount(count);
        listItem.setRedDot(showRedDot);
        if (getView() != null) {
            DiscoverItemView itemView = (DiscoverItemView) getView().findViewById(listItem.getId());
            itemView.bind(listItem);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        preferenceStore.removeListener(preferenceListener);
    }

    private void setupList() {
        // Clearing first makes a repeated call rebuild the content instead of stacking it.
        contentLayout.removeAllViews();

        QualetoItemList itemList = new QualetoItemList(getActivity());
        itemList.addItems(Arrays.asList(ListItem.MY_CIRCLE, ListItem.ADD_FRIEND), true);
        itemList.addItems(Arrays.asList(ListItem.MY_RP), true);
        itemList.addItems(Arrays.asList(ListItem.FAQ), true);
        itemList.addItems(Arrays.asList(ListItem.NOTIFICATION_SETTING, ListItem.SETTING));

        if (MainApplication.isDevMode()) {
            itemList.addItems(Arrays.asList(ListItem.DEBUG));
        }

        itemList.setItemClickListener(new QualetoItemList.ItemClickListener() {

            @Override
            public void onItemClick(ListItem item) {
                // Each entry reports a tracking event before opening its screen, except MY_CIRCLE
                // and DEBUG, which open directly.
                switch (item) {
                case MY_RP:
                    EventReporter.reportEvent(EventReporter.TrackEvent.SETTING_RP);
                    WebViewActivity.startWithPath(getActivity(), "app/credit");
                    break;
                case MY_CIRCLE:
                    MyCircleActivity.start(getActivity());
                    break;
                case ADD_FRIEND:
                    EventReporter.reportEvent(EventReporter.TrackEvent.SETTING_ADD_FRIEND);
                    InviteActivity.start(getActivity());
                    break;
                case FAQ:
                    EventReporter.reportEvent(EventReporter.TrackEvent.SETTING_FAQ);
                    WebViewActivity.startWithPath(getActivity(), "privacy");
                    break;
                case NOTIFICATION_SETTING:
                    EventReporter.reportEvent(EventReporter.TrackEvent.SETTING_PUSH);
                    PushNotificationActivity.start(getActivity());
                    break;
                case SETTING:
                    EventReporter.reportEvent(EventReporter.TrackEvent.SETTING_OTHER);
                    SettingsActivity.start(getActivity());
                    break;
                case DEBUG:
                    DebugActivity.launch(getActivity());
                    break;
                default:
                    break;
                }
            }
        });

        // Inflated without a parent and added to contentLayout before the item list, so the
        // profile row sits above the entries.
        View userProfileView = LayoutInflater.from(getActivity()).inflate(
                R.layout.list_item_avatar_nickname, null);
        avatarView = (ImageView) userProfileView.findViewById(R.id.user_avatar);
        nicknameView = (TextView) userProfileView.findViewById(R.id.title);

        contentLayout.addView(userProfileView);
        contentLayout.addView(itemList);

        // The profile is requested with true here and with false from the preference listener;
        // both callbacks go through showUserInfo.
        UserProfileLoader.getInstance().requireProfileAndPrivilege(getActivity(), new UserProfileLoader.UserProfileCallback() {

            @Override
            public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                showUserInfo(userProfile.getNamedUser());
            }
        }, true);

        userProfileView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The cached profile decides the target: with no named user the setup screen
                // opens, otherwise the screen that changes the user info. getProfile must return a
                // profile by the time the row is tapped.
                if (UserProfileLoader.getInstance().getProfile().getNamedUser() == null) {
                    MineFragment.this.startActivity(new Intent(MineFragment.this.getActivity(),
                            SetUserInfoActivity.class));
                } else {
                    MineFragment.this.startActivity(new Intent(MineFragment.this.getActivity(),
                            ResetUserInfoActivity.class));
                }
            }
        });
    }

    private void showUserInfo(NamedUser user) {
        // Returns early until both profile views are bound, so a profile callback that arrives
        // without them changes nothing.
        if (avatarView == null || nicknameView == null) {
            return;
        }

        // A null user shows the prompt text and the default avatar. Otherwise the name is shown
        // and the avatar is loaded through ImageLoader, with options sized from 50dp converted to
        // pixels.
        if (user == null) {
            nicknameView.setText(R.string.list_item_set_avatar_nickname);
            avatarView.setImageResource(R.drawable.ic_user_avatar_default_normal);
        } else {
            nicknameView.setText(user.getName());
            ImageLoader.getInstance()
                    .displayImage(user.getAvatar(), avatarView,
                            AppUtils.buildAvatarOptions(AppUtils.dpToPx(displayMetrics, 50f)));
        }
    }
}
