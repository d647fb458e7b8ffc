/*
 * Lists the user's notifications and routes taps and long presses by notification type. The
 * activity registers an observer with the shared NotificationHandler. Its cancelled, success and
 * failure callbacks drive the pull-to-refresh list, its adapter and the empty view. Taps open the
 * secret, comment, survey or circle feed screen, and long presses open a one-entry menu to
 * subscribe, unsubscribe or drop a survey. Results from child screens, and survey unsubscribe
 * events from the event bus, are passed back to the handler so it can update or remove entries.
 */
package com.qualeto.android.mimi.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.NotificationHandler;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.notification.CircleChangeNotification;
import com.qualeto.android.mimi.models.entities.notification.Notification;
import com.qualeto.android.mimi.models.entities.notification.NotificationResult;
import com.qualeto.android.mimi.models.entities.notification.SecretNotification;
import com.qualeto.android.mimi.models.entities.notification.SurveyNotification;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.models.result.NoticeResult;
import com.qualeto.android.mimi.models.observers.NotificationObserver;
import com.qualeto.android.mimi.task.OperationResult;
import com.qualeto.android.mimi.task.OperationTask;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.activities.secret.CommentDetailActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.apdaters.NotificationAdapter;
import com.qualeto.android.mimi.ui.OnViewClickListener;
import com.qualeto.android.mimi.ui.OnViewLongClickListener;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.EventBusUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NotificationActivity extends BaseMimiActivity {
    private TextView emptyView;
    private XListView listView;
    private NotificationHandler notificationHandler;
    private NotificationAdapter adapter;
    private ItemsDialogBuilder optionsDialog;
    private boolean shouldRefresh;
    private OperationResult operation;

    /**
     * Receives load outcomes from the notification handler; it is deleted from the handler and set
     * to null in onDestroy.
     */
    private NotificationObserver observer = new NotificationObserver() {
        @Override
        protected void onCancelled(NotificationResult result) {
            // A RELOAD event shows the refresh indicator. The empty view is hidden for every
            // cancelled event, whatever its kind.
            NotificationHandler.NotificationEvent event = result.getNotificationEvent();
            if (event == NotificationHandler.NotificationEvent.RELOAD) {
                listView.startRefresh();
            }
            AppUtils.setVisibilityIfChanged(emptyView, View.GONE);
        }

        @Override
        protected void onSuccess(NotificationResult result) {
            listView.stopRefresh();
            List<Notification> notifications = result.getNotifications();
            // The handler's list replaces the adapter contents as a whole, and an empty list shows
            // the empty view instead.
            adapter.setItems(notifications);
            listView.setPullLoadEnable(true);
            AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(notifications) ? View.VISIBLE : View.GONE);
            // This runs only on success, so a failed load leaves the stored unread count in place.
            settingsStore.removeUserValue("unread_notification_count");
        }

        @Override
        protected void onFailed(NotificationResult result) {
            // The server's message is preferred; the generic load-failure text is used when it is
            // empty.
            if (StringUtils.isNotEmpty(result.getErrMsg())) {
                toastHelper.showText(result.getErrMsg(), Toast.LENGTH_LONG);
            } else {
                toastHelper.showResText(R.string.toast_load_failed, Toast.LENGTH_LONG);
            }
            listView.stopRefresh();
            listView.setPullLoadEnable(true);
            // The empty view is decided from the items already in the adapter, so a failed refresh
            // keeps an earlier list on screen instead of showing the empty text.
            AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(adapter.getItems()) ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * The refresh value travels as the "refresh" extra and is later handed to markAllRead.
     */
    public static void start(Context context, boolean refresh) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra("refresh", refresh);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_vertical_list);
        EventBusUtils.ensureRegistered(this);
        initViews();
        notificationHandler = HandlerRegistry.getInstance().getNotificationHandler();
        notificationHandler.addObserver(observer);

        Bundle bundle = getIntent().getExtras();
        // When there are no extras, shouldRefresh keeps its default of false.
        if (bundle != null) {
            shouldRefresh = bundle.getBoolean("refresh");
        }
        adapter = new NotificationAdapter(this);
        // Taps dispatch on the runtime type of the notification stored in the row's item_tag.
        // Survey and circle-change items are marked read and the list is redrawn before the app
        // leaves the screen. Secret items are not marked read here, and any other type does
        // nothing.
        adapter.setOnItemClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                Notification notification = (Notification) view.getTag(R.id.item_tag);
                if (notification instanceof SecretNotification) {
                    // This may be null, in which case openSecretNotification picks the destination
                    // from the notification's new comments.
                    Comment comment = (Comment) view.getTag(R.id.item_tag_extra);
                    openSecretNotification((SecretNotification) notification, comment);
                } else if (notification instanceof SurveyNotification) {
                    notification.setRead(true);
                    adapter.notifyDataSetChanged();
                    SurveyDetailActivity.startSurvey(NotificationActivity.this, ((SurveyNotification) notification).getSurvey());
                } else if (notification instanceof CircleChangeNotification) {
                    notification.setRead(true);
                    adapter.notifyDataSetChanged();
                    // A circle change leads to the circle feed of the user's app organization, not
                    // to anything carried by the notification itself.
                    OrganizationV2 org = userService.getAppOrganization();
                    CircleFeedsActivity.start(NotificationActivity.this, FeedType.CIRCLE, org);
                }
            }
        });
        // The long press is consumed (returns true) only for secret and survey items; every other
        // type returns false.
        adapter.setOnItemLongClickListener(new OnViewLongClickListener() {
            @Override
            public boolean onViewLongClick(View view) {
                Notification notification = (Notification) view.getTag(R.id.item_tag);
                if (notification instanceof SecretNotification) {
                    showSecretMenu((SecretNotification) notification);
                    return true;
                } else if (notification instanceof SurveyNotification) {
                    showSurveyMenu((SurveyNotification) notification);
                    return true;
                }
                return false;
            }
        });
        listView.setAdapter(adapter);
        // A pull asks the handler for fresh notifications, and the list is then updated from the
        // observer callbacks.
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                notificationHandler.refreshNotifications();
            }
        });

        // This runs after the observer is registered and the adapter is attached, so anything the
        // handler reports can be shown. shouldRefresh is passed through unchanged.
        notificationHandler.markAllRead(shouldRefresh);

        // Only the text style and message are set here; the empty view's visibility is left to the
        // observer callbacks.
        showEmptyMessage();
    }

    private void initViews() {
        listView = (XListView) findViewById(R.id.list);
        emptyView = (TextView) findViewById(R.id.empty);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and the returned intent must carry a "secret" extra. Bits 8
        // and 4 (remove) are tested before bits 1 and 2 (update), so removal wins. For example,
        // flags 9 contain bit 8 and remove the notification even though bit 1 is also set.
        if (resultCode == RESULT_OK) {
            Secret secret = (Secret) data.getSerializableExtra("secret");
            int flags = data.getFlags();
            if (AppUtils.hasFlag(flags, 8) || AppUtils.hasFlag(flags, 4)) {
                notificationHandler.removeNotification(secret.getId());
            } else if (AppUtils.hasFlag(flags, 1) || AppUtils.hasFlag(flags, 2)) {
                notificationHandler.updateSecret(secret);
            }
        }
    }

    private void showEmptyMessage() {
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        emptyView.setTextColor(getResources().getColor(R.color.secret_vertical_item_empty));
        emptyView.setText(R.string.no_notifications);
    }

    @Override
    protected void onDestroy() {
        // The observer is deleted and set to null so handler events after destruction no longer
        // reach this activity's views. Unregistering from the event bus stops NoticeResult
        // deliveries.
        EventBusUtils.unregisterIfRegistered(this);
        listView.setOnRefreshListener(null);
        notificationHandler.deleteObserver(observer);
        observer = null;
        super.onDestroy();
    }

    /**
     * An explicit comment opens its detail screen. With no comment and no new comments, the secret
     * opens normally. Otherwise the first new comment decides: it opens comment detail if it has a
     * replied scoped user, and otherwise the secret opens at that comment's floor.
     */
    private void openSecretNotification(SecretNotification notification, Comment comment) {
        Secret secret = notification.getSecret();
        if (comment != null) {
            CommentDetailActivity.start(this, secret.getId(), comment.getId(), FeedType.ALL);
        } else {
            List<Comment> comments = notification.getNewComments();
            if (AppUtils.isCollectionEmpty(comments)) {
                SecretActivity.start(this, secret.getId(), FeedType.ALL, false);
            } else {
                comment = comments.get(0);
                if (comment.getRepliedScopedUser() != null) {
                    CommentDetailActivity.start(this, secret.getId(), comment.getId(), FeedType.ALL);
                } else {
                    SecretActivity.startAtFloor(this, secret.getId(), comment.getFloor());
                }
            }
        }
    }

    /**
     * The menu has a single entry under key 0, so the selected index is ignored. isSubscribed is
     * captured when the menu opens; onDone flips the secret's flag to the opposite value and
     * pushes the changed notification back to the handler.
     */
    private void showSecretMenu(final SecretNotification notification) {
        ItemsDialogBuilder dialog = getOptionsDialog();
        final Secret secret = notification.getSecret();
        final boolean isSubscribed = secret.isSubscribed();
        SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
        items.put(0, isSubscribed ? R.string.menu_unsubscribe : R.string.menu_subscribe);
        dialog.showItems(items,
                new ItemsDialogBuilder.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int item) {
                        // One OperationResult is created on first use and shared by later menu
                        // actions.
                        if (operation == null) {
                            operation = new OperationResult(NotificationActivity.this);
                        }
                        // The chosen enum value supplies both the request path and the toast text
                        // shown when the operation completes.
                        final OperationResult.ErrorInfo action = isSubscribed ? OperationResult.ErrorInfo.UNSUBSCRIBE : OperationResult.ErrorInfo.SUBSCRIBE;
                        operation.start(action.getPath(), secret.getId(), new OperationTask.OperationCallback() {
                            @Override
                            public void onDone() {
                                toastHelper.showResText(action.getMessageRes(), Toast.LENGTH_SHORT);
                                secret.setSubscribed(!isSubscribed);
                                notificationHandler.updateNotification(notification);
                            }
                        });
                    }
                });
        dialog.show();
    }

    /**
     * Unsubscribing changes nothing locally here; the notification is removed only when a
     * successful NoticeResult event arrives.
     */
    private void showSurveyMenu(final SurveyNotification notification) {
        ItemsDialogBuilder dialog = getOptionsDialog();
        final Survey survey = notification.getSurvey();
        SimpleArrayMap<Integer, Integer> items = new SimpleArrayMap<Integer, Integer>();
        items.put(0, R.string.menu_unsubscribe);
        dialog.showItems(items,
                new ItemsDialogBuilder.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(int item) {
                        HandlerRegistry.getInstance().getSurveyApi().unsubscribe(NotificationActivity.this, survey.getId());
                    }
                });
        dialog.show();
    }

    /**
     * The dialog is built once and reused by both menus, and its title is set only when it is
     * created.
     */
    private ItemsDialogBuilder getOptionsDialog() {
        if (optionsDialog == null) {
            optionsDialog = new ItemsDialogBuilder(this, displayMetrics, eventBus);
            optionsDialog.setTitle(R.string.dialog_title_notification);
        }
        return optionsDialog;
    }

    /**
     * Delivered on the main thread through the event bus registration made in onCreate.
     */
    public void onEventMainThread(NoticeResult result) {
        if (!result.isSuccess()) {
            // An empty message falls back to the generic failure text. On success, the unsubscribed survey's
            // notification is removed from the store.
            if (TextUtils.isEmpty(result.getMessage())) {
                toastHelper.showResText(R.string.toast_operation_failed, Toast.LENGTH_LONG);
            } else {
                toastHelper.showText(result.getMessage(), Toast.LENGTH_LONG);
            }
        } else {
            toastHelper.showResText(R.string.toast_unsubscribe_survey, Toast.LENGTH_SHORT);
            notificationHandler.removeSurveyNotification(result.getNotice());
        }
    }
}
