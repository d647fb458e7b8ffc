/*
 * Lists the secrets of one organization, with the organization's name as the title. It supplies
 * the organization id to the discover manager for the base list's load, refresh and load-more
 * hooks. Removals and updates are applied both to the manager's cached organization feed and to
 * the visible adapter, so the two stay in step.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.model.domain.DiscoverRequestType;
import com.qualeto.android.model.entity.Secret;

public class OrgSecretListActivity extends BaseDiscoverSecretListActivity {

    private static final String EXTRA_ORG_ID = "orgId";
    private static final String EXTRA_ORG_NAME = "orgName";
    private String orgId;

    /**
     * The id drives every request, while the name is used only for the title.
     */
    public static void startFrom(Context context, String orgId, String orgName) {
        Intent intent = new Intent(context, OrgSecretListActivity.class);
        intent.putExtra(EXTRA_ORG_ID, orgId);
        intent.putExtra(EXTRA_ORG_NAME, orgName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // orgId is set before super.onCreate so the overridden hooks below already have it if the
        // base class calls them during creation.
        Bundle extras = getIntent().getExtras();
        orgId = extras.getString(EXTRA_ORG_ID);
        super.onCreate(savedInstanceState);
        // The extras must be present, since orgId is read from them above without a null check.
        setTitle(extras.getString(EXTRA_ORG_NAME));
    }

    @Override
    protected void load() {
        discoverManager.loadOrgSecrets(orgId);
    }

    @Override
    protected void refresh() {
        discoverManager.refreshOrgSecrets(orgId);
    }

    @Override
    protected void loadMore() {
        discoverManager.loadMoreOrgSecrets(orgId);
    }

    @Override
    protected boolean enableLoadMore() {
        // Paging is always on for organization feeds.
        return true;
    }

    @Override
    protected DiscoverRequestType requestType() {
        return DiscoverRequestType.ORG_FEED;
    }

    @Override
    protected void removeSecretById(String secretId) {
        discoverManager.removeSecretByOrgId(orgId, secretId);
        // The manager's cache is changed first and the adapter second, so both drop the same
        // secret.
        adapter.remove(secretId);
    }

    @Override
    protected void updateSecret(Secret secret) {
        discoverManager.updateOrgSecret(orgId, secret);
        adapter.update(secret);
    }
}
