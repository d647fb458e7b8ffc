/*
 * Shows the user's blocked entries as Secret items in a pull-to-refresh list. On open, a cached
 * list from a private file is shown first. The list is then fetched from "feed/blocked", always
 * when the cache is empty and otherwise only while connected, and each fetched list is written
 * back to the cache. Changes that come back from SecretActivity, or from the block or unblock
 * popup item, are applied to the adapter and set a dirty flag. If the flag is set, onDestroy
 * writes the adapter's list to the same cache file.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.qualeto.android.controller.AlertDialogBuilder;
import com.qualeto.android.controller.HttpAsyncTaskCallback;
import com.qualeto.android.controller.adapter.BlockedUserAdapter;
import com.qualeto.android.controller.task.HttpAsyncTask;
import com.qualeto.android.controller.task.SecretOperationTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import roboguice.inject.InjectView;

public class BlockedUserActivity extends TrackedRoboActivity {
    private static final Logger logger = LoggerFactory.getLogger(BlockedUserActivity.class);

    /**
     * Reused for every load through getLoadBlockedUserTask. call() reaches views only through
     * handler, which is created where the task is built, on the UI thread from onCreate.
     */
    private class LoadBlockedUserTask extends HttpAsyncTask {
        /**
         * Also used by onDestroy, so the saved adapter list and the fetched list share one cache
         * file.
         */
        private static final String FILENAME_BLOCKED_USERS = "blocked_users";

        @Inject
        private NetworkHelper networkHelper;

        /**
         * Set by execute(LoadType) just before each run. Only RELOAD consults the cache; other
         * modes go straight to the network.
         */
        private LoadType loadMode;
        private TypeReference<List<Secret>> typeRef = new TypeReference<List<Secret>>() {
        };

        protected LoadBlockedUserTask(Activity activity) {
            super(activity, new Handler());
        }

        @Override
        protected void onPreExecute() throws Exception {
            Utils.setVisibility(emptyView, View.GONE);
        }

        @Override
        public JsonNode call() throws Exception {
            JsonNode result;
            // Trace for RELOAD: a missing, broken or empty cache leads to getNew(). A non-empty
            // cache is posted to the adapter together with the file's modification time, then
            // refetched only if connected. Offline, the result is null and no request is made.
            if (loadMode == LoadType.RELOAD) {
                List<Secret> cacheUsers = null;
                try {
                    cacheUsers = fileHelper.readPrivate(FILENAME_BLOCKED_USERS, typeRef);
                } catch (JacksonMapper.JacksonException e) {
                    logger.warn("blocked_users cache file is broken!");
                }
                if (Utils.isEmpty(cacheUsers)) {
                    result = getNew();
                } else {
                    // A final copy is needed because the anonymous Runnable can only capture final
                    // locals.
                    final List<Secret> cacheUsersFinal = cacheUsers;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the UI thread, so the cached list may appear before or
                            // after the network request starts.
                            blockedUserAdapter.setUsers(cacheUsersFinal);
                            blockedUserListView.setRefreshTime(new Date(fileHelper.getFileLastModifiedTime(
                                    FILENAME_BLOCKED_USERS, true)));
                        }
                    });
                    if (networkHelper.isConnected()) {
                        result = getNew();
                    } else {
                        result = null;
                    }
                }
            } else {
                result = getNew();
            }

            return result;
        }

        @Override
        protected void onDataReceived(JsonNode data, JsonNode extras) throws Exception {
            if (data != null) {
                List<Secret> blockedUsers = getBlockedUserFromJsonNode(data);
                blockedUserAdapter.setUsers(blockedUsers);
                // The empty message appears only when the parsed server list has no entries, not
                // when data is null.
                Utils.setVisibility(emptyView, blockedUsers.isEmpty() ? View.VISIBLE : View.GONE);
                blockedUserListView.stopRefresh();
            }
        }

        @Override
        protected void onOwnException(Exception e) throws RuntimeException {
            contextToast.show(R.string.toast_load_blocked_user_failed, Toast.LENGTH_SHORT);
        }

        @Override
        protected void onClientError(int statusCode, int errorCode, String errorMsg) {
            // A server-supplied message is shown as is; without one, handling falls back to the
            // base class.
            if (errorMsg != null) {
                contextToast.show(errorMsg, Toast.LENGTH_SHORT);
            } else {
                super.onClientError(statusCode, errorCode, errorMsg);
            }
        }

        public void execute(LoadType loadMode) {
            this.loadMode = loadMode;
            execute();
        }

        @Override
        protected void onFinally() throws RuntimeException {
            // Stops the refresh indicator here too, not only in onDataReceived, so it also ends
            // when no data arrives.
            blockedUserListView.stopRefresh();
        }

        @SuppressWarnings("unchecked")
        private List<Secret> getBlockedUserFromJsonNode(JsonNode node) throws JacksonMapper.JacksonException {
            // Every entry from the blocked endpoint is marked blocked, so the popup menu offers
            // "unblock" for it. The result is a new ArrayList holding the same Secret objects.
            List<Secret> secrets = httpHelper.parse(node, Constants.TypeRef.LIST_MOBILE_SECRET, "feed");
            for (Secret secret : secrets) {
                secret.setBlocked(true);
            }

            List<Secret> result = new ArrayList<Secret>(secrets.size());
            result.addAll(secrets);
            return result;
        }

        private JsonNode getNew() throws Exception {
            // The header animation is started only when the user is not already pulling, and it is
            // posted because views belong to the UI thread.
            if (blockedUserListView.isPullRefreshing() == false) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        blockedUserListView.startRefresh();
                    }
                });
            }

            // The parsed list is cached before the raw node is returned, so a parse or write
            // failure throws out of call() and nothing is displayed.
            JsonNode node = httpHelper.get("feed/blocked", Collections.emptyMap());
            fileHelper.writePrivate(FILENAME_BLOCKED_USERS,
                    getBlockedUserFromJsonNode(getResponseData(node)));

            return node;
        }
    }

    private BlockedUserAdapter blockedUserAdapter;

    @InjectView(R.id.list)
    private XListView blockedUserListView;

    @InjectView(R.id.empty)
    private TextView emptyView;

    private LoadBlockedUserTask loadBlockedUserTask;

    private SecretOperationTask secretOperationTask;

    @Inject
    private FileHelper fileHelper;

    @Inject
    private DisplayMetrics displayMetrics;

    /**
     * Becomes true once any adapter change reports a modification, and |= keeps it true. It is
     * read only in onDestroy to decide whether to rewrite the cache.
     */
    private boolean updateBlockedUserCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_grid_list);

        // The adapter is given the screen width in pixels.
        blockedUserAdapter = new BlockedUserAdapter(this, displayMetrics.widthPixels);

        blockedUserListView.setAdapter(blockedUserAdapter);
        blockedUserListView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLoadBlockedUserTask().execute(LoadType.REFRESH);
            }
        });

        setupEmptyViewAttribute();

        // The first load uses RELOAD to show the cache quickly. Pull-to-refresh uses REFRESH,
        // which skips the cache.
        getLoadBlockedUserTask().execute(LoadType.RELOAD);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.info_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_info: {
                about();

                result = true;
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // should update blocked users content
        if (resultCode == Activity.RESULT_OK && blockedUserAdapter.getUsers() != null) {
            Secret user = (Secret) data.getSerializableExtra("secret");
            int flags = data.getFlags();
            if (Utils.isBitOn(flags, SecretActivity.FLAG_SECRET_REMOVED)
                    || Utils.isBitOn(flags, SecretActivity.FLAG_SECRET_UNBLOCKED)) {
                updateBlockedUserCache |= blockedUserAdapter.remove(user);
            } else if (Utils.isBitOn(flags, SecretActivity.FLAG_SECRET_BLOCKED)) {
                updateBlockedUserCache |= blockedUserAdapter.updateUser(user);
            } else if (Utils.isBitOn(flags, SecretActivity.FLAG_SECRET_UPDATED)) {
                updateBlockedUserCache |= blockedUserAdapter.updateUser(user);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (updateBlockedUserCache) {
            // The file write runs on its own thread, off the UI thread, and reads the adapter's
            // list while the activity is being destroyed.
            new Thread() {
                @Override
                public void run() {
                    try {
                        fileHelper.writePrivate(LoadBlockedUserTask.FILENAME_BLOCKED_USERS, blockedUserAdapter.getUsers());
                    } catch (IOException e) {
                        logger.error("Fail to save blacked users", e);
                    }
                }
            }.start();
        }

        super.onDestroy();

        // The refresh listener is cleared after teardown, so the list no longer holds this
        // activity's callback.
        blockedUserListView.setOnRefreshListener(null);
    }

    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, BlockedUserActivity.class));
    }

    private void setupEmptyViewAttribute() {
        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        emptyView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        emptyView.setText(R.string.blocked_user_empty);
    }

    private void about() {
        AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, getResources().getDisplayMetrics(), eventManager);
        dialogBuilder.setMessage(R.string.blocked_user_info_dialog_message);
        dialogBuilder.setNeutralButton(R.string.confirm, null);
        dialogBuilder.show();
    }

    public void clickOnUser(View view) {
        // The clicked view's tag holds the Secret it shows.
        final Secret user = (Secret) view.getTag();
        SecretActivity.startActivityForResult(this, user.getId(), null, false);
    }

    public void clickOnMore(View view) {
        // The Secret is stored on the tag of the More button's parent, not on the button itself.
        final Secret user = (Secret) ((ViewGroup) view.getParent()).getTag();

        // show more items menu: block
        final PopupMenu secretMoreMenu = new PopupMenu(this, view);
        // The menu has one item, labeled by the current state, so any click toggles blocking.
        secretMoreMenu.getMenu().add(user.isBlocked() ? R.string.unblock : R.string.block);
        secretMoreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                blockUser(user);
                return true;
            }
        });

        secretMoreMenu.show();
    }

    private void blockUser(final Secret user) {
        if (secretOperationTask == null) {
            secretOperationTask = new SecretOperationTask(BlockedUserActivity.this);
        }

        // After a successful toggle, the entry is updated in place rather than removed. An
        // unblocked user stays listed with its flag cleared until the next load.
        String operation = user.isBlocked() ? SecretOperationTask.SecretOperationType.UNBLOCK.path() :
                SecretOperationTask.SecretOperationType.BLOCK.path();
        secretOperationTask.execute(operation, user.getId(), new HttpAsyncTaskCallback() {
            @Override
            public void onSuccess() {
                user.setBlocked(!user.isBlocked());
                updateBlockedUserCache |= blockedUserAdapter.updateUser(user);
            }
        });
    }

    /**
     * Creates the task once and reuses it, so loadMode is overwritten by each execute(LoadType).
     */
    private LoadBlockedUserTask getLoadBlockedUserTask() {
        if (loadBlockedUserTask == null) {
            loadBlockedUserTask = new LoadBlockedUserTask(this);
        }

        return loadBlockedUserTask;
    }
}
