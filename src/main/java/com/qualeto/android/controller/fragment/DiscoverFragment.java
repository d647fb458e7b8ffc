/*
 * Builds the discover screen as a DiscoverItemList of grouped entries and opens a different screen
 * for each tapped entry. The config snapshot held in appConfigModule decides whether the red
 * envelope entry exists; an AppConfigObserver replaces the snapshot and rebuilds the list whenever
 * the config changes. Two preference listeners, registered in onActivityCreated and removed in
 * onDestroy, refresh the badges when certain keys change. Badge state is written onto the
 * DiscoverItem constants themselves and then pushed to the matching item view, which is looked up
 * by the item's id.
 */
package com.qualeto.android.controller.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.DiscoverSecretTopicActivity;
import com.qualeto.android.controller.activity.FriendGroupChatListActivity;
import com.qualeto.android.controller.activity.InviteActivity;
import com.qualeto.android.controller.activity.NearbyInfoSettingActivity;
import com.qualeto.android.controller.activity.NearbyUserListActivity;
import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.controller.activity.WeixinPromotionWebViewActivity;
import com.qualeto.android.controller.exp.impression.FriendImpressionActivity;
import com.qualeto.android.controller.observer.AppConfigObserver;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.wxapi.WXEntryActivity;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.model.domain.DiscoverItem;
import com.qualeto.android.model.helper.HostHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.view.DiscoverItemList;
import com.qualeto.android.view.DiscoverItemView;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.event.EventManager;
import roboguice.fragment.RoboFragment;

public class DiscoverFragment extends RoboFragment {
    private Logger logger = LoggerFactory.getLogger(DiscoverFragment.class);

    @Inject
    private EventManager eventManager;
    @Inject
    private UserService userService;
    @Inject
    private HostHelper hostHelper;
    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    protected PreferencesHelper prefHelper;

    /**
     * Holds the single DiscoverItemList, which is removed and replaced on every rebuild.
     */
    private LinearLayout contentView;

    /**
     * Both resetList and updateNotificationCount dereference this, so it must be set before either
     * of them runs.
     */
    private AppConfigModule appConfigModule;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.older_fragment_discover, container, false);

        contentView = (LinearLayout) root.findViewById(R.id.content);

        // This assignment comes before resetList, which reads the red envelope flag from it.
        appConfigModule = AppConfigManager.getInstance(getActivity()).getConfigModule();
        resetList();

        return root;
    }

    /**
     * Synchronized on the fragment, so rebuilds from onCreateView and from the config observer
     * cannot interleave. All children are removed first so that a rebuild does not stack a second
     * list.
     */
    private synchronized void resetList(){
        logger.debug("resetList");
        contentView.removeAllViews();
        DiscoverItemList discoverItemList = new DiscoverItemList(getActivity());
        // Each add call passes one group of entries, and SETTING is added through addLast.
        discoverItemList.add(Arrays.asList(DiscoverItem.DISCOVER));
        discoverItemList.add(Arrays.asList(
                DiscoverItem.FRIENDS_IMPRESSION,
                DiscoverItem.ANONYMOUS_LETTER,
                DiscoverItem.NEARBY,
                DiscoverItem.ANONYMOUS_GROUP_CHAT));
        // When red envelopes are enabled, this group is [RED_ENVELOPE, ADD_FRIEND]; otherwise it
        // is [ADD_FRIEND] alone.
        discoverItemList.add(appConfigModule.isRedEnvelopeEnabled()
                ? Arrays.asList(DiscoverItem.RED_ENVELOPE, DiscoverItem.ADD_FRIEND)
                : Arrays.asList(DiscoverItem.ADD_FRIEND));
        discoverItemList.addLast(Arrays.asList(DiscoverItem.SETTING));

        discoverItemList.setItemClickListener(new DiscoverItemList.OnItemClickListener() {
            @Override
            public void onClick(DiscoverItem item) {
                switch (item) {
                    case DISCOVER:
                        DiscoverSecretTopicActivity.startFrom(getActivity());
                        break;
                    case ADD_FRIEND:
                        InviteActivity.startFrom(getActivity());
                        break;
                    case FRIENDS_IMPRESSION:
                        FriendImpressionActivity.startFrom(getActivity());
                        break;
                    case NEARBY:
                        // The nearby list opens only after the user's gender is set; until then
                        // the user is sent to the nearby info settings screen.
                        if (userService.getUserSettings().isGenderSetted()) {
                            NearbyUserListActivity.startFrom(getActivity());
                        } else {
                            NearbyInfoSettingActivity.startFrom(getActivity());
                        }
                        break;
                    case SETTING:
                        SettingsActivity.startFrom(getActivity());
                        break;
                    case ANONYMOUS_LETTER:
                        // A new EventBus is created for every tap on this entry.
                        WXEntryActivity.sendAnonymousLetter(getActivity(), displayMetrics, new EventBus());
                        break;
                    case ANONYMOUS_GROUP_CHAT:
                        FriendGroupChatListActivity.startFrom(getActivity());
                        break;
                    case RED_ENVELOPE:
                        // The target URL is built by hostHelper from a relative path.
                        WeixinPromotionWebViewActivity.startFrom(getActivity(), hostHelper.createUrl("app/red_envelope/my"));
                        break;
                }
            }
        });

        contentView.addView(discoverItemList);

        // When called from onCreateView, getView() is still null, so only the counts on the items
        // are stored. On later rebuilds the views just added are refreshed as well.
        updateNotificationCount();
    }

    private AppConfigObserver appConfigObserver = new AppConfigObserver() {
        @Override
        protected void updateConfig(AppConfigModule appConfigModule) {
            logger.debug("updateConfig");
            // Updates that arrive while the fragment has no activity are ignored, because
            // resetList needs the activity to build the list.
            if(getActivity()!=null){
                DiscoverFragment.this.appConfigModule = appConfigModule;
                resetList();
            }
        }
    };

    /**
     * Both listeners are kept in fields so that onDestroy unregisters the same instances that were
     * registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener privateSharedPreferenceChangeListener;
    private SharedPreferences.OnSharedPreferenceChangeListener publicSharedPreferenceChangeListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        privateSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // These keys must match the strings read in updateNotificationCount exactly,
                // including the capital C in "unread_new_group_chat_Count".
                if ("latest_version_name".equals(key)
                        || "unread_new_group_chat_Count".equals(key)
                        || "unread_new_red_envelope_count".equals(key)   )
                {
                    updateNotificationCount();
                }
            }
        };
        publicSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                // This listener reacts only to the version key.
                if ("latest_version_name".equals(key)) {
                    updateNotificationCount();
                }
            }
        };
        // Registration happens here and is paired with the unregister calls in onDestroy.
        prefHelper.registerOnSharedPreferenceChangeListener(privateSharedPreferenceChangeListener);
        prefHelper.registerOnSharedPreferenceChangeListener(publicSharedPreferenceChangeListener);
        AppConfigManager.getInstance(getActivity()).addObserver(appConfigObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        prefHelper.unregisterOnSharedPreferenceChangeListener(privateSharedPreferenceChangeListener);
        prefHelper.unregisterOnSharedPreferenceChangeListener(publicSharedPreferenceChangeListener);

        AppConfigManager.getInstance(getActivity()).deleteObserver(appConfigObserver);
    }

    private void updateNotificationCount() {


        // Settings shows a red dot and no count; the dot appears when any latest version name is
        // stored.
        String newVersionName = prefHelper.getPublic(
                String.class,
                "latest_version_name",
                null
        );

        setRedDotOrNewCount(
                DiscoverItem.SETTING,
                0,
                newVersionName != null);

        // The anonymous group chat entry shows a count, defaulting to 0, and never a red dot.
        int count = prefHelper.getPrivate(
                int.class,
                "unread_new_group_chat_Count",
                0);
        setRedDotOrNewCount(
                DiscoverItem.ANONYMOUS_GROUP_CHAT,
                count,
                false);

        // The red envelope badge is read only when the feature is enabled, which matches the entry
        // being in the list only in that case.
        if(appConfigModule.isRedEnvelopeEnabled()) {
            int redEnvelopeCount = prefHelper.getPrivate(
                    int.class,
                    "unread_new_red_envelope_count",
                    0);
            setRedDotOrNewCount(
                    DiscoverItem.RED_ENVELOPE,
                    redEnvelopeCount,
                    false);
        }

    }

    /**
     * Stores the count and the dot on the shared enum constant first, so the state is kept even
     * when no view exists yet. When the fragment's view is present, the item view with the item's
     * id is then told to redraw.
     */
    private void setRedDotOrNewCount(DiscoverItem item, int newCount, boolean redDot) {

        item.setNewCount(newCount);
        item.setRedDot(redDot);

        if(getView() != null){
            DiscoverItemView itemView = (DiscoverItemView) getView().findViewById(item.getId());
            itemView.refreshRedDotOrNewCount(item);
        }

    }

}
