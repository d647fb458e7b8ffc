/*
 * Shows the feed list for one circle, organization, tag, subject or the friend feed, and drives
 * the join, quit, subscribe, unsubscribe, share and publish actions for it. createIntent and start
 * put a FeedType and a Circle into the intent extras, and onCreate reads them back. setupFragment
 * then attaches a FeedListFragment or a SecretFeedsFragment under a tag equal to the feed type's
 * name. Callers push a participation status through updateParticipationStatus, and every menu
 * rebuild turns that status into action items and a bottom join/subscribe bar. Join and quit
 * results come back through CircleCategoryTask, and subscription results arrive as bus events;
 * each path updates the stored profile lists, flips participationStatus, saves settings and
 * rebuilds the menu.
 */
package com.qualeto.android.mimi.ui.activities.secret;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.CircleApi;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.ContactUploader;
import com.qualeto.android.mimi.task.CircleCategoryTask;
import com.qualeto.android.mimi.util.EventBusUtils;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.UserProfileLoader;
import com.qualeto.android.mimi.models.result.ContentResult;
import com.qualeto.android.mimi.models.result.TitleResult;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleParticipationStatus;
import com.qualeto.android.mimi.models.entities.circle.CircleStatus;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.ConfirmDialog;
import com.qualeto.android.mimi.ui.PrePermissionHelper;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.feeds.FeedListFragment;
import com.qualeto.android.mimi.ui.apdaters.DialogFactory;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.circle.OrgDetailActivity;
import com.qualeto.android.mimi.ui.activities.publish.PublishSecretActivity;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 某个圈子的所有细化feed
 */
public class CircleFeedsActivity extends BaseMimiActivity {

    private static final Logger LOGGER = LoggerFactory.getLogger(CircleFeedsActivity.class.getName());

    /**
     * Read from the intent in onCreate and dereferenced through name() in setupFragment, so the
     * intent must carry it; it picks the fragment class, the title, the fragment tag and which
     * menu actions appear.
     */
    private FeedType feedType;
    /**
     * Null when the intent has no usable "circle" extra, and circleId and circleName are then null
     * too.
     */
    private Circle circle;
    private String circleId;
    private String circleName;

    /**
     * Stays null until updateParticipationStatus is called; while it is null the menu holds at
     * most the publish icon and no join/subscribe bar is built.
     */
    private CircleParticipationStatus participationStatus;
    private TextView joinOrSubscribeButton;

    /**
     * Fetched only in updateParticipationStatus, and only for CAN_SUBSCRIBE or SUBSCRIBED; the
     * subscribe and unsubscribe paths call it directly.
     */
    private CircleApi circleApi;

    /**
     * The fragment shown in the container; joinOrQuitCircle pushes the updated circle into it when
     * it is a SecretFeedsFragment.
     */
    Fragment contentFragment;

    private ShareDialog shareDialog;

    /**
     * The extra keys "feedType" and "circle" must match the keys onCreate reads back.
     */
    public static Intent createIntent(final Context context, final FeedType feedType, final Circle circle) {
        Intent intent = new Intent(context, CircleFeedsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("feedType", feedType);
        bundle.putSerializable("circle", circle);
        intent.putExtras(bundle);
        return intent;
    }

    public static void start(final Context context, final FeedType feedType, final Circle circle) {
        context.startActivity(createIntent(context, feedType, circle));
    }
    /**
     * Inflated at most once, the first time a join or subscribe action is needed, and reused on
     * every later menu rebuild.
     */
    private View joinOrSubscribeView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for the ContentResult and TitleResult events handled by the onEvent methods;
        // onDestroy removes the registration.
        EventBusUtils.ensureRegistered(this);
        feedType = (FeedType) getIntent().getSerializableExtra("feedType");
        // Both the presence check and the null check must pass before the circle is cast and its
        // id and name are copied.
        if (getIntent().hasExtra("circle") && getIntent().getSerializableExtra("circle") != null) {
            circle = (Circle) getIntent().getSerializableExtra("circle");
            circleId = circle.getId();
            circleName = circle.getName();
        } else {
            circleId = null;
            circleName = null;
        }

        // The layout must be set before container is looked up, and container must exist before
        // onCreateOptionsMenu adds the bottom bar to it.
        setContentView(R.layout.activity_circle_feeds);
        container = (RelativeLayout) findViewById(R.id.container);
        setupFragment();
    }

    private void setupFragment() {
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction ft = fm.beginTransaction();
        // When the activity is recreated, the fragment manager may already hold a fragment under
        // this tag, so it is reused instead of a second one being added; the title is not set
        // again in that branch.
        contentFragment = fm.findFragmentByTag(feedType.name());
        if (contentFragment != null) {
            ft.replace(R.id.container, contentFragment, feedType.name()).commit();
        } else {
            // Only FRIEND uses FeedListFragment; every other feed type gets a SecretFeedsFragment.
            if (feedType == FeedType.FRIEND) {
                contentFragment = FeedListFragment.newInstance(this.feedType, circle);
                setTitle(R.string.label_friends);
            } else {
                if (feedType == FeedType.FRIEND_HOTEST) {
                    // The hot friend feed also shows the contact-upload prompt before its fragment
                    // is created.
                    showHotGuidance();
                }
                if (feedType == FeedType.FRIEND_HOTEST
                        || feedType == FeedType.CIRCLE_HOTEST
                        || feedType == FeedType.ORGANIZATION_HOTEST) {
                    setTitle(R.string.label_hot);
                } else if (feedType == FeedType.OUTSIDER) {
                    setTitle(R.string.label_outsider);
                }else {
                    // Falls back to the circle name, which is null when no circle was passed in.
                    setTitle(circleName);
                }
                contentFragment = SecretFeedsFragment.newInstance(this.feedType, circle);
            }



            ft.add(R.id.container, contentFragment, feedType.name()).commit();
        }
    }

    /**
     * Choosing the positive button uploads all contacts; the negative choice does nothing.
     */
    private void showHotGuidance() {
        PrePermissionHelper.showContactPrompt(
                this,
                displayMetrics,
                new EventBus(),
                new ConfirmDialog.ConfirmCallback() {
                    @Override
                    public void onPositive() {
                        ContactUploader.getInstance().upload(ContactUploader.UploadType.ALL);
                    }

                    @Override
                    public void onNegative() {
                    }
                }
        );
    }

    public void updateParticipationStatus(CircleParticipationStatus circleParticipationStatus) {
        this.participationStatus = circleParticipationStatus;
        // The API is fetched only for the two statuses whose menu actions call it. For example,
        // CAN_JOIN leaves circleApi as it was.
        if (circleApi == null &&
                (circleParticipationStatus == CircleParticipationStatus.CAN_SUBSCRIBE
                || circleParticipationStatus == CircleParticipationStatus.SUBSCRIBED)) {
            //沒有关注圈子，以及取消关注圈子
            circleApi = HandlerRegistry.getInstance().getCircleApi();
        }
        // Makes the system call onCreateOptionsMenu again, so the action items and the bottom bar
        // follow the new status.
        this.invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The publish icon is added for FRIEND, ORGANIZATION, CIRCLE, TAG and SUBJECT, whatever
        // the participation status.
        if (feedType == FeedType.FRIEND || feedType == FeedType.ORGANIZATION || feedType == FeedType.CIRCLE
                || feedType == FeedType.TAG || feedType == FeedType.SUBJECT) {
            addActionIcon("publish", R.drawable.ic_action_new_secret, R.string.action_publish_secret);
        }

        if (this.participationStatus == null) {
            return super.onCreateOptionsMenu(menu);
        }

        // Records which status action was added, so the code below can decide whether the bottom
        // bar shows.
        String actionKey = null;

        if (this.participationStatus == CircleParticipationStatus.CAN_JOIN) {
            //未加入圈子
            actionKey = "join";
            addActionItem(new ActionMenuItem(actionKey, 0, getString(R.string.menu_join)));
        } else if (this.participationStatus == CircleParticipationStatus.CAN_SUBSCRIBE) {
            actionKey = "subscribe";
            addActionItem(new ActionMenuItem(actionKey, 0, getString(R.string.menu_subscribe)));
        } else if (this.participationStatus == CircleParticipationStatus.JOINED) {
            actionKey = "quit";
            addActionItem(new ActionMenuItem(actionKey, 0, getString(R.string.menu_quit)));
        } else if (this.participationStatus == CircleParticipationStatus.SUBSCRIBED) {
            actionKey = "unsubscribe";
            addActionItem(new ActionMenuItem(actionKey, 0, getString(R.string.menu_unsubscribe)));
        } else if (this.participationStatus == CircleParticipationStatus.SET) {
            actionKey = "view";
            // The default label is used when the circle is not an OrganizationV2; for an
            // OrganizationV2, COMPANY gives "公司" and any other type gives "学校".
            String orgTypeName = "公司/学校";
            if (circle instanceof OrganizationV2) {
                OrganizationType type = ((OrganizationV2) circle).getType();
                orgTypeName = type == OrganizationType.COMPANY ? "公司" : "学校";
            }
            addActionItem(new ActionMenuItem("view", 0, getString(R.string.menu_view, orgTypeName)));
        }

        // The bottom bar shows only for the join and subscribe actions and is hidden for every
        // other status.
        if ("join".equals(actionKey) || "subscribe".equals(actionKey)) {
            // The bar and its listener are built once; later rebuilds only change its tag, text
            // and visibility.
            if (joinOrSubscribeButton == null) {
                if (joinOrSubscribeView == null) {
                    joinOrSubscribeView = LayoutInflater.from(this).inflate(R.layout.join_or_subscribe_button_layout, null);
                }
                joinOrSubscribeButton = (TextView) joinOrSubscribeView.findViewById(R.id.join_or_subscribe_button);

                joinOrSubscribeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tag = (String) v.getTag();
                        if ("join".equals(tag)) {
                            joinOrQuitCircle(circle);
                        }else if ("subscribe".equals(tag)) {
                            circleApi.subscribeCircle(CircleFeedsActivity.this, circleId);
                        }
                    }
                });

                // The bar is 45dp tall, pinned to the container's bottom and inserted at child
                // position 1.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(getResources().getDisplayMetrics(), 45.0F));
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                container.addView(joinOrSubscribeView, 1, layoutParams);
            }
            joinOrSubscribeButton.setTag(actionKey);
            joinOrSubscribeButton.setText("join".equals(actionKey) ? R.string.menu_join : R.string.menu_subscribe_circle);
            AppUtils.setVisibilityIfChanged(joinOrSubscribeView, View.VISIBLE);
        }else {
            AppUtils.setVisibilityIfChanged(joinOrSubscribeView, View.GONE);
        }

        // A locked organization hides the bar even when the status above made it visible.
        if (circle instanceof OrganizationV2 &&
                ((OrganizationV2) circle).getCircleStatus() == CircleStatus.LOCKED) {
            //被锁定的圈子，无法加入和关注
            AppUtils.setVisibilityIfChanged(joinOrSubscribeView, View.GONE);
        }

        // Only circle and organization feeds get a share action.
        if (feedType == FeedType.CIRCLE || feedType == FeedType.ORGANIZATION) {
            //圈子页面头部增加分享按钮
            addActionItem(new ActionMenuItem("share", 0, getString(R.string.menu_share)));
        }

        return super.onCreateOptionsMenu(menu);
    }

    private RelativeLayout container;

    /**
     * The share dialog is created on first use and reused afterwards.
     */
    private ShareDialog getShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, getResources().getDisplayMetrics(), new EventBus());
        }
        return shareDialog;
    }

    @Override
    public void onItemSelected(final ActionMenuItem item) {
        // Actions are dispatched by the key string given to ActionMenuItem in onCreateOptionsMenu.
        if ("publish".equals(item.getKey())) {
            publishSecret();
        } else if ("view".equals(item.getKey())) {
            OrgDetailActivity.start(this);
        }else if ("share".equals(item.getKey())) {
            // Shares a new Circle built only from the id and name, not the Circle passed in the
            // intent.
            getShareDialog().showCircleShare(new Circle(circleId, circleName));
            //圈子分享
            EventReporter.reportEvent(EventReporter.TrackEvent.SHARE_CIRCLE);
        }else if ("subscribe".equals(item.getKey())) {
            // circleApi is set only when the status was CAN_SUBSCRIBE or SUBSCRIBED, which are the
            // statuses that add this action and the unsubscribe action.
            circleApi.subscribeCircle(this, circleId);
        }else if ("unsubscribe".equals(item.getKey())) {
            circleApi.unsubscribeCircle(this, circleId);
        }else if ("join".equals(item.getKey()) || "quit".equals(item.getKey())) {
            // Join and quit act only in a CIRCLE feed; in other feed types these keys do nothing.
            if (feedType == FeedType.CIRCLE) {
                joinOrQuitCircle(circle);
            }
        }
    }

    private void joinOrQuitCircle(final Circle targetCircle) {
        // The direction is fixed when the call is made: JOINED or SET means leave, any other
        // status means join; start receives !leaving, so true asks to join.
        final boolean leaving = this.participationStatus == CircleParticipationStatus.JOINED
                || this.participationStatus == CircleParticipationStatus.SET;

        new CircleCategoryTask(this){

            @Override
            protected void onPayload(JsonNode payload, final JsonNode extras) {
                // A null list is replaced by a fresh list set on the profile. Removal depends on
                // Circle.equals matching the stored instance.
                List<Circle> joinedCircles = UserProfileLoader.getInstance().getProfile().getJoinedCircles();
                if (joinedCircles == null) {
                    joinedCircles = new ArrayList<Circle>();
                    UserProfileLoader.getInstance().getProfile().setJoinedCircles(joinedCircles);
                }
                if (leaving) {
                    joinedCircles.remove(targetCircle);
                }else {
                    joinedCircles.add(targetCircle);
                }

                // After a reply, JOINED or SET becomes CAN_JOIN, and any other status becomes
                // JOINED.
                participationStatus = leaving ? CircleParticipationStatus.CAN_JOIN : CircleParticipationStatus.JOINED;
                // Saves the changed joined-circle list along with the user settings.
                userService.saveUserSettings();
                if (contentFragment instanceof SecretFeedsFragment) {
                    ((SecretFeedsFragment) contentFragment).setCircle(targetCircle);
                }
                // Rebuilds the menu so the join or quit action follows the new status.
                invalidateOptionsMenu();
            }
        }.start(targetCircle.getId(), !leaving);

    }

    private void publishSecret() {
        final FeedCircleSelection fcs;
        // FRIEND and ORGANIZATION get their own selection, and every other feed type, such as TAG
        // or SUBJECT, is published as a CIRCLE selection with the crowd tracking event.
        if (feedType == FeedType.FRIEND) {
            EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_FRIEND);
            // The friend selection carries a circle with a null id and a fixed display name.
            fcs = new FeedCircleSelection(FeedType.FRIEND, new Circle(null, "朋友圈"));
        }else if(feedType == FeedType.ORGANIZATION){
            EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_ORG);
            fcs = new FeedCircleSelection(FeedType.ORGANIZATION, circle);
        } else {
            EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_CROWD);
            fcs = new FeedCircleSelection(FeedType.CIRCLE, circle);
        }

        // The privilege check runs after the profile and privilege are loaded; the selection built
        // above is handed to the click handler, which routes it to the matching publish screen.
        UserProfileLoader.getInstance().requireProfileAndPrivilege(this, new UserProfileLoader.UserProfileCallback() {
            @Override
            public void onProfileReady(final UserProfile userProfile, final UserPrivilege userPrivilege) {
                if (userPrivilege.isCanCreateSecret()) {
                    new CircleFeedClickHandler(CircleFeedsActivity.this) {
                        @Override
                        public void onFeedItemClick(final View view, final FeedCircleSelection feedCircleSelection ) {
                            switch ( feedCircleSelection.getFeedType() ) {
                                case FRIEND:
                                    PublishSecretActivity.startWithGuidance(CircleFeedsActivity.this, null,
                                            null, null, FeedType.FRIEND);
                                    break;
                                case ORGANIZATION:{
                                    // The organization case takes its id and name from the app
                                    // organization held by userService, not from the selection's
                                    // circle.
                                    PublishSecretActivity.startForCircleImage(CircleFeedsActivity.this, userService.getAppOrganization().getId(),
                                            userService.getAppOrganization().getName(), null, FeedType.ORGANIZATION);
                                    break;
                                }
                                case CIRCLE: {
                                    PublishSecretActivity.startForCircleImage(CircleFeedsActivity.this, feedCircleSelection.getCircle().getId(),
                                            feedCircleSelection.getCircle().getName(), null, FeedType.CIRCLE);
                                    break;
                                }
                                case CROWD: {
                                    PublishSecretActivity.startForCircleImage(CircleFeedsActivity.this, feedCircleSelection.getCircle().getId(),
                                            feedCircleSelection.getCircle().getName(), null, FeedType.CROWD);
                                    break;
                                }
                            }
                        }
                    }.handleFeedClick(null, fcs);
                } else {
                    // Users without the create-secret privilege get a privilege dialog instead of
                    // the publish screen.
                    DialogFactory.showPrivilegeDialog(CircleFeedsActivity.this, userPrivilege, "发表秘密");
                }
            }
        }, false);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results refresh the fragment, which is found again by its feed-type tag.
        if (resultCode == RESULT_OK) {
            Fragment sfFragment = getSupportFragmentManager().findFragmentByTag(feedType.name());
            if (sfFragment != null) {
                // Request code 0 refreshes a SecretFeedsFragment, and request code 7 reloads the
                // list only when the fragment is a FeedListFragment.
                if (requestCode == 0) {
                    ((SecretFeedsFragment)sfFragment).refreshFeeds();
                } else if (requestCode == 7) {
                    if (sfFragment instanceof FeedListFragment) {
                        ((FeedListFragment) sfFragment).reloadFeeds();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregisterIfRegistered(this);
    }

    /**
     * On failure, shows the server's message, or the generic failure text when the message is
     * empty. On success, the circle is removed from the stored subscribed list when the status was
     * SUBSCRIBED and added otherwise, and the status flips between SUBSCRIBED and CAN_SUBSCRIBE.
     */
    public void onEvent(final ContentResult subscriptionResult) {
        //关注圈子
        if (!subscriptionResult.isSuccess()) {
            if (TextUtils.isEmpty(subscriptionResult.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(subscriptionResult.getMessage(), Toast.LENGTH_LONG);
            }
            return;
        }
        final boolean wasSubscribed = participationStatus == CircleParticipationStatus.SUBSCRIBED;
        final List<Circle> subscribedCircles = userService.getUserSettings().getProfile().getSubscribedCircles();
        if (wasSubscribed) {
            subscribedCircles.remove(circle);
        } else {
            subscribedCircles.add(circle);
        }
        participationStatus = wasSubscribed ? CircleParticipationStatus.CAN_SUBSCRIBE : CircleParticipationStatus.SUBSCRIBED;
        userService.saveUserSettings();
        invalidateOptionsMenu();
    }

    /**
     * On success, removes the first subscribed circle whose id equals circleId, matching by id
     * rather than by equals, then flips the status: SUBSCRIBED becomes CAN_SUBSCRIBE and any other
     * status becomes SUBSCRIBED. On failure, shows the same toasts as the ContentResult handler.
     */
    public void onEvent(final TitleResult unSubscriptionResult) {
        //取消关注圈子
        if (unSubscriptionResult.isSuccess()) {
            List<Circle> subscribedCircles = userService.getUserSettings().getProfile().getSubscribedCircles();
            Iterator <Circle> it = subscribedCircles.iterator();
            while (it.hasNext()) {
                // This local variable hides the circle field inside the loop.
                Circle circle = it.next();
                if (TextUtils.equals(circle.getId(), circleId)) {
                    it.remove();
                    // Stops after the first match, so a duplicate entry with the same id stays in
                    // the list.
                    break;
                }
            }
            participationStatus = participationStatus == CircleParticipationStatus.SUBSCRIBED ? CircleParticipationStatus.CAN_SUBSCRIBE : CircleParticipationStatus.SUBSCRIBED;
            // Saves the shortened subscribed list before the menu is rebuilt.
            userService.saveUserSettings();
            invalidateOptionsMenu();
        } else {
            if (TextUtils.isEmpty(unSubscriptionResult.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(unSubscriptionResult.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }
}
