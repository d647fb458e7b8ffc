/*
 * Shows a list of invite channels (picking contacts plus four social share targets) and the user's
 * friend count. When opened through a URI whose query carries non-empty pno and snsType, it also
 * posts a friend-add request. One lazily created InvitationCheckTask is shared by startup and by
 * channel clicks, and it toggles the title-bar progress spinner while it runs. A click needs the
 * user's phone number from the settings store; if none is stored yet, the share waits for the
 * loading task's callback. An async config reload rebuilds the list only when the free-SMS
 * invitation flag differs from the cached config.
 */
package com.qualeto.android.mimi.ui.activities.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.activity.ContactSelectionActivity;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.task.ApiRequestTask;
import com.qualeto.android.mimi.task.InvitationCheckTask;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.share.InviteMenuItem;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.FriendInviteShare;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.NavigationActivity;
import com.qualeto.android.mimi.ui.widgets.share.InviteList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InviteActivity extends BaseMimiActivity {

    private static final Logger logger = LoggerFactory.getLogger(InviteActivity.class);

    /**
     * Handed to the list widget in this order each time setupInviteList builds the list.
     */
    private static final InviteMenuItem[] menuItems = {
            InviteMenuItem.CONTACT,
            InviteMenuItem.WEIXIN_TIMELINE,
            InviteMenuItem.WEIXIN_MESSAGE,
            InviteMenuItem.QZONE,
            InviteMenuItem.QQ,
    };

    private AppConfigModule appConfig;
    private String inviteShareContent;

    private InviteList inviteList;
    private TextView friendsCountView;

    private InvitationCheckTask loadingTask;

    /**
     * Starts with a plain intent carrying no data URI, so no friend-add request is made.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, InviteActivity.class));
    }

    private void findViews() {
        inviteList = (InviteList) findViewById(R.id.invite_list);
        friendsCountView = (TextView) findViewById(R.id.friends_count);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // content is set; it enables the spinner that getLoadingTask toggles.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_invite);
        findViews();

        // Kept so the async callback below has a value to compare against; that callback also
        // updates this object in place.
        appConfig = AppConfigProvider.getInstance(this).getConfig();
        inviteShareContent = getString(R.string.invite_share_content);

        setupInviteList();

        // Both pno and snsType must be non-empty for the request to be sent; openId is passed on
        // as-is, even when null or empty.
        if (getIntent().getData() != null) {
            String pno = getIntent().getData().getQueryParameter("pno");
            String snsType = getIntent().getData().getQueryParameter("snsType");
            String openId = getIntent().getData().getQueryParameter("openId");
            if (StringUtils.isNotEmpty(pno) && StringUtils.isNotEmpty(snsType)) {
                new AddFriendTask(this).execute(pno, snsType, openId);
            }
        }

        // Shows the stored count at once, then again once the loading task reports a phone number.
        refreshFriendsCount();
        getLoadingTask().start(new InvitationCheckTask.InvitationListener() {

            @Override
            public void onPhoneNumber(String phoneNumber) {
                refreshFriendsCount();
            }
        });
        AppConfigProvider.getInstance(this).getConfigAsync(new AppConfigProvider.ConfigCallback() {
            @Override
            public void onConfigLoaded(AppConfigModule config) {
                // Only this flag is compared, so other config changes leave the list as it is.
                // Because the cached object is updated, a later callback with the same value does
                // nothing.
                if (appConfig.isFreeSmsInvitationEnabled() != config.isFreeSmsInvitationEnabled()) {
                    appConfig.setFreeSmsInvitationEnabled(config.isFreeSmsInvitationEnabled());
                    // setupInviteList appends items, so the old views are cleared first to avoid
                    // showing every channel twice.
                    inviteList.removeAllViews();
                    setupInviteList();
                }
            }
        });
    }

    private void setupInviteList() {
        inviteList.addItems(null, Arrays.asList(menuItems));
        inviteList.setItemClickListener(new InviteList.ItemClickListener() {
            @Override
            public void onItemClick(final InviteMenuItem menuItem) {
                // A null value means the phone number has not been loaded yet.
                String phoneNumber = settingsStore.getUserValue(String.class, "phoneNumber", null);
                if (phoneNumber != null) {
                    shareInvite(menuItem, phoneNumber);
                } else {
                    // The phone number is not known yet, so share once it has been loaded
                    getLoadingTask().start(new InvitationCheckTask.InvitationListener() {

                        @Override
                        public void onPhoneNumber(String invitationPhone) {
                            shareInvite(menuItem, invitationPhone);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later calls to getIntent see this one rather than the
        // launch intent.
        setIntent(intent);
        if (intent.getData() != null) {
            String pno = intent.getData().getQueryParameter("pno");
            String snsType = intent.getData().getQueryParameter("snsType");
            String openId = intent.getData().getQueryParameter("openId");
            if (StringUtils.isNotEmpty(pno) && StringUtils.isNotEmpty(snsType)) {
                new AddFriendTask(this).execute(pno, snsType, openId);
            }
        }
        // No listener is passed here, so unlike onCreate nothing refreshes the friend count when
        // this check reports a phone number.
        getLoadingTask().start(null);
    }

    @Override
    protected void navigateToFeed() {
        NavigationActivity.startWithLoadType(this, 0);
    }

    /**
     * CONTACT only opens contact selection and leaves shareAction null, so nothing is shared for
     * it. Each other item maps to a ShareAction (WEIXIN_MESSAGE maps to WEIXIN_FRIEND), and the
     * share uses the item's enum name and the invite text.
     */
    private void shareInvite(InviteMenuItem menuItem, String phoneNumber) {
        String content = inviteShareContent;
		ShareAction shareAction = null;
        switch (menuItem) {
            case CONTACT:
                startActivity(new Intent(this, ContactSelectionActivity.class));
                break;
            case WEIXIN_TIMELINE:
                shareAction = ShareAction.WEIXIN_TIMELINE;
                break;
            case WEIXIN_MESSAGE:
                shareAction = ShareAction.WEIXIN_FRIEND;
                break;
            case QZONE:
                shareAction = ShareAction.QZONE;
                break;
            case QQ:
                shareAction = ShareAction.QQ;
                break;
            default:
                logger.error("Unsupported menu item: " + menuItem);
                break;
        }
		
		if (shareAction != null) { 
			new FriendInviteShare(this, menuItem.name() , inviteShareContent).share(shareAction);
		}
        
    }

    private void refreshFriendsCount() {
        // Reads the count from the user profile; AddFriendTask stores the server's count in the
        // user settings cache before it calls this method.
        int friendCount = userService.getUserSettings().getProfile().getNumFriends();
        friendsCountView.setText(AppUtils.getFriendCountText(this, friendCount));
    }

    /**
     * Created once and reused, so every caller gets the same spinner hooks: the spinner shows in
     * onPreExecute and hides in onPostExecute.
     */
    private InvitationCheckTask getLoadingTask() {
        if (loadingTask == null) {
            loadingTask = new InvitationCheckTask(this, false) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    InviteActivity.this.setProgressBarIndeterminateVisibility(true);
                }

                @Override
                protected void onPostExecute() {
                    super.onPostExecute();
                    InviteActivity.this.setProgressBarIndeterminateVisibility(false);
                }
            };
        }
        return loadingTask;
    }

    /**
     * The three request fields are set by execute(String, String, String) before the base
     * execute() runs, and call() reads them to build the form.
     */
    private class AddFriendTask extends ApiRequestTask {
        private String phoneNo;
        private String snsType;
        private String openId;

        protected AddFriendTask(final Context context) {
            super(context);
        }

        @Override
        public Object call() {
            return buildAddFriendRequest();
        }

        public JsonNode buildAddFriendRequest() {
            Map<String, Object> json = new HashMap<String, Object>();
            json.put("pno", phoneNo);
            json.put("snsType", snsType);
            json.put("openId", openId);
            return api.postForm("friend/add", json);
        }

        @Override
        protected void onPayload(JsonNode payload, JsonNode extras) {
            // The cached count changes only when the payload has friendCount, but the count view
            // refresh and the success toast happen for every payload.
            if(payload != null && payload.has("friendCount")) {
                int friendCount = api.parseField(payload, int.class, "friendCount");
                appModel.getUserSettingsCache().setFriendCount(friendCount);
            }
            refreshFriendsCount();
            toast.showResText(R.string.add_friend_success, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onError(Exception e) {
            toast.showResText(R.string.toast_invite_phone_error, Toast.LENGTH_SHORT);
        }
        
        /**
         * Use this overload; the plain execute() would post the form with null fields.
         */
        public void execute(String phoneNo, String snsType, String openId) {
            this.phoneNo = phoneNo;
            this.snsType = snsType;
            this.openId = openId;
            execute();
        }
    }
}
