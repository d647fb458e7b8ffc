/*
 * Invite screen that lists social and contact invite channels and shows the friend count kept in
 * private prefs. It also handles a deep link carrying pno, snsType and openId by posting a
 * friend-add request. Tapping a channel builds a share link from the stored phone number, loading
 * the invitation first when no number is stored. A later config fetch rebuilds the list when the
 * free-SMS flag changes. Back and home both open navigation when this is the last live activity.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.controller.BaseShareOutsideController;
import com.qualeto.android.controller.ShareControllerFactory;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.controller.task.LoadInvitationTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.model.domain.InviteMenuItem;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.InviteList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class InviteActivity extends TrackedRoboActivity {

    /**
     * Channels in the "by socials" group, shown in this order.
     */
    private static final InviteMenuItem[] SOCIALS = new InviteMenuItem[] { InviteMenuItem.WEIXIN_TIMELINE,
            InviteMenuItem.WEIXIN_MESSAGE, InviteMenuItem.QZONE, InviteMenuItem.QQ };
    /**
     * Contact channels. ANONYMOUS is left out by initInviteList when free SMS invitations are off.
     */
    private static final InviteMenuItem[] CONTACTS = new InviteMenuItem[] {
            InviteMenuItem.ANONYMOUS, InviteMenuItem.SMS
    };

    @InjectView(R.id.invite_list)
    private InviteList inviteListView;

    @InjectView(R.id.friends_count)
    private TextView friendsCountView;

    /**
     * Created on first use by getLoadInvitationTask and reused by onCreate, onNewIntent and
     * channel clicks.
     */
    private LoadInvitationTask loadInvitationTask;

    private ShareControllerFactory shareFactory;

    private String shareContent;

    private AppConfigModule configModule;

    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, InviteActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.older_activity_invite);

        // The config is read once at once so the list can be built right away. The async fetch
        // below may then change the free-SMS flag in this same object.
        configModule = AppConfigManager.getInstance(this).getConfigModule();
        shareContent = getString(R.string.invite_share_content);
        initInviteList();

        // A friend is added only when both pno and snsType are non-empty. openId may be missing
        // and is sent as it is.
        if (getIntent().getData() != null) {
            String pno = getIntent().getData().getQueryParameter("pno");
            String snsType = getIntent().getData().getQueryParameter("snsType");
            String openId = getIntent().getData().getQueryParameter("openId");
            if (StringUtils.isNotEmpty(pno) && StringUtils.isNotEmpty(snsType)) {
                new AddFriendTask(this).execute(pno, snsType, openId);
            }
        }
        // Shows the saved count at once, then refreshes it after the invitation load succeeds.
        updateFriendCount();
        getLoadInvitationTask().execute(new LoadInvitationTask.OnLoadInvitationTaskCallback() {
            @Override
            public void onLoadSuccess(String phoneNumber) {
                updateFriendCount();
            }
        });

        AppConfigManager.getInstance(this).asyncGetConfigModule(new AppConfigManager.ConfigCallback() {
            @Override
            public void onFinish(AppConfigModule cacheConfigModule) {
                // Only the free-SMS flag is compared. When it differs, the flag is copied into
                // configModule and the list is rebuilt. removeAllViews is needed because
                // initInviteList appends, and without it every section would appear twice.
                if (configModule.isFreeSmsInvitationEnabled() != cacheConfigModule
                        .isFreeSmsInvitationEnabled()) {
                    configModule.setFreeSmsInvitationEnabled(cacheConfigModule
                            .isFreeSmsInvitationEnabled());
                    inviteListView.removeAllViews();
                    initInviteList();
                }
            }
        });
    }

    private void initInviteList() {
        inviteListView.add(getString(R.string.title_invite_by_socials), Arrays.asList(SOCIALS));
        inviteListView.setItemClickListener(new InviteList.OnInviteItemClickListener() {
            @Override
            public void onClick(final InviteMenuItem item) {
                // Uses the phone number saved under "phoneNumber". If none is saved, the
                // invitation is loaded and sharing waits for its success callback, which passes
                // the number.
                String phoneNumber = prefHelper.getPrivate(String.class, "phoneNumber", null);
                if (phoneNumber != null) {
                    share(item, phoneNumber);
                } else {
                    getLoadInvitationTask().execute(new LoadInvitationTask.OnLoadInvitationTaskCallback() {
                        @Override
                        public void onLoadSuccess(String phoneNumber) {
                            share(item, phoneNumber);
                        }
                    });
                }
            }
        });
        // Inserts the discover list header layout between the social group and the contact group.
        inviteListView.addView(getLayoutInflater().inflate(R.layout.discover_list_header, inviteListView, false));
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
        // remove on it would throw UnsupportedOperationException.
        List<InviteMenuItem> contacts = new ArrayList<InviteMenuItem>(
                Arrays.asList(CONTACTS));

        if (!configModule.isFreeSmsInvitationEnabled()) {
            contacts.remove(InviteMenuItem.ANONYMOUS);
        }

        inviteListView.add(getString(R.string.title_invite_by_contact),
                contacts);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent rather than the one that
        // first started the activity.
        setIntent(intent);
        if (intent.getData() != null) {
            String pno = intent.getData().getQueryParameter("pno");
            String snsType = intent.getData().getQueryParameter("snsType");
            String openId = intent.getData().getQueryParameter("openId");
            if (StringUtils.isNotEmpty(pno) && StringUtils.isNotEmpty(snsType)) {
                new AddFriendTask(this).execute(pno, snsType, openId);
            }
        }
        // Reloads the invitation with a null callback, so no follow-up runs after it loads.
        getLoadInvitationTask().execute(null);
    }

    @Override
    protected void onHomePressed() {
        // Opens navigation with the default load type when no other activity is alive, then goes
        // home as usual.
        if (activityService.isLastAlive()) {
            NavigationActivity.startFrom(this, NavigationActivity.LOAD_DATA_TYPE_DEFAULT);
        }
        super.onHomePressed();
    }

    @Override
    public void onBackPressed() {
        if (activityService.isLastAlive()) {
            NavigationActivity.startFrom(this, NavigationActivity.LOAD_DATA_TYPE_DEFAULT);
        }
        super.onBackPressed();
    }

    private ShareControllerFactory getShareFactory() {
        if (shareFactory == null)
            shareFactory = new ShareControllerFactory(this);
        return shareFactory;
    }

    private void share(InviteMenuItem item, String phoneNumber) {
        // Built as the friend-add prefix, then the phone number, then "?snsType=" and the item
        // name. For example, prefix "P", number "123" and QQ give "P123?snsType=QQ".
        String shareUrl = configModule.getFriendAddSharePrefix() + phoneNumber + "?snsType=" + item.name();
        ShareType shareType = ShareType.FRIEND;
        switch (item) {
            // Each social item maps to its own ShareAction, except WEIXIN_MESSAGE, which maps to
            // WEIXIN_FRIEND. Each cast expects the factory to return a BaseShareOutsideController.
            case WEIXIN_TIMELINE:
                ((BaseShareOutsideController) getShareFactory()
                        .getControllerByType(ShareAction.WEIXIN_TIMELINE)).share(shareType,
                        ShareAction.WEIXIN_TIMELINE, shareUrl, shareContent);
                break;
            case WEIXIN_MESSAGE:
                ((BaseShareOutsideController) getShareFactory()
                        .getControllerByType(ShareAction.WEIXIN_FRIEND)).share(shareType,
                        ShareAction.WEIXIN_FRIEND, shareUrl, shareContent);
                break;
            case QZONE:
                ((BaseShareOutsideController) getShareFactory()
                        .getControllerByType(ShareAction.QZONE)).share(shareType,
                        ShareAction.QZONE, shareUrl, shareContent);
                break;
            case QQ:
                ((BaseShareOutsideController) getShareFactory()
                        .getControllerByType(ShareAction.QQ)).share(shareType,
                        ShareAction.QQ, shareUrl, shareContent);
                break;
            case ANONYMOUS:
                ((BaseShareOutsideController) getShareFactory()
                        .getControllerByType(ShareAction.ANONYMOUS_SMS)).share(
                        ShareType.FRIEND, ShareAction.ANONYMOUS_SMS,
                        shareUrl, shareContent);
                break;
            // SMS ignores the phone-based link. It shares the app's general invitation URL and app
            // description instead.
            case SMS:
                ((BaseShareOutsideController) getShareFactory()
                        .getControllerByType(ShareAction.SMS)).share(ShareType.FRIEND,
                        ShareAction.SMS, configModule.getInvitationShareUrl(),
                        getString(R.string.description_share_app));
                break;
        }
    }

    private void updateFriendCount() {
        // Defaults to 0 when no count has been saved.
        int friendCount = prefHelper.getPrivate(int.class,
                "friendCount", 0);
        friendsCountView.setText(Utils.getFriendCountDesc(this, friendCount));
    }

    private LoadInvitationTask getLoadInvitationTask() {
        if (loadInvitationTask == null) {
            // The subclass calls super first, so the base task keeps its behaviour, and only adds
            // the title-bar spinner around each run.
            loadInvitationTask = new LoadInvitationTask(this, false) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setProgressBarIndeterminateVisibility(true);
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setProgressBarIndeterminateVisibility(false);
                }
            };
        }
        return loadInvitationTask;
    }

    /**
     * Posts a friend-add request to "friend/add". The public execute overload must be used,
     * because it stores the three values that call() sends.
     */
    private class AddFriendTask extends HttpAsyncTask {

        private static final String PATH = "friend/add";
        private String pno;
        private String snsType;
        private String openId;

        protected AddFriendTask(Context context) {
            super(context);
        }

        @Override
        public JsonNode call() throws Exception {
            Map<String, Object> httpParams = new HashMap<String, Object>();
            httpParams.put("pno", pno);
            httpParams.put("snsType", snsType);
            httpParams.put("openId", openId);
            return httpHelper.post(PATH, httpParams);
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            // After success the saved count goes up by one locally. For example, 4 becomes 5 and
            // the label is redrawn.
            int friendCount = prefHelper.getPrivate(int.class, "friendCount", 0);
            prefHelper.savePrivate(friendCount + 1, "friendCount");
            updateFriendCount();
            contextToast.show(R.string.add_friend_success, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onClientError(int status, int code, String msg) {
            // Shows the server's message when one is given, and falls back to the base handling
            // when msg is null.
            if (msg != null) {
                contextToast.show(msg, Toast.LENGTH_SHORT);
            } else {
                super.onClientError(status, code, msg);
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            // Any failure handled here shows the same invite error toast.
            contextToast.show(R.string.toast_invite_phone_error, Toast.LENGTH_SHORT);
        }

        public void execute(String pno, String snsType, String openId) {
            // The fields are set before execute() so that call() reads this request's values.
            this.pno = pno;
            this.snsType = snsType;
            this.openId = openId;
            execute();
        }
    }
}
