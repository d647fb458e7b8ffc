/*
 * Web view screen for a promotion page, with a share action in the menu. The promotion comes from
 * a serialized extra set by startFrom, or is built from the url, shareImg, shareContent and
 * sharePath query parameters of the intent's data URI. getUrl resolves it once and keeps it in a
 * field, and the share action later passes that same object to the share dialog.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;

import com.google.inject.Inject;
import com.qualeto.android.controller.ShareDialogBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.mimi.model.domain.mobile.MobileImage;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

public class PromotionWebViewActivity extends BaseWebViewActivity {

  private static final String EXTRA_PROMOTION = "promotion";

  private MobilePromotion promotion;
  
  private ShareDialogBuilder shareDialogBuilder;

  @Inject
  private DisplayMetrics displayMetrics;

  @Override
  protected String getUrl() {
    // Resolved only on the first call; later calls reuse the field. One of the two sources must be
    // present, since getUrl is read without a null check.
    if (promotion == null) {
      Bundle extras = getIntent().getExtras();
      if (extras != null && extras.containsKey(EXTRA_PROMOTION)) {
        promotion = (MobilePromotion) extras.getSerializable(EXTRA_PROMOTION);
      } else if (getIntent().getData() != null) {
        String url = getIntent().getData().getQueryParameter("url");
        String shareImg = getIntent().getData().getQueryParameter("shareImg");
        String shareContent =
            getIntent().getData().getQueryParameter("shareContent");
        String sharePath =
            getIntent().getData().getQueryParameter("sharePath");

        // The share image is wrapped with a fixed 200 by 200 size; the other constructor arguments
        // are fixed values.
        promotion =
            new MobilePromotion("", "", shareContent, null, new MobileImage(
                shareImg, 200, 200), "", -1, url, true, sharePath, true);
      }
    }

    return promotion.getUrl();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Adds the share action to whatever menu the base class builds.
    getMenuInflater()
        .inflate(R.menu.promotion_web_view_activity_actions, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;

    switch (item.getItemId()) {
    // menu share promotion.
    case R.id.action_share_promotion:
      // Shares the promotion resolved in getUrl.
      getShareDialogBuilder().show(promotion);
      result = true;
      break;

    default:
      result = super.onOptionsItemSelected(item);
      break;
    }

    return result;
  }

  public static void startFrom(Context context, MobilePromotion promotion) {
    Intent intent = new Intent(context, PromotionWebViewActivity.class);
    intent.putExtra(EXTRA_PROMOTION, promotion);
    context.startActivity(intent);
  }

  /**
   * The share dialog builder is created on first use and reused afterwards.
   */
  private ShareDialogBuilder getShareDialogBuilder() {
    if (shareDialogBuilder == null) {
      shareDialogBuilder = new ShareDialogBuilder(this, displayMetrics, eventManager);
    }
    return shareDialogBuilder;
  }
}
