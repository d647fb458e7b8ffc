/*
 * Web screen for a promotion, with a share action in the menu. The promotion comes from the
 * serializable extra that start puts. Otherwise it is built from the url, shareImg, shareContent
 * and sharePath query parameters of the intent's data URI. The base onCreate calls getPageUrl, so
 * the promotion is resolved before the share menu uses it.
 */
package com.qualeto.android.mimi.ui.activities.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.ui.widgets.actionmenu.ActionMenuItem;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;

public class PromotionWebViewActivity extends BaseWebViewActivity {
    private Promotion promotion;

    @Override
    protected String getPageUrl() {
        // The promotion is resolved once and kept, so later calls return the same URL.
        if (promotion == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null && bundle.containsKey("promotion")) {
                promotion = (Promotion) bundle.getSerializable("promotion");
            } else if (getIntent().getData() != null) {
                final String url = getIntent().getData().getQueryParameter("url");
                final String shareImg = getIntent().getData().getQueryParameter("shareImg");
                final String shareContent = getIntent().getData().getQueryParameter("shareContent");
                final String sharePath = getIntent().getData().getQueryParameter("sharePath");
                // The share image is given a fixed size of 200 by 200.
                promotion = new Promotion("", "", shareContent, null, new Image(shareImg, 200, 200), "", -1, url, true, sharePath, true);
            }
        }
        return promotion.getUrl();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The key must match the one checked in onItemSelected.
        addActionIcon("menuSharePromotion", R.drawable.ic_action_share, R.string.action_share_promotion);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemSelected(ActionMenuItem actionMenuItem) {
        if ("menuSharePromotion".equals(actionMenuItem.getKey())) {
            getShareDialog().showPromotionShare(promotion);
        }
    }

    public static void start(Context ctx, Promotion promotion) {
        Intent intent = new Intent(ctx, PromotionWebViewActivity.class);
        intent.putExtra("promotion", promotion);
        ctx.startActivity(intent);
    }

    private ShareDialog shareDialog;
    /**
     * Created on first share and reused afterwards.
     */
    private ShareDialog getShareDialog() {
        if (shareDialog == null) {
            shareDialog = new ShareDialog(this, getResources().getDisplayMetrics(), eventBus);
        }
        return shareDialog;
    }
}
