/*
 * Lists nearby users. Each load first waits for a location fix, then GETs "nearby/users" with a
 * gender filter and the coordinates. On success it stores the signed-in user's nearby profile in
 * private preferences, fills the adapter, sets a title for the filter, refreshes the intro header
 * and returns RESULT_OK. If no fix arrives, a dialog offers a location help page or closes the
 * screen. Menu items switch the gender filter or post discoverable=false and then close. Both
 * tasks are created lazily and reused, and each execute overload writes its inputs into fields
 * before starting.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.adapter.NearbyUserListAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.model.helper.LocationHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class NearbyUserListActivity extends TrackedRoboActivity {

    @Inject
    private LocationHelper locationHelper;
    /**
     * Holds the most recent successful list; LoadNearbyUsersTask.onInterrupted checks it to decide
     * whether the screen still has anything to show.
     */
    private NearbyUserListAdapter adapter;
    private LoadNearbyUsersTask loadNearbyUsersTask;
    private EnableNearbyMessageTask enableNearbyMessageTask;
    @Inject
    private DisplayMetrics displayMetrics;

    @InjectView(R.id.action_bar_toast)
    private TextView actionBarToast;
    @InjectView(R.id.list)
    private ListView listView;
    @InjectView(R.id.intro_container)
    private View introContainer;
    @InjectView(R.id.avatar)
    private ImageView avatarView;
    @InjectView(R.id.intro)
    private TextView introView;

    public static void startFrom(Activity preActivity) {
        Intent intent = new Intent(preActivity, NearbyUserListActivity.class);
        // The request code is matched by NearbySingleChatInfoActivity.onActivityResult, which
        // treats RESULT_OK as the user having become discoverable.
        preActivity.startActivityForResult(intent, Constants.RequestCode.NEARBY_USER_LIST_ACTIVITY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_user_list);
        locationHelper.requestLocation(true);

        adapter = new NearbyUserListAdapter(this);
        listView.setAdapter(adapter);

        // The first load is unfiltered; UNKNOW maps to the "all users" title.
        getNearbyUsers(GenderType.UNKNOW);
    }

    private void getNearbyUsers(final GenderType genderType) {
        // Each load, including every filter change from the menu, waits for a fresh location
        // before the request is sent.
        locationHelper.requestLocation(new LocationHelper.OnReceiveLocation() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                getLoadNearbyUsersTask().execute(genderType, location);
            }

            @Override
            public void onLostLocation() {
                // Positive opens the "location" help page for a result; negative closes this
                // screen, since no list can be loaded without a location.
                AlertDialogBuilder builder = new AlertDialogBuilder(NearbyUserListActivity.this, displayMetrics, eventManager);
                builder.setMessage(R.string.dialog_message_get_location_failed);
                builder.setPositiveButton(R.string.dialog_button_get_location_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WebViewActivity.startForResultWithPath(NearbyUserListActivity.this, "location");
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nearby_user_list_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onHomePressed() {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so the listed items count as handled; unknown items fall through to the
        // base class.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_female:
                getNearbyUsers(GenderType.FEMALE);
                break;
            case R.id.action_male:
                getNearbyUsers(GenderType.MALE);
                break;
            case R.id.action_all:
                getNearbyUsers(GenderType.UNKNOW);
                break;
            case R.id.action_block_message:
                // Turns off nearby discoverability; on success the task closes this screen.
                getEnableNearbyMessageTask().execute(false);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; only a successful intro edit makes this screen
        // re-read the cached profile.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == Constants.RequestCode.NEARBY_USER_INTRO_EDIT_ACTIVITY) {
            MobileNearbyUser nearbyLoginUser = prefHelper.getPrivate(MobileNearbyUser.class, "nearby_login_user", null);
            updateIntroView(nearbyLoginUser);
        }
    }

    public void clickOnNearbyUser(View view) {
        // The clicked view's tag must hold a MobileNearbyUser, or the cast throws
        // ClassCastException.
        MobileNearbyUser nearbyUser = (MobileNearbyUser) view.getTag();
        SingleChatActivity.startFrom(this, new MobileNearbyChat(null, nearbyUser, true, false, true), null);
    }

    public void clickOnLoginUser(View view) {
        NearbyUserIntroEditActivity.startFrom(this);
    }

    private void updateIntroView(MobileNearbyUser nearbyLoginUser) {
        // A null profile leaves the header as it was, so it stays hidden until a profile is known.
        if (nearbyLoginUser != null) {
            Utils.setVisibility(introContainer, View.VISIBLE);
            String loginUserIntroPrefix = getString(R.string.nearby_login_user_intro_prefix);
            String intro = loginUserIntroPrefix + nearbyLoginUser.getDescription();
            SpannableStringBuilder loginUserIntro = new SpannableStringBuilder(intro);
            int color = getResources().getColor(R.color.nearby_login_user_intro_prefix);
            // Only the prefix is colored: with a 4-character prefix, characters 0 to 3 get the
            // color and the description keeps the default.
            loginUserIntro.setSpan(new ForegroundColorSpan(color), 0, loginUserIntroPrefix.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            introView.setText(loginUserIntro);
            avatarView.setBackgroundResource(GenderType.valueOfGender(nearbyLoginUser.getGender()).genderIcon());
        }
    }

    private void onLoadNearbyUsersCompleted(GenderType genderType, List<MobileNearbyUser> nearbyUsers, MobileNearbyUser nearbyLoginUser) {
        // The profile is stored on every successful load, so the intro edit screen and
        // onActivityResult read the latest server copy.
        prefHelper.savePrivate(nearbyLoginUser, "nearby_login_user");
        adapter.setNearbyUsers(nearbyUsers);
        // Any other gender value leaves the current title unchanged.
        switch (genderType) {
            case UNKNOW:
                setTitle(R.string.title_nearby_user_all);
                break;
            case FEMALE:
                setTitle(R.string.title_nearby_user_female_only);
                break;
            case MALE:
                setTitle(R.string.title_nearby_user_male_only);
                break;
            default:
                break;
        }
        // Scrolls back to the top so a new filter's results start from the first row.
        listView.setSelection(0);
        updateIntroView(nearbyLoginUser);
        // RESULT_OK tells the calling chat info screen that a nearby list was loaded.
        setResult(RESULT_OK);
    }

    private LoadNearbyUsersTask getLoadNearbyUsersTask() {
        if (loadNearbyUsersTask == null) {
            loadNearbyUsersTask = new LoadNearbyUsersTask(this);
        }
        return loadNearbyUsersTask;
    }

    private EnableNearbyMessageTask getEnableNearbyMessageTask() {
        if (enableNearbyMessageTask == null) {
            enableNearbyMessageTask = new EnableNearbyMessageTask(this);
        }
        return enableNearbyMessageTask;
    }

    public class EnableNearbyMessageTask extends ProgressAsyncTask {

        private boolean enable;

        public EnableNearbyMessageTask(Activity context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            // Posts to the same endpoint as NearbySingleChatInfoActivity's switch; this screen
            // only ever sends false.
            httpParams.put("discoverable", enable);
            return httpHelper.post("nearby/user", httpParams);
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            finish();
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_operation_failed, Toast.LENGTH_SHORT);
        }

        public void execute(boolean enable) {
            this.enable = enable;
            execute();
        }
    }

    private class LoadNearbyUsersTask extends ProgressAsyncTask {

        private static final String PATH_LOAD_NEARBY_USERS = "nearby/users";

        /**
         * An anonymous TypeReference keeps the List<MobileNearbyUser> element type at runtime, so
         * Jackson can build typed elements.
         */
        private final TypeReference<List<MobileNearbyUser>> typeRefNearbyUsers = new TypeReference<List<MobileNearbyUser>>() {
        };
        private GenderType genderType;
        private BDLocation location;

        protected LoadNearbyUsersTask(Activity context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("gender", genderType.gender());
            // Without a location the request carries only the gender filter.
            if (location != null) {
                httpParams.put("lon", location.getLongitude());
                httpParams.put("lat", location.getLatitude());
            }
            return httpHelper.get(PATH_LOAD_NEARBY_USERS, httpParams);
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            // The response object carries three fields: "users", "loginUser" and
            // "discoverableSetted".
            List<MobileNearbyUser> nearbyUsers = httpHelper.parse(data, typeRefNearbyUsers, "users");
            MobileNearbyUser nearbyLoginUser = httpHelper.parse(data, MobileNearbyUser.class, "loginUser");
            boolean discoverableSetted = httpHelper.parse(data, boolean.class, "discoverableSetted");
            // The banner slides in and is made visible when that animation ends. The 1500 ms timer
            // starts together with the slide-in, so the banner stays fully shown for 1500 ms minus
            // the slide-in time before it is hidden and slides out.
            if (discoverableSetted) {
                actionBarToast.setText(R.string.action_bar_toast_message_enable_nearyby);
                Runnable slideToTopRunnable = new Runnable(){

                    @Override
                    public void run() {
                        actionBarToast.setVisibility(View.INVISIBLE);
                        actionBarToast.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_to_top));
                    }
                };
                Animation slideFromTopAnim = AnimationUtils.loadAnimation(MainApplication.getContext(), R.anim.slide_from_top);
                slideFromTopAnim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        actionBarToast.setVisibility(View.VISIBLE);
                    }
                });
                actionBarToast.startAnimation(slideFromTopAnim);
                // new Handler() binds to the looper of the thread running this callback, and the
                // delayed hide runs on that same thread.
                new Handler().postDelayed(slideToTopRunnable, 1500);
            }
            // Runs after the banner is scheduled, whether or not the banner was shown.
            onLoadNearbyUsersCompleted(genderType, nearbyUsers, nearbyLoginUser);
        }

        @Override
        protected void onInterrupted(Exception e) {
            // Closes only when no list has been loaded yet; a failed reload keeps the existing
            // list on screen.
            if (Utils.isEmpty(adapter.getNearbyUsers())) {
                finish();
            }
        }

        @Override
        protected void onClientError(int status, int code, String msg) {
            // A non-blank server message is shown as is; otherwise a generic load-failed toast is
            // shown.
            if (StringUtils.isNotBlank(msg)) {
                contextToast.show(msg, Toast.LENGTH_SHORT);
            } else {
                contextToast.show(R.string.toast_load_nearby_user_failed, Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_load_nearby_user_failed, Toast.LENGTH_SHORT);
        }

        public void execute(GenderType genderType, BDLocation location) {
            this.genderType = genderType;
            this.location = location;
            execute();
        }
    }
}
