/*
 * Shows the hot feed of discover secrets. Each hook of the base list hands loading, refreshing and
 * paging to the discover manager's hot-secret calls. Removals and updates go to both the manager
 * and the adapter, so the stored feed and the visible rows stay in step. Paging is turned on, and
 * requests are tagged as HOT_FEED.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;

import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.entity.Secret;

public class HotSecretListActivity extends BaseDiscoverSecretListActivity {

    @Override
    protected void load() {
        discoverManager.loadHotSecrets();
    }

    @Override
    protected void refresh() {
        discoverManager.refreshHotSecrets();
    }

    @Override
    protected void loadMore() {
        discoverManager.loadMoreHotSecrets();
    }

    @Override
    protected void removeSecretById(String secretId) {
        // The secret is dropped from the manager's data before its row is removed, so a later
        // refresh does not bring it back from the manager.
        discoverManager.removeSecretById(secretId);
        adapter.remove(secretId);
    }

    @Override
    protected void updateSecret(Secret secret) {
        // The update is stored under the feed type of the adapter's module, and then the visible
        // row is patched.
        discoverManager.updateSecret(adapter.getModule().getFeedType(), secret);
        adapter.update(secret);
    }

    @Override
    protected boolean enableLoadMore() {
        return true;
    }

    @Override
    protected DiscoverRequestType requestType() {
        return DiscoverRequestType.HOT_FEED;
    }

    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, HotSecretListActivity.class));
    }
}
