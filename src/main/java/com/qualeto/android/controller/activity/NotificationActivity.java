/*
 * Shows the user's notifications in a pull-to-refresh list. The list is fed by the shared
 * notification manager through an observer that is registered in onCreate and removed in
 * onDestroy. The observer's load-start, success and error callbacks drive the list's refresh
 * header, the adapter contents and whether the "no unread notifications" text is visible. Tapping
 * a row opens the secret screen, and its result prunes or updates notifications through the
 * manager. A one-time guidance overlay pointing at a row's "more" button is inflated from a stub
 * once enough loads with unread notifications have passed. Closing that overlay records it as
 * shown in preferences.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.controller.adapter.NotificationAdapter;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.manager.NotificationManager;
import com.qualeto.android.controller.observer.NotificationObserver;
import com.qualeto.android.controller.task.SecretOperationTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.NotificationResult;
import com.qualeto.android.model.entity.Notification;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.mimi.model.domain.mobile.MobileComment;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

public class NotificationActivity extends TrackedRoboActivity {
    /**
     * Intent extra key for the flag that is forwarded to notificationManager.reload in onCreate.
     */
    private static final String EXTRA_REFRESH = "refresh";
    public static final String EXTRA_SECRET_ID = "secretId";
    /**
     * Stays false when the intent carries no extras.
     */
    private boolean refresh;

    @InjectView(R.id.list)
    private XListView listView;

    @InjectView(R.id.empty)
    private TextView noUnreadNotifications;

    private NotificationAdapter notificationAdapter;
    @Inject
    private DisplayMetrics displayMetrics;

    private NotificationManager notificationManager;
    @Inject
    private ContextToast contextToast;
    /**
     * Created lazily on the first unsubscribe click and reused for every later one.
     */
    private SecretOperationTask secretOperationTask;

    /**
     * Null until the guidance stub is inflated, so onBackPressed checks it before reading its
     * visibility.
     */
    private View guidanceView;

    /**
     * One flag per guidance type, indexed by Constants.GuidanceType and persisted as a whole under
     * "mask_guidance".
     */
    private boolean[] maskGuidanceTypeShown;
    /**
     * Main-looper handler used only to delay showing the guidance overlay.
     */
    private Handler handler;

    public static void startFrom(Context context, boolean refresh) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(EXTRA_REFRESH, refresh);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grid_list);

        // Created here because the guidance runnable posted from the observer needs it.
        handler = new Handler(Looper.getMainLooper());
        notificationManager = ManagerCenter.getInstance().getNotificationManager();
        // Registered before reload below, so callbacks for that first load are delivered to this
        // activity.
        notificationManager.addObserver(notificationObserver);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            refresh = extras.getBoolean(EXTRA_REFRESH);
        }
        // Reads the stored flags, using a fresh array of COUNT false values as the default, and
        // runs the result through Utils.ensureArray with that same count before any index is used.
        maskGuidanceTypeShown = Utils.ensureArray(prefHelper.getPrivate(boolean[].class, "mask_guidance", new boolean[Constants.GuidanceType.COUNT]), Constants.GuidanceType.COUNT);

        // The adapter is given the screen width in pixels from the injected display metrics.
        notificationAdapter = new NotificationAdapter(this, displayMetrics.widthPixels);
        listView.setAdapter(notificationAdapter);
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull gesture asks the manager to refresh, while the first load in onCreate
                // uses reload.
                notificationManager.refresh();
            }
        });
        notificationManager.reload(refresh);
        setupEmptyViewAttribute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and data must then carry the edited secret under "secret".
        if (resultCode == RESULT_OK) {
            Secret secret = (Secret) data.getSerializableExtra("secret");
            // The intent flags describe which change was made to the secret
            if (Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_BLOCKED)
                    || Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_REMOVED)) {
                // Blocked or removed is checked first, so it wins when read or updated bits are
                // also set.
                notificationManager.removeNotificationBySecretId(secret.getId());
            } else if (Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_READ)
                    || Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_UPDATED)) {
                notificationManager.updateNotificationWithSecret(secret);
                // Reading a secret can clear the last unread notification, so the empty text is
                // re-evaluated here.
                Utils.setVisibility(noUnreadNotifications, notificationAdapter.hasUnread() ? View.GONE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first back press closes a visible guidance overlay, and only a later press finishes
        // the activity.
        if (guidanceView != null && guidanceView.getVisibility() != View.GONE) {
            clickOnCloseGuidance(null);
        } else {
            finish();
        }
    }

    private void setupEmptyViewAttribute() {
        // Styles the shared empty view as 20 dip text with its own color and message.
        noUnreadNotifications.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        noUnreadNotifications.setTextColor(getResources().getColor(R.color.no_unread_notifications));
        noUnreadNotifications.setText(R.string.no_unread_notifications);
    }

    /**
     * Takes a View so a layout click handler can call it; onBackPressed passes null.
     */
    public void clickOnCloseGuidance(View view) {
        Utils.startAnimation(guidanceView, AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out), View.GONE);
        maskGuidanceTypeShown[Constants.GuidanceType.NOTIFICATION] = true;
        prefHelper.savePrivate(maskGuidanceTypeShown, "mask_guidance");
        // Once the guidance is marked shown, the counter that delayed it is no longer needed and
        // is deleted.
        prefHelper.removePrivate("unsubscribe_notification_guidance_display_condition");

    }


    private NotificationObserver notificationObserver = new NotificationObserver() {

        @Override
        protected void onLoadStart(NotificationResult result) {
            NotificationManager.NotificationEvent event = result.getNotificationEvent();
            // Only RELOAD events start the list's refresh animation. Every load start hides the
            // empty text until a result arrives.
            if (event == NotificationManager.NotificationEvent.RELOAD) {
                listView.startRefresh();
            }
            Utils.setVisibility(noUnreadNotifications, View.GONE);
        }

        @Override
        protected void onLoadSuccess(NotificationResult result) {
            listView.setPullRefreshEnable(true);
            List<Notification> notifications = result.getNotifications();
            notificationAdapter.setNotifications(notifications);
            listView.stopRefresh();
            boolean hasUnreadSecret = notificationAdapter.hasUnread();
            Utils.setVisibility(noUnreadNotifications, hasUnreadSecret ? View.GONE : View.VISIBLE);
            // A successful load clears the stored unread count.
            prefHelper.removePrivate("unread_notification_count");

            if (hasUnreadSecret && !maskGuidanceTypeShown[Constants.GuidanceType.NOTIFICATION]) {
                final int unsubscribeNotificationGuidanceDisplayCondition = prefHelper.getPrivate(int.class, "unsubscribe_notification_guidance_display_condition", 0);
                // The guidance is only shown once enough loads with unread notifications have happened
                if (unsubscribeNotificationGuidanceDisplayCondition < 2) {
                    // Each qualifying load bumps the stored counter, so with values 0, 1 and 2 the
                    // overlay is scheduled on the third such load.
                    prefHelper.savePrivate(unsubscribeNotificationGuidanceDisplayCondition + 1, "unsubscribe_notification_guidance_display_condition");
                } else {
                    // Runs 500 ms later on the main looper. The checks inside cover the activity
                    // finishing or the list having no such child by then.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            // The row at child index 1 is the one the overlay points at. Without
                            // it nothing is shown and nothing is recorded, so a later load tries
                            // again.
                            View currentVisibleChild = listView.getChildAt(1);
                            if (currentVisibleChild == null) {
                                return;
                            }

                            // After inflation the stub leaves the hierarchy and this lookup
                            // returns null, so the overlay is inflated at most once per activity
                            // instance.
                            ViewStub guidanceStub = (ViewStub) findViewById(R.id.guidance_stub);
                            if (guidanceStub != null) {
                                guidanceView = guidanceStub.inflate();

                                ImageView indicator = (ImageView) guidanceView.findViewById(R.id.indicator);
                                indicator.setImageResource(R.drawable.ic_guidance_unsubscribe_notification);

                                ImageView moreImageView = (ImageView) currentVisibleChild.findViewById(R.id.left_notification).findViewById(R.id.more);
                                // Aligns the indicator with the row's "more" button using its
                                // position within its parent. For example, left 300 and padding 12
                                // give a left margin of 312.
                                int leftMargin = moreImageView.getLeft() + moreImageView.getPaddingLeft();
                                int topMargin = moreImageView.getTop();
                                LinearLayout.LayoutParams layoutParams = ((LinearLayout.LayoutParams) indicator.getLayoutParams());
                                layoutParams.leftMargin = leftMargin;
                                layoutParams.topMargin = topMargin;

                                TextView contentTextView = (TextView) guidanceView.findViewById(R.id.content);
                                contentTextView.setText(R.string.notification_guidance);

                                Utils.startAnimation(guidanceView, AnimationUtils.loadAnimation(
                                        getApplicationContext(), R.anim.fade_in), View.VISIBLE);
                            }
                        }
                    }, 500);
                }
            }
        }

        @Override
        protected void onLoadError(NotificationResult result) {
            // A server message is preferred, and the generic load-failed text is used when it is
            // null or empty.
            if (StringUtils.isNotEmpty(result.getErrMsg())) {
                contextToast.show(result.getErrMsg(), Toast.LENGTH_LONG);
            } else {
                contextToast.show(R.string.toast_load_failed, Toast.LENGTH_LONG);
            }
            // Pull-to-refresh is re-enabled and the header stopped just as on success, so the user
            // can retry.
            listView.setPullRefreshEnable(true);
            listView.stopRefresh();
            // The adapter keeps its previous notifications after an error, so the empty text
            // reflects them.
            Utils.setVisibility(noUnreadNotifications, notificationAdapter.hasUnread() ? View.GONE : View.VISIBLE);
        }
    };

    /**
     * The clicked row's tag holds its Notification. With new comments the secret screen opens at
     * the floor of the first one, otherwise without a floor.
     */
    public void clickOnSecret(View view) {
        Notification notification = (Notification) view.getTag();
        Secret secret = notification.getSecret();
        final List<MobileComment> comments = notification.getNewComments();
        if (Utils.isEmpty(comments)) {
            SecretActivity.startActivityForResult(this, secret.getId(), secret.getSource(), false);
        } else {
            SecretActivity.startActivityForResult(this, secret.getId(), secret.getSource(), comments.get(0).getFloor());
        }
    }

    /**
     * Shows a one-item popup anchored to the tapped view, and choosing that item sends an
     * unsubscribe request for the row's secret.
     */
    public void clickOnMore(View view) {
        final Notification notification = (Notification) view.getTag();
        final Secret secret = notification.getSecret();

        PopupMenu notificationMoreMenu = new PopupMenu(this, view);
        notificationMoreMenu.getMenu().add(R.string.menu_unsubscribe);
        notificationMoreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (secretOperationTask == null) {
                    secretOperationTask = new SecretOperationTask(NotificationActivity.this);
                }
                final SecretOperationTask.SecretOperationType type = SecretOperationTask.SecretOperationType.UNSUBSCRIBE;
                secretOperationTask.execute(type.path(), secret.getId(),
                        new HttpAsyncTaskCallback() {
                            @Override
                            public void onSuccess() {
                                contextToast.show(type.toastResId(), Toast.LENGTH_SHORT);
                                // Toggles the local subscribed flag rather than setting it to
                                // false, then lets the manager redraw the notification.
                                secret.setSubscribed(!secret.isSubscribed());
                                notificationManager.updateNotification(notification);
                            }
                        });
                return true;
            }
        });

        notificationMoreMenu.show();
    }

    @Override
    protected void onDestroy() {
        // Detaches the refresh listener and the observer and drops both references so the manager
        // stops calling into this activity.
        listView.setOnRefreshListener(null);
        notificationManager.deleteObserver(notificationObserver);
        notificationObserver = null;
        notificationManager = null;
        super.onDestroy();
    }

}
