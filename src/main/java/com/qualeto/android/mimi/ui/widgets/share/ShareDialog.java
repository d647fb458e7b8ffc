/*
 * Shows a titled dialog whose grid of buttons lets the user pick where to share an item. Each
 * public show method fixes a title, an ordered list of share targets and a ShareHandler for its
 * content type, then hands them to showShareDialog. That method lays the targets out three per row
 * and forwards a tap to the handler's share method. The activity, metrics and event bus given to
 * the constructor are reused for every dialog, and the dialog field holds only the most recently
 * shown one.
 */
package com.qualeto.android.mimi.ui.widgets.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.models.entities.secret.Promotion;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.CircleShare;
import com.qualeto.android.mimi.models.share.GuidanceShare;
import com.qualeto.android.mimi.models.share.PromotionShare;
import com.qualeto.android.mimi.models.share.SecretShare;
import com.qualeto.android.mimi.models.share.ShareHandler;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;

import java.util.Arrays;
import java.util.List;

public class ShareDialog {
    private Activity activity;
    private DisplayMetrics metrics;
    private EventBus eventBus;
    private AlertDialog dialog;

    public ShareDialog(Activity activity,DisplayMetrics metrics,EventBus eventBus) {
        this.activity = activity;
        this.eventBus = eventBus;
        this.metrics = metrics;
    }

    /**
     * Circle, promotion and guidance shares offer the same seven targets in the same order; only
     * the title and handler differ.
     */
    public void showCircleShare(Circle circle) {
        showShareDialog(activity.getString(R.string.dialog_title_share_circle),
                Arrays.asList(ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE,ShareAction.QQ, ShareAction.QZONE, ShareAction.SINA_WEIBO, ShareAction.SMS, ShareAction.SYSTEM),
                new CircleShare(activity, circle));
    }

    public void showPromotionShare(Promotion promotion) {
        showShareDialog(activity.getString(R.string.dialog_title_share_promotion),
                Arrays.asList(ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE, ShareAction.QQ, ShareAction.QZONE, ShareAction.SINA_WEIBO, ShareAction.SMS, ShareAction.SYSTEM),
                new PromotionShare(activity, promotion));
    }

    public void showGuidanceShare(Guidance guidance) {
        showShareDialog(activity.getString(R.string.dialog_title_share_guidance),
                Arrays.asList(ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE, ShareAction.QQ, ShareAction.QZONE, ShareAction.SINA_WEIBO, ShareAction.SMS, ShareAction.SYSTEM),
                new GuidanceShare(activity, guidance));
    }

    /**
     * The activity argument goes to SecretShare, while the dialog itself is built on the activity
     * held by this ShareDialog.
     */
    public void showSecretShare(String titleText,Activity activity,Bitmap background,Secret secret) {
        showShareDialog(titleText,
                Arrays.asList(ShareAction.CHAT, ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE, ShareAction.QQ, ShareAction.QZONE, ShareAction.SINA_WEIBO, ShareAction.SYSTEM),
                new SecretShare(secret,activity,background));
    }

    /**
     * Invitation-style shares offer only four targets, so they fill the first row and one slot of
     * the second.
     */
    public void showInvitationShare(Activity activity,String title) {
        showShareDialog(title,
                Arrays.asList(ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE, ShareAction.QQ, ShareAction.QZONE),
                new InvitationShare(activity));
    }

    public void showCircleInviteShare(Activity activity,OrganizationV2 organization){
        showShareDialog("发送邀请至",
                Arrays.asList(ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE, ShareAction.QQ, ShareAction.QZONE),
                new CircleInviteShare(activity,organization));
    }

    private void showShareDialog(String titleText,List<ShareAction> actions, final ShareHandler shareHandler) {
        // No dialog is created or shown when there is no activity or it is finishing.
        if(activity==null|| activity.isFinishing()) return;
        ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, metrics, eventBus);
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.share_dialog, null);
        TableRow row1 = (TableRow) dialogView.findViewById(R.id.row_1);
        TableRow row2 = (TableRow) dialogView.findViewById(R.id.row_2);
        TableRow row3 = (TableRow) dialogView.findViewById(R.id.row_3);
        // three actions per row, at most three rows
        for (int i = 0; i < actions.size(); i++) {
            ShareAction action = actions.get(i);
            TextView item = (TextView) LayoutInflater.from(activity).inflate(R.layout.share_dialog_item, null);
            item.setText(action.nameResId());
            item.setCompoundDrawablesWithIntrinsicBounds(0, action.iconResId(), 0, 0);
            // The action is kept on the view so the click listener below can tell which target was
            // tapped.
            item.setTag(action);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every button calls the single handler passed in, so the shared content is
                    // fixed for the dialog's lifetime.
                    shareHandler.share((ShareAction) v.getTag());
                }
            });
            // Index decides the row: 0–2 row 1, 3–5 row 2, 6–8 row 3. Seven actions fill 3, 3 and
            // 1 slots, and a tenth action or later is dropped by the break.
            if (i < 3) {
                row1.addView(item);
            } else if (i < 6) {
                row2.addView(item);
            } else if (i < 9) {
                row3.addView(item);
            } else {
                break;
            }
        }
        builder.setView(dialogView);
        // The title is set on the created dialog rather than on the builder, and the dialog field
        // is overwritten on each call.
        dialog = builder.create();
        dialog.setTitle(titleText);
        dialog.show();
    }
}
