/*
 * Shows a locked-circle card and fills it from a CircleLockInfo: a secret-count badge, an info
 * line, an unlock hint, a join or invite button and a member progress bar. The child views are
 * looked up once in the constructor, after FeedCard has inflated circle_locked_feed_card.
 * bindLockInfo overwrites most of them on each call, so it can be called again on a recycled card.
 * Whether the locked circle is the user's own organization decides the badge, the hint, the
 * button's role and whether progress is shown.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.CircleLockInfo;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.share.CircleInviteShare;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;
import com.qualeto.android.mimi.util.AppUtils;

import org.apache.commons.lang.StringUtils;

public class CircleLockedFeedCardView extends FeedCard {

    private TextView secretNumView;
    private TextView infoView;
    private TextView hintView;
    private TextView lockNumView;
    private TextView joinButton;
    private View progressView;
    private View progressBgView;

    public CircleLockedFeedCardView(Context context) {
        this(context, null);
    }

    public CircleLockedFeedCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLockedFeedCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // findViewById works here because FeedCard's constructor has already inflated and added
        // the content view before this body runs.
        secretNumView = (TextView) findViewById(R.id.circle_lock_secret_num);
        infoView = (TextView) findViewById(R.id.cirlce_lock_info);
        hintView = (TextView) findViewById(R.id.circle_lock_hint);
        lockNumView = (TextView) findViewById(R.id.circle_lock_num);
        joinButton = (TextView) findViewById(R.id.join_circle);
        progressView = findViewById(R.id.progress);
        progressBgView = findViewById(R.id.progress_bg);

        // 强制高宽呈1:1比例
        contentView.getLayoutParams().height = screenWidth;
    }

    @Override
    protected View createContentView(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.circle_locked_feed_card, this, false);
    }

    /**
     * Almost every branch depends on the result of StringUtils.equals on the user's organization id and this
     * circle's id. With no organization, every such branch goes to its fallback.
     */
    public void bindLockInfo(CircleLockInfo lockInfo) {
        Circle circle = lockInfo.getCircle();
        // Read on every bind rather than cached, so a change to the user's organization shows the
        // next time the card is bound.
        final OrganizationV2 organization = AppModels.getInstance().getUserService().getAppOrganization();
        // The numbered badge needs a non-zero secret count and an own-circle match. For example, 5
        // secrets in the user's own circle show "5" on ic_circle_locked_num, while 5 secrets in
        // another circle show the plain lock icon with the text cleared.
        boolean isOwnCircleWithSecrets = lockInfo.getSecretCount() != 0
                && organization != null && StringUtils.equals(organization.getId(), circle.getId());
        if (isOwnCircleWithSecrets) {
            secretNumView.setBackgroundResource(R.drawable.ic_circle_locked_num);
            secretNumView.setText(String.valueOf(lockInfo.getSecretCount()));
            infoView.setText(infoView.getContext().getString(R.string.card_circle_locked_joined_info, lockInfo.getCircle().getName(), String.valueOf(lockInfo.getSecretCount())));
        } else {
            secretNumView.setBackgroundResource(R.drawable.ic_circle_locked);
            secretNumView.setText("");
            infoView.setText(infoView.getContext().getString(R.string.card_circle_locked_info, lockInfo.getCircle().getName()));
        }

        // The hint switches to the satisfied text once the member count reaches 10 (10 itself
        // counts), and only for the user's own circle.
        boolean isSatisfied = lockInfo.getMemberCount() >= 10
                && organization != null && StringUtils.equals(organization.getId(), circle.getId());
        if (isSatisfied) {
            hintView.setText(R.string.card_circle_locked_unlock_satisfied);
        } else {
            hintView.setText(R.string.card_circle_locked_unlock);
        }

        // For the user's own circle the button invites others; for any other OrganizationV2 it
        // offers to join that circle. Any other circle type leaves the button's text and listener
        // as an earlier bind set them.
        if (organization != null && StringUtils.equals(organization.getId(), circle.getId())) {
            // SCHOOL gets "同学" and every other organization type gets "同事".
            joinButton.setText(getContext().getString(R.string.card_circle_locked_joined_button,
                    organization.getType() == OrganizationType.SCHOOL ? "同学" : "同事"));
            joinButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the shared_to_weixin_timeline user preference is true (default false),
                    // a tap opens the share dialog for the organization; otherwise it shares
                    // straight to ShareAction.WEIXIN_TIMELINE. Both paths cast the clicked view's
                    // context to Activity, so the card must live in an Activity.
                    if (AppModels.getInstance().getPreferenceStore().getUserValue(boolean.class, "shared_to_weixin_timeline", false)) {
                        ShareDialog shareDialog = new ShareDialog((Activity) v.getContext(), v.getContext().getResources().getDisplayMetrics(), new EventBus());
                        shareDialog.showCircleInviteShare((Activity) v.getContext(), organization);
                    } else {
                        CircleInviteShare circleInviteShare = new CircleInviteShare((Activity) v.getContext(), organization);
                        circleInviteShare.share(ShareAction.WEIXIN_TIMELINE);
                    }
                }
            });
        } else if (circle instanceof OrganizationV2) {
            // Captured final for the listener below. Here COMPANY gets "同事" and every other type,
            // null included, gets "同学", which is the reverse default of the own-circle branch.
            final OrganizationType organizationType = ((OrganizationV2) circle).getType();
            joinButton.setText(joinButton.getContext().getString(R.string.card_circle_locked_join_button, organizationType == OrganizationType.COMPANY ? "同事" : "同学"));
            joinButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ThemedAlertDialogBuilder alertDialogBuilder = new ThemedAlertDialogBuilder((Activity) v.getContext(), v.getContext().getResources().getDisplayMetrics(), new EventBus());
                    // A user with no organization sees dialog_message_join_circle. Otherwise
                    // dialog_message_join_circle_quit names both the target circle and the user's
                    // organization, each labelled "学校" for SCHOOL and "公司" for any other type.
                    alertDialogBuilder.setMessage(organization == null ? getContext().getString(R.string.dialog_message_join_circle, organizationType == OrganizationType.SCHOOL ? "学校" : "公司", circle.getName()) :
                            getContext().getString(R.string.dialog_message_join_circle_quit, organizationType == OrganizationType.SCHOOL ? "学校" : "公司", circle.getName(),
                                    organization.getType() == OrganizationType.SCHOOL ? "学校" : "公司", organization.getName()));
                    alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming only starts loadOrganizationProfile for the circle's id.
                            // The card's context must be a BaseMimiActivity for this cast to
                            // succeed.
                            HandlerRegistry.getInstance().getCircleApi().loadOrganizationProfile((BaseMimiActivity) getContext(), circle.getId());
                        }
                    }).setNegativeButton(R.string.cancel, null);
                    alertDialogBuilder.show();
                }
            });
        }

        // The progress bar appears for the user's own circle whenever that circle has at least one
        // member; hiding it otherwise keeps a recycled card from showing an earlier circle's
        // progress.
        boolean isOwnCircleWithMembers = lockInfo.getMemberCount() != 0
                && organization != null && StringUtils.equals(organization.getId(), circle.getId());
        if (isOwnCircleWithMembers) {
            lockNumView.setVisibility(View.VISIBLE);
            lockNumView.setText(lockNumView.getContext().getString(R.string.card_circle_locked_unlock_requirement, lockInfo.getMemberCount()));
            progressView.setVisibility(View.VISIBLE);
            progressBgView.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
            // The right margin shortens the bar against the screen width minus 20dp. Below 10
            // members it is (10 - count) tenths of that width: with 1080px width, 20dp taken as
            // 60px and 4 members, (10 - 4) * 1020 / 10 = 612. From 10 members on it is width /
            // (count + 1), so 14 members give 1020 / 15 = 68. Integer division truncates, and
            // multiplying before dividing keeps the under-10 case exact to the pixel.
            int rightMargin = lockInfo.getMemberCount() < 10 ?
                    (10 - lockInfo.getMemberCount()) * (getContext().getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getResources().getDisplayMetrics(), 20f)) / 10
                    : (getContext().getResources().getDisplayMetrics().widthPixels - AppUtils.dpToPx(getResources().getDisplayMetrics(), 20f)) / (lockInfo.getMemberCount() + 1);
            // setMargins writes all four margins, so the left, top and bottom margins from the
            // layout are replaced with 0.
            layoutParams.setMargins(0, 0, rightMargin, 0);
        } else {
            lockNumView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
            progressBgView.setVisibility(View.GONE);
        }
    }
}
