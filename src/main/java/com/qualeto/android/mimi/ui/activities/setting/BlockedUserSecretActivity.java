/*
 * Shows the secrets of the BLOCKED feed type in a pull-to-refresh list and lets the user block or
 * unblock each one. onCreate gets the feed module from the cache, wires the adapter's click and
 * long-click listeners, registers a BlockedFeedObserver on the shared feed handler and requests a
 * reload. The observer's callbacks then rebuild the list from the feed cache and stop the refresh
 * indicator. A long press opens a one-item dialog whose choice goes to toggleBlock, which sends
 * the block or unblock operation and, once it is done, flips the cached state and redraws that
 * row. The observer is removed again in onDestroy.
 */
package com.qualeto.android.mimi.ui.activities.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.SimpleArrayMap;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.SecretFeedHandler2;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedResult;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.observers.feed.FeedObserver;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.task.OperationResult;
import com.qualeto.android.mimi.task.OperationTask;
import com.qualeto.android.mimi.ui.OnViewClickListener;
import com.qualeto.android.mimi.ui.OnViewLongClickListener;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.apdaters.SecretListAdapter;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ToastHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BlockedUserSecretActivity extends BaseMimiActivity {
    /**
     * Shared handler from HandlerRegistry; its loads report back through feedObserver rather than
     * through a return value.
     */
    private SecretFeedHandler2 secretFeedHandler2;
    private BlockedFeedObserver feedObserver;
    private XListView listView;
    private TextView emptyView;
    private SecretListAdapter adapter;
    /**
     * Module key for the BLOCKED feed; getBlockedSecrets reads the feed cache through it, and its
     * timestamp becomes the list's refresh time after a failed reload.
     */
    private FeedModule feedModule;
    /**
     * Built lazily by getOperationDialog and reused for every long press.
     */
    private ItemsDialogBuilder operationDialog;
    /**
     * Created on the first toggleBlock call and reused for later ones.
     */
    private OperationResult blockService;

    public static void start(Context context) {
        context.startActivity(new Intent(context, BlockedUserSecretActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secret_vertical_list);
        findViews();
        // Must be set before any observer callback or onResume runs, since getBlockedSecrets and
        // onFeedError both read feedModule.
        feedModule = appContainer.getFeedModuleCache().getFeedModule(FeedType.BLOCKED, null);
        adapter = new SecretListAdapter(this);
        adapter.setOnItemClickListener(new OnViewClickListener() {
            @Override
            public void onViewClick(View view) {
                // The adapter stores each row's Secret under R.id.item_tag; the detail screen is
                // opened with FeedType.BLOCKED so it stays within this feed.
                Secret secret = (Secret) view.getTag(R.id.item_tag);
                SecretActivity.start(BlockedUserSecretActivity.this, secret.getId(), FeedType.BLOCKED, false);
            }
        });
        adapter.setOnItemLongClickListener(new OnViewLongClickListener() {
            @Override
            public boolean onViewLongClick(View view) {
                Secret secret = (Secret) view.getTag(R.id.item_tag);
                showOperationDialog(secret);
                // Returning true consumes the long press, so it is not also handled as a click.
                return true;
            }
        });
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                secretFeedHandler2.loadBlockedFeeds(LoadType.RELOAD);
            }
        });

        secretFeedHandler2 = HandlerRegistry.getInstance().getSecretFeedHandler2();
        feedObserver = new BlockedFeedObserver();
        // Registering before loadBlockedFeeds puts the observer in place before the load is
        // requested.
        secretFeedHandler2.addObserver(feedObserver);
        secretFeedHandler2.loadBlockedFeeds(LoadType.RELOAD);
        setupEmptyView();
    }

    private void findViews() {
        emptyView = (TextView) findViewById(R.id.empty);
        listView = (XListView) findViewById(R.id.list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refills the adapter from the cache each time the screen returns to the front, so cache
        // changes made meanwhile appear.
        refreshList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.info_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info:
                showInfoDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the addObserver from onCreate so the shared handler no longer calls into this
        // activity after it is destroyed.
        secretFeedHandler2.deleteObserver(feedObserver);
        listView.setOnRefreshListener(null);
        super.onDestroy();
    }

    private void refreshList() {
        adapter.setItems(getBlockedSecrets());
    }

    private List<Secret> getBlockedSecrets() {
        // Keeps only SECRET entries in cache order: feeds [SECRET a, other b, SECRET c] give [a,
        // c].
        List<Feed> feeds = appContainer.getFeedCache().getFeeds(feedModule);
        List<Secret> secrets = new ArrayList<Secret>();
        for (Feed feed : feeds) {
            if (feed.getFeedItemType() == Feed.FeedItemType.SECRET) {
                secrets.add(feed.getSecret());
            }
        }
        return secrets;
    }

    private void setupEmptyView() {
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        emptyView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        emptyView.setText(R.string.blocked_user_empty);
    }

    private void showInfoDialog() {
        new ThemedAlertDialogBuilder(this, getResources().getDisplayMetrics(), eventBus)
                .setMessage(R.string.blocked_user_info_dialog_message)
                .setNeutralButton(R.string.confirm, null)
                .show();
    }

    /**
     * Creates the dialog and sets its title only on first use; later calls return the same
     * builder.
     */
    private ItemsDialogBuilder getOperationDialog() {
        if (operationDialog == null) {
            operationDialog = new ItemsDialogBuilder(this, displayMetrics, eventBus);
            operationDialog.setTitle(R.string.dialog_title_operation);
        }
        return operationDialog;
    }

    private void showOperationDialog(final Secret secret) {
        ItemsDialogBuilder builder = getOperationDialog();
        SimpleArrayMap<Integer, Integer> map = new SimpleArrayMap<Integer, Integer>();
        // A single entry at position 0 whose label follows the current state: a blocked secret
        // offers unblock, an unblocked one offers block.
        map.put(0, secret.isBlocked() ? R.string.unblock : R.string.block);
        builder.showItems(map, new ItemsDialogBuilder.OnItemSelectListener() {
            @Override
            public void onItemSelected(int position) {
                // The position is ignored because the map holds only one item.
                toggleBlock(secret);
            }
        });
        builder.show();
    }

    private void toggleBlock(final Secret secret) {
        if (blockService == null) {
            blockService = new OperationResult(this);
        }
        // The path is picked from the state at call time: when isBlocked is true the UNBLOCK path
        // is sent.
        String op = secret.isBlocked() ? OperationResult.ErrorInfo.UNBLOCK.getPath() : OperationResult.ErrorInfo.BLOCK.getPath();
        blockService.start(op, secret.getId(), new OperationTask.OperationCallback() {
            @Override
            public void onDone() {
                // Runs only after the operation is done; inverting isBlocked sets the cached
                // secret to the state just sent, then the adapter redraws that row.
                appContainer.getSecretCache().setBlocked(!secret.isBlocked(), secret);
                adapter.updateSecret(secret);
            }
        });
    }

    private class BlockedFeedObserver extends FeedObserver {
        @Override
        protected void onFeedError(FeedResult result) {
            // A failed reload still refills the list from whatever is cached and sets the refresh
            // time from the module timestamp before stopping the spinner; other load types only
            // show the empty view when nothing is listed.
            if (result.getFeedEvent() == LoadType.RELOAD) {
                refreshList();
                listView.setRefreshTime(new Date(feedModule.getTimestamp()));
                listView.stopRefresh();
            } else {
                if (adapter.isEmpty()) {
                    AppUtils.setVisibilityIfChanged(emptyView, View.VISIBLE);
                }
            }
        }

        @Override
        protected void onFeedSuccess(FeedResult result) {
            List<Secret> secrets = getBlockedSecrets();
            adapter.setItems(getBlockedSecrets());
            // Empty view is shown when the rebuilt list has no secrets and hidden otherwise.
            AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(secrets) ? View.VISIBLE : View.GONE);
            listView.stopRefresh();
        }

        @Override
        protected void onFeedFailed(FeedResult result) {
            listView.stopRefresh();
            // A server message is shown as a long toast; without one, a fixed resource text is
            // shown as a short toast.
            if (result.getErrMsg() != null) {
                ToastHelper.showText(BlockedUserSecretActivity.this, result.getErrMsg(), Toast.LENGTH_LONG);
            } else {
                ToastHelper.showResText(BlockedUserSecretActivity.this, R.string.toast_load_blocked_user_failed, Toast.LENGTH_SHORT);
            }
        }
    }
}
