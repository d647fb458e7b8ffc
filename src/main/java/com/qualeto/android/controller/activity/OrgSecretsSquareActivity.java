/*
 * Shows a paged feed of organization secrets under a header that holds a row of recently opened
 * organizations and an organization search box. onCreate fetches the managers, builds the list,
 * header and search views, registers a DiscoverObserver and then asks DiscoverManager for the
 * first page. Load results come back through that observer, which fills OrgSecretAdapter and
 * resets the list's pull states. Search text goes to GroupListManager, whose results arrive in
 * update() and fill a separate search list. Opening an organization from history, search or a card
 * starts OrgSecretListActivity and, 500 ms later, records it as recent. Card actions and results
 * from SecretActivity update or remove secrets in DiscoverManager and the adapter together.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.SecretCardOperations;
import com.qualeto.android.controller.adapter.OrgListAdapter;
import com.qualeto.android.controller.adapter.OrgSecretAdapter;
import com.qualeto.android.controller.manager.DiscoverManager;
import com.qualeto.android.controller.manager.FeedManager;
import com.qualeto.android.controller.manager.GroupListManager;
import com.qualeto.android.controller.manager.ManagerCenter;
import com.qualeto.android.controller.observer.DiscoverObserver;
import com.qualeto.android.controller.task.GetSecretAbbrTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.BaseFeedModule;
import com.qualeto.android.model.domain.DiscoverResultData;
import com.qualeto.android.model.domain.GroupListResult;
import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.android.model.domain.Result;
import com.qualeto.android.model.entity.Organization;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.mimi.util.ThreadUtils;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ExpendSearchView;
import com.qualeto.android.view.OrgHistoryList;
import com.qualeto.android.view.SecretCountDownView;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;

import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;

import roboguice.inject.InjectView;

/**
 * Implements Observer only to receive GroupListManager search results; it is registered at the end
 * of onCreate and removed in onDestroy.
 */
public class OrgSecretsSquareActivity extends TrackedRoboActivity implements Observer {
    @InjectView(R.id.list)
    private XListView listView;
    @InjectView(R.id.search_empty)
    private TextView searchEmpty;

    @Inject
    private DisplayMetrics displayMetrics;
    @Inject
    private ContextToast contextToast;
    @Inject
    protected InputMethodManager inputMethodManager;

    /**
     * Created in initListView before the DiscoverObserver exists, so display() always has an
     * adapter to fill.
     */
    private OrgSecretAdapter adapter;
    private DiscoverManager discoverManager;
    private DiscoverObserver discoverObserver;
    /**
     * Created on the first finished countdown and then reused for every later one.
     */
    private GetSecretAbbrTask getSecretAbbrTask;
    private SecretCardOperations secretCardOperations;
    private GroupListManager groupListManager;
    private ExpendSearchView searchView;
    private ListView searchListView;
    private OrgHistoryList orgHistoryList;
    private OrgListAdapter orgListAdapter;
    /**
     * Created in onCreate, so delayed history updates run on the main thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both managers must exist before initListView, because building the history header
        // already reads discoverManager.getRecentOrgs().
        groupListManager = ManagerCenter.getInstance().getGroupListManager();
        discoverManager = ManagerCenter.getInstance().getDiscoverManager(this);
        handler = new Handler();
        setContentView(R.layout.activity_org_secrets_square);
        // Must run before the keyboard call below: it creates searchView through
        // initOrgHistoryView, and without it searchView would still be null there.
        initListView();
        // The observer is registered before the first load is requested, so the load's start and
        // success events reach it.
        initObserver();
        Utils.hideSoftKeyboard(inputMethodManager, searchView.getWindowToken());
        discoverManager.loadOrgSquareSecrets();
        // Paired with deleteObserver in onDestroy; search results arrive in update().
        groupListManager.addObserver(this);
    }

    private void initObserver() {
        discoverObserver = new DiscoverObserver() {
            @Override
            protected void onLoadOrgRoamSecretsStart(Result result) {
                // The spinner is turned on here and turned off when the load succeeds or fails.
                OrgSecretsSquareActivity.this.setProgressBarIndeterminateVisibility(true);
                // If the start event already carries a feed module, it is shown at once, before
                // the load finishes.
                display(result, false);
            }

            @Override
            protected void onLoadOrgRoamSecretsSuccess(Result result) {
                display(result, true);
                OrgSecretsSquareActivity.this.setProgressBarIndeterminateVisibility(false);
                DiscoverResultData resultData = (DiscoverResultData) result.getData();
                BaseFeedModule feedModule = (BaseFeedModule) resultData.getData();
                // With a module, the header's refresh time is set from its timestamp; without one,
                // a pending refresh is stopped. A LOAD_MORE event skips both.
                if (feedModule != null) {
                    // Load-more responses leave the refresh header untouched.
                    if (resultData.getFeedEvent() != FeedManager.FeedEvent.LOAD_MORE) {
                        OrgSecretsSquareActivity.this.listView.setRefreshTime(new Date(feedModule.getTimestamp()));
                    }
                } else {
                    if (resultData.getFeedEvent() != FeedManager.FeedEvent.LOAD_MORE) {
                        OrgSecretsSquareActivity.this.listView.stopRefresh();
                    }
                }
                // The load-more footer stays enabled only while pages keep arriving; a null module
                // ends paging. Pull-to-refresh is kept off after every result.
                OrgSecretsSquareActivity.this.listView.setPullLoadEnable(feedModule != null);
                OrgSecretsSquareActivity.this.listView.stopLoadMore();
                OrgSecretsSquareActivity.this.listView.setPullRefreshEnable(false);
            }

            @Override
            protected void onLoadOrgRoamSecretsError(Result result) {
                OrgSecretsSquareActivity.this.setProgressBarIndeterminateVisibility(false);
                // Paging is re-enabled after an error so the user can retry the load.
                OrgSecretsSquareActivity.this.listView.setPullLoadEnable(true);
                DiscoverResultData resultData = (DiscoverResultData) result.getData();
                if (resultData.getFeedEvent() != FeedManager.FeedEvent.LOAD_MORE) {
                    OrgSecretsSquareActivity.this.listView.stopRefresh();
                    // A failed RELOAD also scrolls back to the first row.
                    if (resultData.getFeedEvent() == FeedManager.FeedEvent.RELOAD) {
                        OrgSecretsSquareActivity.this.listView.setSelection(0);
                    }
                } else {
                    OrgSecretsSquareActivity.this.listView.stopLoadMore();
                }
                OrgSecretsSquareActivity.this.listView.setPullRefreshEnable(false);
            }

            // Replaces the adapter's whole content with the received module; a null module leaves
            // the current rows untouched.
            private void display(Result result, boolean updateLoadMoreStatus) {
                DiscoverResultData resultData = (DiscoverResultData) result.getData();
                BaseFeedModule feedModule = (BaseFeedModule) resultData.getData();
                if (feedModule != null) {
                    adapter.set(feedModule);
                }
            }
        };
        discoverManager.addObserver(discoverObserver);
    }

    private void initListView() {
        initOrgHistoryView();
        // The adapter gets the screen width. When a card's countdown ends, the Secret stored in
        // that view's tag is fetched again: success replaces the card, and an error removes it by
        // id.
        adapter = new OrgSecretAdapter(this, displayMetrics.widthPixels, new SecretCountDownView.SecretCountdownCallback() {
            @Override
            public void onCountdownTick(long ms) {
            }

            @Override
            public void onCountdownFinish(View countDownView) {
                final Secret secret = (Secret) countDownView.getTag();
                if (getSecretAbbrTask == null) {
                    getSecretAbbrTask = new GetSecretAbbrTask(OrgSecretsSquareActivity.this);
                }
                getSecretAbbrTask.execute(secret.getId(), new GetSecretAbbrTask.Callback() {
                    @Override
                    public void onSuccess(Secret secret) {
                        adapter.update(secret);
                    }

                    @Override
                    public void onError(String sid) {
                        adapter.remove(sid);
                    }
                });
            }
        });
        listView.setAdapter(adapter);
        listView.setPullLoadEnable(true);
        // Only load-more paging is offered. Pulling past the end calls loadMoreOrgSquareSecrets,
        // and the result returns through the DiscoverObserver.
        listView.setPullRefreshEnable(false);
        listView.setOnLoadMoreListener(new XListView.LoadMoreListener() {
            public void onLoadMore() {
                discoverManager.loadMoreOrgSquareSecrets();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only secret cards carry a card_tag; the history and search header row has none
                // and ignores clicks.
                if (view.getTag(R.id.card_tag) != null) {
                    clickOnSecret(view);
                }
            }
        });
    }

    /**
     * After 500 ms the organization is saved as recent and the history row is rebuilt from the
     * manager's updated list.
     */
    private void updateOrgListViews(final MobileOrganization org) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                discoverManager.saveNewOrg(org);
                orgHistoryList.updateViews(discoverManager.getRecentOrgs());
            }
        }, 500);
    }

    private void initOrgHistoryView() {
        // This header is added while initListView runs and before it calls setAdapter; on older
        // Android versions a header has to be added before the adapter is set.
        View orgHistoryHeader = LayoutInflater.from(this).inflate(R.layout.org_history_header, null);
        orgHistoryList = (OrgHistoryList) orgHistoryHeader.findViewById(R.id.org_history);
        initSearchView(orgHistoryHeader);
        listView.addHeaderView(orgHistoryHeader);
        orgHistoryList.setItemClickListener(new OrgHistoryList.OnOrgClickListener() {
            @Override
            public void onClick(MobileOrganization item) {
                OrgSecretListActivity.startFrom(OrgSecretsSquareActivity.this, item.getId(), item.getName());
                updateOrgListViews(item);
            }
        });
        // Fills the history row with the stored recent organizations.
        orgHistoryList.updateViews(discoverManager.getRecentOrgs());
    }

    private void initSearchView(View orgHistoryHeader) {
        searchView = (ExpendSearchView) orgHistoryHeader.findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Submitting searches at once. Results come back asynchronously through update(),
                // not through this return value.
                groupListManager.searchOrg(s, OrganizationType.NONE);
                return true;
            }

            @Override
            public boolean onQueryTextChange(final String query) {
                // An empty query hides the result list (INVISIBLE, keeping its space) and cancels
                // any running search.
                if (StringUtils.isEmpty(query)) {
                    Utils.setVisibility(searchListView, View.INVISIBLE);
                    groupListManager.cancelSearchOrg();
                } else {
                    // Each change posts its own search 500 ms later with the text captured at that
                    // moment. Earlier posts are not removed, so typing "ab" leads to a search for
                    // "a" and then one for "ab".
                    ThreadUtils.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            groupListManager.searchOrg(query, OrganizationType.NONE);
                        }
                    }, 500);
                    Utils.setVisibility(searchListView, View.VISIBLE);
                }
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing hides both the result list and the empty hint. Returning false lets
                // SearchView also run its default close handling.
                Utils.setVisibility(searchListView, View.GONE);
                Utils.setVisibility(searchEmpty, View.GONE);
                return false;
            }
        });
        // The box starts expanded, which focuses the query field; the post 100 ms later hides the
        // keyboard that focus can bring up.
        searchView.onActionViewExpanded();
        initSearchListView();

        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                Utils.hideSoftKeyboard(imm, searchView.getWindowToken());
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button behaves like back; every other item goes to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void initSearchListView() {
        // A ViewStub can be inflated only once; this runs once per onCreate through
        // initSearchView.
        ViewStub viewStub = (ViewStub) findViewById(R.id.stub);
        searchListView = (ListView) viewStub.inflate();
        orgListAdapter = new OrgListAdapter(LayoutInflater.from(this));
        searchListView.setAdapter(orgListAdapter);
        searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position is used directly as the adapter index because this list has no
                // header rows.
                OrgSecretListActivity.startFrom(OrgSecretsSquareActivity.this, orgListAdapter.getItem(i).getId(), orgListAdapter.getItem(i).getName());
                updateOrgListViews(orgListAdapter.getItem(i));
            }
        });
        searchListView.setVisibility(View.GONE);
    }

    public static void startFrom(Context context) {
        // Logs an analytics event tagged with the caller's class name; context must be an
        // Activity, or the cast throws ClassCastException.
        MobclickAgent.onEvent(context, "org_square", ((Activity) context).getClass().getName());
        context.startActivity(new Intent(context, OrgSecretsSquareActivity.class));
    }

    /**
     * The view's tag must hold an Organization. It is converted to a MobileOrganization so the
     * history row can store it.
     */
    public void clickOnOrg(View v) {
        Organization org = (Organization) v.getTag();
        OrgSecretListActivity.startFrom(this, org.getId(), org.getName());
        updateOrgListViews(org.toMobileOrganization());
    }

    /**
     * Opens the secret for a result; removal or changes made there come back through
     * onActivityResult.
     */
    public void clickOnSecret(View v) {
        Secret secret = (Secret) v.getTag(R.id.card_tag);
        SecretActivity.startActivityForResult(this, secret.getId(), secret.getSource(), false);
    }

    public void clickOnLikeSecret(View v) {
        // Passes the parent of the clicked view (the card holding the button), not the button
        // itself; clickOnMore and clickOnChatDetail do the same.
        getSecretCardOperations().onLikeSecret((View) v.getParent());
    }

    public void clickOnMore(View v) {
        getSecretCardOperations().onMore((View) v.getParent());
    }

    public void clickOnChatDetail(View v) {
        getSecretCardOperations().onChat((View) v.getParent());
    }

    /**
     * Removes the secret from the manager's stored feed and from the visible list so both stay in
     * step.
     */
    private void removeSecretById(String secretId) {
        discoverManager.removeSecretById(secretId);
        adapter.remove(secretId);
    }

    private void updateSecret(Secret secret) {
        // Uses the feed type of the adapter's current module, so a module must already be set
        // before this is called.
        discoverManager.updateSecret(adapter.getModule().getFeedType(), secret);
        adapter.update(secret);
    }

    /**
     * Built on first use. Subscribe and like results go to updateSecret, and removals go to
     * removeSecretById.
     */
    private SecretCardOperations getSecretCardOperations() {
        if (secretCardOperations == null) {
            secretCardOperations = new SecretCardOperations(this, displayMetrics, eventManager, contextToast) {
                @Override
                protected void onSubscribeSecretCallback(Secret secret) {
                    updateSecret(secret);
                }

                @Override
                protected void onRemoveSecretCallback(Secret secret) {
                    removeSecretById(secret.getId());
                }

                @Override
                protected void onLikeSecretCallback(Secret secret) {
                    updateSecret(secret);
                }
            };
        }
        return secretCardOperations;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from SecretActivity is handled, and it must carry a "secret" extra.
        if (resultCode == RESULT_OK && requestCode == Constants.RequestCode.SECRET_ACTIVITY) {
            Secret secret = (Secret) data.getExtras().get("secret");

            // The removed flag is checked first, so a result with both the removed and updated
            // flags set only removes the card.
            if (Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_REMOVED)) {
                removeSecretById(secret.getId());
            } else if (Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_UPDATED) || Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_BLOCKED)
                    || Utils.isBitOn(data.getFlags(), SecretActivity.FLAG_SECRET_UNBLOCKED)) {
                updateSecret(secret);
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Ignores notifications that are not a GroupListResult and search events still LOADING. A
        // finished search replaces the result list and shows the empty hint when it has no items.
        // A failed search also shows a toast, so a failure with no items shows the hint and the
        // toast together.
        if (data instanceof GroupListResult) {
            boolean isSuc = false;
            if (((GroupListResult) data).getStatusCode() == Constants.StatusCode.SUCCESS) {
                isSuc = true;
            }
            if (((GroupListResult) data).getEvent() == GroupListResult.GroupListEvent.SEARCH &&
                    ((GroupListResult) data).getStatusCode() != Constants.StatusCode.LOADING) {
                List<MobileOrganization> organizations = ((GroupListResult) data).getOrganizations();
                orgListAdapter.setOrganizations(organizations);
                Utils.setVisibility(searchEmpty, Utils.isEmpty(organizations) ? View.VISIBLE : View.GONE);
                if (!isSuc) {
                    contextToast.show(getString(R.string.org_search_fail), Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops search notifications and cancels any pending ORG_SQUARE feed request.
        groupListManager.deleteObserver(this);
        discoverManager.cancelRequest(DiscoverManager.FeedManagerType.ORG_SQUARE);
    }
}
