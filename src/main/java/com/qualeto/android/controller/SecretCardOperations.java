/*
 * Holds the shared click handling for a secret card's like, chat and "more" buttons, reading the
 * card's Secret from the clicked button's parent view. The "more" popup leads to sharing,
 * subscription changes, removal or report/block, each confirmed through a dialog where needed.
 * Server actions go through one lazily created SecretOperationTask, and each success ends in an
 * abstract callback. A subclass implements those callbacks to update its own list or screen.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.qualeto.android.controller.activity.SingleChatActivity;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.task.SecretOperationTask;
import com.qualeto.android.controller.task.SecretOperationTask.SecretOperationType;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.ContextToast;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;

import roboguice.event.EventManager;

public abstract class SecretCardOperations {

    private Activity activity;
    private DisplayMetrics displayMetrics;
    private EventManager eventManager;
    /**
     * Created on first use by getSecretOperationTask and then reused for every subscribe,
     * unsubscribe, remove and block request from this instance.
     */
    private SecretOperationTask secretOperationTask;
    /**
     * Created on first share by getShareDialogBuilder and reused for later shares from this
     * instance.
     */
    private ShareDialogBuilder shareDialogBuilder;
    private ContextToast contextToast;

    public SecretCardOperations(Activity activity, DisplayMetrics displayMetrics, EventManager eventManager, ContextToast contextToast) {
        this.activity = activity;
        this.displayMetrics = displayMetrics;
        this.eventManager = eventManager;
        this.contextToast = contextToast;
    }

    public void onLikeSecret(View view) {
        // The Secret comes from the parent view's R.id.card_tag tag, so the button must sit
        // directly inside the card view that carries that tag.
        final Secret secret = (Secret) ((View) view.getParent()).getTag(R.id.card_tag);

        FeedManager feedManager = ManagerCenter.getInstance().getFeedManager();
        // The subclass is only told about the change when reverseLikeSecretState returns true; a
        // false result leaves the card untouched.
        if (feedManager.reverseLikeSecretState(secret)) {
            onLikeSecretCallback(secret);
        }
    }

    public void onChat(View view) {
        Secret secret = (Secret) ((View) view.getParent()).getTag(R.id.card_tag);

        // The chat is seeded from the secret's id, content, image and source, with null as the
        // first argument and false as the last.
        MobileSecretChat secretChat = new MobileSecretChat(null, secret.getId(),
                secret.getContent(), secret.getImageUrl(), secret.getSource(),
                false);
        SingleChatActivity.startFrom(activity, secretChat, null);
    }

    public void onMore(View view) {
        final Secret secret = (Secret) ((View) view.getParent()).getTag(R.id.card_tag);

        PopupMenu secretMoreMenu = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = secretMoreMenu.getMenuInflater();
        inflater.inflate(R.menu.secret_more_menu, secretMoreMenu.getMenu());
        MenuItem subscribeItem = secretMoreMenu.getMenu().findItem(R.id.subscribe);
        // The title follows the current flag, so an already subscribed secret shows the
        // unsubscribe label.
        subscribeItem.setTitle(secret.isSubscribed() ? R.string.menu_unsubscribe : R.string.menu_subscribe);
        secretMoreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result;
                switch (item.getItemId()) {
                    case R.id.share:
                        getShareDialogBuilder().show(secret);
                        result = true;
                        break;
                    case R.id.subscribe:
                        // The type is picked from the flag at click time, which matches the title
                        // set when the menu was built.
                        operationSecret(secret.isSubscribed() ? SecretOperationType.UNSUBSCRIBE : SecretOperationType.SUBSCRIBE, secret);
                        result = true;
                        break;
                    case R.id.remove:
                        // Removal asks for confirmation first; the cancel button has no listener,
                        // so only confirm sends the REMOVE request.
                        AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity, displayMetrics, eventManager);
                        alertDialog.setMessage(R.string.remove_dialog_message);
                        alertDialog.setNegativeButton(R.string.cancel, null);
                        alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                operationSecret(SecretOperationType.REMOVE, secret);
                            }
                        });
                        alertDialog.show();
                        result = true;
                        break;
                    case R.id.report_block:
                        reportOrBlock(secret);
                        result = true;
                        break;
                    default:
                        // Any other item id returns false, so the click is reported as not
                        // handled.
                        result = false;
                }
                return result;
            }
        });
        // The popup is not shown while the activity is finishing, so no menu is attached to a
        // screen that is closing.
        if (!activity.isFinishing()) {
            secretMoreMenu.show();
        }
    }

    private void reportOrBlock(final Secret secret) {
        AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity, displayMetrics, eventManager);
        alertDialog.setTitle(R.string.menu_report_block);
        alertDialog.setItems(R.array.report_block_items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 of report_block_items opens the report dialog for this secret's id;
                // every other index leads to a confirmation before blocking.
                if (which == 0) {
                    new ReportDialogBuilder(activity, displayMetrics, eventManager).show(
                            "secret/report", "sid", secret.getId(),
                            ReportDialogBuilder.Violation.SECRET);
                } else {
                    AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity, displayMetrics, eventManager);
                    alertDialog.setTitle(R.string.block_dialog_title);
                    alertDialog.setMessage(R.string.block_dialog_message);
                    alertDialog.setNegativeButton(R.string.cancel, null);
                    alertDialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            operationSecret(SecretOperationType.BLOCK, secret);
                        }
                    });
                    alertDialog.show();
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Both branches send the type's path and the secret id through the shared task and differ only
     * in what happens on success.
     */
    private void operationSecret(final SecretOperationType type, final Secret secret) {
        switch (type) {
            case BLOCK:
            case REMOVE:
                getSecretOperationTask().execute(type.path(), secret.getId(), new HttpAsyncTaskCallback() {
                    @Override
                    public void onSuccess() {
                        // Block and remove end the same way: a toast for the type, then
                        // onRemoveSecretCallback so the subclass can drop the card.
                        contextToast.show(type.toastResId(), Toast.LENGTH_SHORT);
                        onRemoveSecretCallback(secret);
                    }
                });
                break;
            case UNSUBSCRIBE:
            case SUBSCRIBE:
                getSecretOperationTask().execute(type.path(), secret.getId(), new HttpAsyncTaskCallback() {
                    @Override
                    public void onSuccess() {
                        contextToast.show(type.toastResId(), Toast.LENGTH_SHORT);
                        // The local flag flips only after the server reports success and before
                        // the callback, so the subclass sees the new state; for example,
                        // subscribed true plus a successful UNSUBSCRIBE leaves it false.
                        secret.setSubscribed(!secret.isSubscribed());
                        onSubscribeSecretCallback(secret);
                    }
                });
                break;
        }
    }

    private ShareDialogBuilder getShareDialogBuilder() {
        if (shareDialogBuilder == null) {
            shareDialogBuilder = new ShareDialogBuilder(activity, displayMetrics, eventManager);
        }
        return shareDialogBuilder;
    }

    private SecretOperationTask getSecretOperationTask() {
        if (secretOperationTask == null) {
            secretOperationTask = new SecretOperationTask(activity);
        }
        return secretOperationTask;
    }

    /**
     * Hooks run after a successful like toggle, removal or block, and subscription change, in that
     * order of declaration.
     */
    protected abstract void onLikeSecretCallback(Secret secret);

    protected abstract void onRemoveSecretCallback(Secret secret);

    protected abstract void onSubscribeSecretCallback(Secret secret);
}
