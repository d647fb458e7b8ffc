/*
 * Builds circle and group selector popups, plus the privilege dialog they fall back on. Each
 * selector wraps the caller's CircleFeedClickHandler in its own handler. A feed item click first
 * loads the user's profile and privilege through UserProfileLoader. The click reaches the caller
 * only if that privilege allows the action; otherwise a dialog names the required level. The
 * circle selector also reports analytics events when the popup is abandoned and for the feed type
 * chosen.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.webview.WebViewActivity;
import com.qualeto.android.mimi.ui.widgets.CircleSelectorPopup;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.util.EventReporter;
import com.qualeto.android.mimi.util.UserProfileLoader;

public class DialogFactory {
    /**
     * Same as createCircleSelector, but shows the popup before returning it.
     */
    public static CircleSelectorPopup showCircleSelector(final Activity activity, final CircleFeedClickHandler handler) {
        CircleSelectorPopup popup = createCircleSelector(activity, handler);
        popup.show();
        return popup;
    }

    public static CircleSelectorPopup createCircleSelector(final Activity activity, final CircleFeedClickHandler handler) {
        CircleSelectorPopup popup = new CircleSelectorPopup(activity);
        popup.setBackgroundRes(R.drawable.ic_circle_selector_desc_secret);
        // The caller's handler receives item clicks only after the privilege check, along with
        // openCircleSplits; onCompleted and onFeedClicked are used here only for reporting.
        popup.setHost(new CircleFeedClickHandler(activity) {
            @Override
            public void onCompleted() {
                EventReporter.reportEvent(EventReporter.TrackEvent.ABANDON_CIRCLE_SELECTOR);
            }

            @Override
            public void onFeedClicked(FeedCircleSelection selectedFeedCircleSelection) {
                boolean isCircle = selectedFeedCircleSelection.getFeedType() == FeedType.CIRCLE;
                boolean isFriend = selectedFeedCircleSelection.getFeedType() == FeedType.FRIEND;
                boolean isOrganization = selectedFeedCircleSelection.getFeedType() == FeedType.ORGANIZATION;

                // Friend is checked first, then organization, then circle; a feed type matching
                // none of these reports nothing.
                if (isFriend) {
                    EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_SELECTOR_FRIEND);
                } else if (isOrganization) {
                    EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_SELECTOR_ORG);
                } else if (isCircle) {
                    EventReporter.reportEvent(EventReporter.TrackEvent.PUBLISH_SECRET_IN_SELECTOR_CIRCLE);
                }
            }

            @Override
            public void onFeedItemClick(final View view, final FeedCircleSelection selectedFeedCircleSelection) {
                // The view and selection are captured as final so the callback, which runs once
                // the profile is ready, can forward the original click.
                UserProfileLoader.getInstance().requireProfileAndPrivilege(activity, new UserProfileLoader.UserProfileCallback() {
                    @Override
                    public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                        if (privilege.isCanCreateSecret()) {
                            handler.onFeedItemClick(view, selectedFeedCircleSelection);
                        } else {
                            // The action label is inserted into the dialog message next to the
                            // required level.
                            showPrivilegeDialog(activity, privilege, "发表秘密");
                        }
                    }
                }, false);
            }

            @Override
            public void openCircleSplits(Circle.CircleType circleType) {
                handler.openCircleSplits(circleType);
            }
        });

        return popup;
    }

    public static CircleSelectorPopup createGroupSelector(final Activity activity, final CircleFeedClickHandler handler) {
        CircleSelectorPopup popup = new CircleSelectorPopup(activity);
        popup.setBackgroundRes(R.drawable.ic_circle_selector_desc_group);
        // Unlike the circle selector, only onFeedItemClick is overridden here, gated on the
        // group-chat privilege, and no events are reported.
        popup.setHost(new CircleFeedClickHandler(activity) {
            @Override
            public void onFeedItemClick(final View view, final FeedCircleSelection selectedFeedCircleSelection) {
                UserProfileLoader.getInstance().requireProfileAndPrivilege(activity, new UserProfileLoader.UserProfileCallback() {
                    @Override
                    public void onProfileReady(UserProfile userProfile, UserPrivilege privilege) {
                        if (privilege.isCanCreateGroupChat()) {
                            handler.onFeedItemClick(view, selectedFeedCircleSelection);
                        } else {
                            showPrivilegeDialog(activity, privilege, "发起群聊");
                        }
                    }
                }, false);
            }
        });
        return popup;
    }


    public static AlertDialog createPrivilegeDialog(final Activity activity, final UserPrivilege privilege, String action) {
        // Each dialog gets a fresh EventBus.
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, activity.getResources().getDisplayMetrics(), new EventBus());
        // The message string takes the privilege level and the action name as its two format
        // arguments.
        builder.setMessage(activity.getString(R.string.dialog_msg_privilege_validation__level_action, privilege.getLevel(), action));
        builder.setPositiveButton(R.string.dialog_btn_privilege_validation_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Confirming opens the app/credit path in the app's web view activity.
                WebViewActivity.startWithPath(activity, "app/credit");
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling finishes the hosting activity, not just the dialog, so the user
                // leaves the screen that asked for the action.
                activity.finish();
            }
        });

        return builder.create();
    }

    public static void showPrivilegeDialog(final Activity activity, final UserPrivilege privilege, String action) {
        AlertDialog dialog = createPrivilegeDialog(activity, privilege, action);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
