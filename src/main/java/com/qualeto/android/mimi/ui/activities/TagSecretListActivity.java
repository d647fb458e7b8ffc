/*
 * Shows the secrets posted under one tag inside one circle, refreshing from a shared feed cache
 * and a label-secrets request handler. start puts the circle and tag into the intent, and onCreate
 * reads them back to title the screen and look up the tag's feed module under a key built from
 * circle id and tag. Two observers drive the list: feedListener refills the adapter when the cache
 * changes that module's page, and feedObserver updates pull/load state, the empty view and toasts
 * for matching requests. Pull-to-refresh and load-more call the handler with the module's max and
 * min ids, and onDestroy unregisters both observers.
 */
package com.qualeto.android.mimi.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.api.LabelSecretsHandler;
import com.qualeto.android.mimi.models.cache.ObservableCache;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.observers.TabObserver;
import com.qualeto.android.mimi.models.request.FeedRequest;
import com.qualeto.android.mimi.models.request.LoadType;
import com.qualeto.android.mimi.network.ApiResponse;
import com.qualeto.android.mimi.ui.activities.publish.PublishSecretActivity;
import com.qualeto.android.mimi.ui.apdaters.secret.FeedListAdapter;
import com.qualeto.android.mimi.ui.widgets.XListView;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.secret.SecretCardView;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

public class TagSecretListActivity extends BaseMimiActivity {

  private XListView listView;
  private LabelSecretsHandler labelSecretsHandler;
  private View emptyView;
  private FeedListAdapter secretAdapter;

  private Circle circle;
  private String tag;
  private FeedModule feedModule;

  /**
   * Writes the only two extras onCreate reads; the circle must be serializable or parcelable for
   * putExtra to accept it.
   */
  public static void start(final Context context, final Circle circle, final String tag) {
    final Intent intent = new Intent(context, TagSecretListActivity.class);
    intent.putExtra("circle", circle);
    intent.putExtra("tag", tag);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_base_feed);
    // Runs before the extras are read, so the adapter and list listeners exist first; the
    // listeners use circle, tag and the handler only when the user pulls, by which time onCreate
    // has set them.
    initViews();

    final Bundle bundle = getIntent().getExtras();
    this.circle = (Circle) bundle.get("circle");
    this.tag = (String) bundle.get("tag");
    setTitle(this.tag);
    setSubtitle(this.circle.getName());

    // feedModule must be assigned before feedListener is registered, because onChanged
    // dereferences it without a null check.
    feedModule = appContainer.getFeedModuleCache()
      .getFeedModule(FeedType.TAG, LabelSecretsHandler.buildKey(circle.getId(), tag));

    appContainer.getFeedModuleCache().addObserver(feedListener);

    labelSecretsHandler = HandlerRegistry.getInstance().getLabelSecretsHandler();
    labelSecretsHandler.addObserver(this.feedObserver);
    // Starts a full reload; its RELOAD response decides the empty view and whether load-more is
    // enabled.
    labelSecretsHandler.reloadSecrets(circle.getId(), tag);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    if (circle instanceof OrganizationV2) {
      userService.getAppOrganization();
    } else if (circle instanceof Crowd) {
      userService.getUserSettings().getProfile().getAppCrowd();
    }
    addActionItem(new ActionMenuItem("publishSecret",
        R.drawable.ic_action_new_secret,
        getString(R.string.action_publish_secret)));

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public void onItemSelected(final ActionMenuItem item) {
    if ("publishSecret".equals(item.getKey())) {
      // The feed type is ORGANIZATION only for an OrganizationV2 circle; a Crowd or any other
      // Circle subclass gets CROWD.
      PublishSecretActivity.startForCircleTag(this,
          circle.getId(),
          circle.getName(),
          tag,
          circle instanceof OrganizationV2 ? FeedType.ORGANIZATION : FeedType.CROWD);
    }
  }

  @Override
  protected void onActivityResult(final int requestCode,
                                  final int resultCode,
                                  final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        // On request code 0 with RESULT_OK the list is rebuilt from the cache for this feed
        // module; any other code or result leaves it as is.
        case 0:
          secretAdapter.setFeeds(appContainer.getFeedCache().getFeeds(feedModule));
          break;
      }
    }
  }

  @Override
  protected void onDestroy() {
    if (labelSecretsHandler != null) {
      labelSecretsHandler.deleteObserver(feedObserver);
    }
    appContainer.getFeedModuleCache().removeObserver(feedListener);

    if (listView != null) {
      listView.setOnRefreshListener(null);
      listView.setOnRefreshListener(null);
    }
    super.onDestroy();
  }

  private ObservableCache.Observer2 feedListener = new ObservableCache.Observer2() {
    @Override
    public void onChanged(ObservableCache.ChangeEvent event) {
      // Only changes whose key equals this module's page id refill the list; StringUtils.equals
      // also matches when both are null.
      if (StringUtils.equals(feedModule.getPageId(), event.getKey())) {
        if (secretAdapter != null) {
          secretAdapter.setFeeds(appContainer.getFeedCache().getFeeds(feedModule));
        }
      }
    }
  };

  private TabObserver feedObserver = new TabObserver() {
    @Override
    protected void onLabelSecretsCancelled(ApiResponse response) {
      FeedRequest feedRequest = (FeedRequest) response.getData();

      if (matchesRequest(feedRequest.getCircleId(), feedRequest.getLabel())) {
        listView.stopRefresh();
        // A cancelled reload still redraws whatever the cache holds, so the list is not left
        // stale; cancelled refresh or load-more only stop the spinner.
        if (feedRequest.getLoadType() == LoadType.RELOAD) {
          secretAdapter.setFeeds(appContainer.getFeedCache().getFeeds(feedModule));
        }
      }
    }

    @Override
    protected void onLabelSecretsSuccess(ApiResponse response) {
      FeedRequest feedRequest = (FeedRequest) response.getData();
      if (matchesRequest(feedRequest.getCircleId(), feedRequest.getLabel())) {
        updateListState(feedRequest);
        // This handler never refills the adapter itself; in this class only feedListener,
        // onActivityResult and the cancel path call setFeeds.
        if (feedRequest.getLoadType() == LoadType.RELOAD) {
          AppUtils.setVisibilityIfChanged(emptyView, AppUtils.isCollectionEmpty(appContainer.getFeedCache().getFeeds(feedModule)) ? View.VISIBLE : View.GONE);
        }
      }
    }

    @Override
    protected void onLabelSecretsFailed(ApiResponse response) {
      FeedRequest feedRequest = (FeedRequest) response.getData();
      if (matchesRequest(feedRequest.getCircleId(), feedRequest.getLabel())) {
        updateListState(feedRequest);
        // The response's own message, when StringUtils.isNotBlank accepts it, is preferred over the generic
        // failure text and is shown for longer.
        if (StringUtils.isNotBlank(response.getErrMsg())) {
          toastHelper.showText(response.getErrMsg(), Toast.LENGTH_LONG);
        } else {
          toastHelper.showResText(R.string.toast_load_failed, Toast.LENGTH_SHORT);
        }
      }
    }

    private boolean matchesRequest(String circleId, String label) {
      // Both comparisons are null-safe, so a request with a null circle id or label is accepted
      // only if this screen's value is null too.
      return StringUtils.equals(circle.getId(), circleId)
        && StringUtils.equals(tag, label);
    }

    // Resolves the spinners by load type: RELOAD stops refresh and sets load-more from
    // isRefreshing(), REFRESH only stops refresh, LOAD_MORE only sets load-more; every type
    // re-enables pull-refresh and stops the load-more footer.
    private void updateListState(FeedRequest feedRequest) {
      listView.setPullRefreshEnable(true);

      LoadType loadType = feedRequest.getLoadType();
      if (loadType != LoadType.LOAD_MORE) {
        listView.stopRefresh();
      }
      if (loadType != LoadType.REFRESH) {
        listView.setPullLoadEnable(feedRequest.isRefreshing());
      }

      listView.stopLoadMore();
    }
  };

  private void initViews() {
    this.emptyView = findViewById(R.id.empty_view);

    this.listView = (XListView) findViewById(R.id.list_view);
    // Load-more stays off until the first RELOAD or LOAD_MORE response enables it through
    // updateListState.
    this.listView.setPullLoadEnable(false);
    secretAdapter = new FeedListAdapter(this, FeedType.TAG, new SecretCardView.SecretCardClickListener(this) {
      @Override
      protected void onFoldedSecretTapped(final String secretId) {
        // Marking the id expanded lets the adapter draw the folded card open on its next bind.
        TagSecretListActivity.this.secretAdapter.addExpandedSecretId(secretId);
      }

      @Override
      protected boolean likeSecret(final Secret secret) {
        // The expanded mark is dropped when a like fails or a dislike succeeds.
        boolean flag = super.likeSecret(secret);
        if (!flag) {
          TagSecretListActivity.this.secretAdapter.removeExpandedSecretId(secret.getId());
        }
        return flag;
      }

      @Override
      protected boolean dislikeSecret(final Secret secret) {
        // Unlike likeSecret, the expanded mark goes when the call returns true.
        boolean flag = super.dislikeSecret(secret);
        if (flag) {
          TagSecretListActivity.this.secretAdapter.removeExpandedSecretId(secret.getId());
        }
        return flag;
      }
    });

    this.listView.setAdapter(secretAdapter);
    initListeners();
  }

  private void initListeners() {
    this.listView.setOnRefreshListener(new XListView.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // Refresh asks for items newer than the module's current max id, while load-more below
        // asks for older ones below its min id.
        labelSecretsHandler.refreshSecrets(circle.getId(),
          tag,
          feedModule.getTagExtra().getMaxId());
      }
    });

    this.listView.setOnLoadMoreListener(new XListView.LoadMoreListener() {
      @Override
      public void onLoadMore() {
        labelSecretsHandler.loadMoreSecrets(circle.getId(),
          tag,
          feedModule.getTagExtra().getMinId());
      }
    });
  }
}
