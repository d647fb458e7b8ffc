/*
 * Receives results that the Weixin SDK delivers back to the app and drives the features that
 * sharing unlocks. onCreate passes the launching intent to the SDK, which calls back onResp.
 * onResp branches on the response type and, for sent messages, on the transaction id that
 * InvitationShare.shareToWeixinFriends attached. The static helpers read the
 * shared_to_weixin_timeline user flag that onResp sets after certain successful sends, and either
 * proceed directly or start such a share first.
 */
package com.qualeto.android.mimi.wxapi;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.WeixinShare;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.lab.AssociatedWithWeixinActivity;
import com.qualeto.android.controller.activity.SendAnonymousLetterActivity;
import com.qualeto.android.mimi.ui.activities.share.InviteActivity;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.share.InvitationShare;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.EventReporter;

public class WXEntryActivity extends BaseMimiActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI weixin = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");
        // handleIntent dispatches the SDK's request or response to onReq or onResp with this
        // activity as the handler.
        weixin.handleIntent(getIntent(), this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.errCode == 0) {// success
            if (resp.getType() == 2) {// message sent to Weixin
                // The transaction string is parsed back to the resource id the sender passed, then
                // compared with the known R.id transaction ids.
                long id = Long.valueOf(resp.transaction);
                // A successful unlock share records the flag, then shows a confirmation whose
                // single button finishes the activity, so this branch waits for the user instead
                // of finishing at once.
                if (id == R.id.weixin_transaction_id_unlock) {
                    settingsStore.saveUserValue(Boolean.TRUE, "shared_to_weixin_timeline");

                    ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(this, displayMetrics, eventBus);
                    builder.setMessage(R.string.card_small_circle_unlock_shared_dialog_message);
                    builder.setNegativeButton(R.string.default_negative_button_text_only, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.show();
                } else if (id == R.id.weixin_transaction_id_anonymous_letter) {
                    // Sets the same key that sendAnonymousLetter checks, then opens the letter
                    // screen straight away.
                    settingsStore.saveUserValue(Boolean.TRUE, "shared_to_weixin_timeline");
                    SendAnonymousLetterActivity.startFrom(this);
                    finish();
                } else if (id == R.id.weixin_transaction_id_red_envelope_share_to_friend
                        || id == R.id.weixin_transaction_id_red_envelope_share_to_timeline) {
                    // Red-envelope sends are only reported, labelled with the chosen target's
                    // name; no flag is stored.
                    ShareAction action = id == R.id.weixin_transaction_id_red_envelope_share_to_friend ? ShareAction.WEIXIN_FRIEND : ShareAction.WEIXIN_TIMELINE;
                    EventReporter.reportEventWithValue(EventReporter.TrackEvent.RED_ENVELOPE, getString(action.nameResId()));
                    finish();
                } else if (id == R.id.weixin_transaction_id_invitation) {
                    settingsStore.saveUserValue(Boolean.TRUE, "shared_to_weixin_timeline");
                    finish();
                } else {
                    finish();
                }
            } else if (resp.getType() == 1) {// authorization
                // For an authorization response the activity finishes and the returned SendAuth
                // code is passed to AssociatedWithWeixinActivity.
                finish();
                AssociatedWithWeixinActivity.start(this, ((SendAuth.Resp) resp).code);
            } else {
                finish();
            }
        } else {// failed
            // Any non-zero error code just closes the activity, leaving the flag unchanged.
            finish();
        }
    }

    /**
     * Opens the anonymous letter screen unless the config demands an invitation share and the flag
     * is unset. In that case a dialog offers a Weixin friend share tagged with the
     * anonymous_letter id, and onResp opens the screen once that share succeeds. With mustShare
     * true and the flag false the prompt appears; any other combination opens the screen directly.
     */
    public static void sendAnonymousLetter(final Activity activity, DisplayMetrics displayMetrics, EventBus eventBus) {

        PreferenceStore preferenceStore = AppModels.getInstance().getPreferenceStore();
        boolean mustShare = AppConfigProvider.getInstance(activity).getConfig().isMustShareInvitation();
        boolean sharedToTimeLine = preferenceStore.getUserValue(boolean.class, "shared_to_weixin_timeline", false);
        if (mustShare&&!sharedToTimeLine) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, displayMetrics, eventBus);
            builder.setMessage(R.string.dialog_message_anonymous_letter_not_enabled);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.dialog_button_add_friend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InvitationShare share=new InvitationShare(activity);
                    share.shareToWeixinFriends(R.id.weixin_transaction_id_anonymous_letter, new WeixinShare.ShareFailureCallback() {
                        @Override
                        public void onUnavailable() {
                            // If Weixin cannot be used, the letter screen opens without the share.
                            SendAnonymousLetterActivity.startFrom(activity);
                        }
                    });
                }
            });
            builder.show();
            return;
        }

        SendAnonymousLetterActivity.startFrom(activity);
    }


    /**
     * The gate works the other way round here. With the flag already set, the user is offered the
     * full invitation share dialog. Without it, a Weixin friend share tagged with the unlock id is
     * sent at once, and onResp sets the flag on success.
     */
    public static void unlockInvite(final Activity activity, DisplayMetrics displayMetrics, EventBus eventBus) {

        PreferenceStore preferenceStore = AppModels.getInstance().getPreferenceStore();

        boolean sharedToTimeLine = preferenceStore.getUserValue(boolean.class, "shared_to_weixin_timeline", false);
        if (sharedToTimeLine) {
            ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, displayMetrics, eventBus);
            builder.setMessage(R.string.card_small_circle_unlock_dialog_message);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.dialog_button_add_friend, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A fresh ShareDialog is built from the activity's own display metrics and a
                    // new EventBus rather than from the arguments passed in.
                    new ShareDialog(activity, activity.getResources().getDisplayMetrics(), new EventBus()).showInvitationShare(activity, "推荐无秘到");
                }
            });

            builder.show();
            return;
        }

        InvitationShare share=new InvitationShare(activity);
        share.shareToWeixinFriends(R.id.weixin_transaction_id_unlock, new WeixinShare.ShareFailureCallback() {
            @Override
            public void onUnavailable() {
                // When Weixin is unavailable the user is sent to InviteActivity instead.
                InviteActivity.start(activity);
            }
        });


    }
}
