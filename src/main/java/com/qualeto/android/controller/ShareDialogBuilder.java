/*
 * Builds and shows a share dialog for a secret, a guidance item or a promotion, laying out the
 * share targets in a grid of up to three rows. Each public show fills the dialog through the
 * private show, which stores the share type, URL suffix and text in fields. The click handlers
 * read those fields, plus secret and imageUrl, only when a target is tapped. A tap dismisses the
 * dialog, asks ShareControllerFactory for a controller and either opens the in-app chat share or
 * hands a built URL to an outside controller.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.AppConfigModule;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.mimi.model.domain.mobile.MobileGuidance;
import com.qualeto.mimi.model.domain.mobile.MobilePromotion;

import java.util.ArrayList;
import java.util.List;

import roboguice.event.EventManager;

public class ShareDialogBuilder {
	private Activity activity;
    private EventManager eventManager;
    private DisplayMetrics displayMetrics;
	private ShareControllerFactory shareFactory;
	private AlertDialog shareDialog;
	/**
	 * Read by the CHAT target and passed to outside controllers; only show(Secret) assigns it.
	 */
	private Secret secret;
	private ShareType shareType;
	/**
	 * The secret or guidance id, or the promotion's share path, appended to a prefix taken from
	 * the app config.
	 */
	private String webPageUrlSuffix;
	private String shareContentText;
	private String imageUrl;
	
	public ShareDialogBuilder(Activity pActivity, DisplayMetrics displayMetrics, EventManager eventManager) {
		activity = pActivity;
        this.eventManager = eventManager;
        this.displayMetrics = displayMetrics;
	}

    /**
     * The secret is stored after the dialog is already showing; this works because the handlers
     * read the field only when a target is clicked.
     */
    public void show(Secret secret) {
        show(ShareType.SECRET, secret.getId(), secret.getContent());
        this.secret = secret;
    }

	public void show(MobileGuidance guidance) {
		show(ShareType.QUESTION, guidance.getId(), guidance.getContent());
		imageUrl = guidance.getImageUrl();
	}

	public void show(MobilePromotion promotion) {
		show(ShareType.PROMOTION, promotion.getSharePath(),promotion.getShareContent());
		imageUrl = promotion.getShareImage().getUrl();
	}

	private ShareControllerFactory getShareFactory() {
		if (shareFactory == null) {
			shareFactory = new ShareControllerFactory(activity);
		}
		return shareFactory;
	}
	
	/**
	 * The prefix is chosen by share type and the suffix appended as is; for a prefix "p/" and
	 * suffix "42" the result is "p/42". Any type other than the three handled here throws.
	 */
	private String getShareUrl(AppConfigModule cacheConfigModule) {
		String urlPrefix;
		if (shareType == ShareType.SECRET) {
			urlPrefix = cacheConfigModule.getSecretSharePrefix();
		} else if (shareType == ShareType.QUESTION) {
			urlPrefix = cacheConfigModule.getGuidanceSharePrefix();
		} else if (shareType == ShareType.PROMOTION){
			urlPrefix = cacheConfigModule.getPromotionSharePrefix();
		}else {
			throw new RuntimeException("Unsupport this share type :"
					+ shareType.name());
		}
		return urlPrefix + webPageUrlSuffix;
	}

	private void registerShare(TextView tv, final ShareAction shareAction) {
		tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the share starts, whatever the chosen target.
				shareDialog.dismiss();
				final BaseShareController controller = getShareFactory()
						.getControllerByType(shareAction);
				if (shareType == ShareType.PROMOTION) {
					controller.setMessageTitle(shareContentText);
				}

				// CHAT is offered only for secrets, so the secret field is set when this branch
				// runs.
				if (shareAction == ShareAction.CHAT) {
					ShareInsideController.ShareInsideSecrectItem secretItem = new ShareInsideController.ShareInsideSecrectItem(
							secret.getId(), secret.getContent(),
							secret.getImageUrl());
					((ShareInsideController) controller).share(secretItem);
				} else if (shareAction == ShareAction.WEIXIN_TIMELINE) {
					// Weixin timeline waits for the config to arrive through a callback before
					// sharing, while the other outside targets use getConfigModule directly.
					AppConfigManager appConfigManager = AppConfigManager
							.getInstance(activity);

					appConfigManager
							.asyncGetConfigModule(new AppConfigManager.ConfigCallback() {

								@Override
								public void onFinish(
										AppConfigModule cacheConfigModule) {
									((BaseShareOutsideController) controller)
											.share(shareType, shareAction,
													getShareUrl(cacheConfigModule),
													shareContentText, secret,
													imageUrl);

								}
							});
				} else {
					AppConfigManager appConfigManager = AppConfigManager
							.getInstance(activity);
					AppConfigModule cacheConfigModule = appConfigManager
							.getConfigModule();
					((BaseShareOutsideController) controller)
							.share(shareType, shareAction,
									getShareUrl(cacheConfigModule),
									shareContentText, secret, imageUrl);
				}

			}

		});
	}

	private void show(ShareType pShareType, String pWebPageUrlSuffix,
			String pShareContentText) {
        AlertDialogBuilder shareDialogBuilder = new AlertDialogBuilder(activity, displayMetrics, eventManager);
		View shareDialogView = LayoutInflater.from(activity).inflate(
				R.layout.share_dialog, null);
		TableRow mainTable = (TableRow) shareDialogView
				.findViewById(R.id.row_1);
		TableRow secondTable = (TableRow) shareDialogView
				.findViewById(R.id.row_2);
		TableRow thirdTable = (TableRow) shareDialogView
				.findViewById(R.id.row_3);
		List<ShareAction> shareActionList = new ArrayList<ShareAction>();
		// Secrets get 9 targets (CHAT and CONTACTS, six social targets, SYSTEM), and the other
		// types get 8 (six social targets, SMS, SYSTEM), so the list always fits in the three
		// rows.
		if (pShareType == ShareType.SECRET) {
			shareActionList.add(ShareAction.CHAT);
			shareActionList.add(ShareAction.CONTACTS);
		}
		shareActionList.add(ShareAction.WEIXIN_FRIEND);
		shareActionList.add(ShareAction.WEIXIN_TIMELINE);
		shareActionList.add(ShareAction.QQ);
		shareActionList.add(ShareAction.QZONE);
		shareActionList.add(ShareAction.SINA_WEIBO);
		shareActionList.add(ShareAction.RENREN);
		if (pShareType != ShareType.SECRET) {
			shareActionList.add(ShareAction.SMS);
		}
		shareActionList.add(ShareAction.SYSTEM);

		// At most three rows of three items each
		for (int i = 0; i < shareActionList.size(); i++) {
			ShareAction shareAction = shareActionList.get(i);
			TextView tv = (TextView) LayoutInflater.from(activity).inflate(
					R.layout.share_dialog_item, null);
			tv.setText(shareAction.nameResId());
			tv.setCompoundDrawablesWithIntrinsicBounds(0,
					shareAction.iconResId(), 0, 0);
			registerShare(tv, shareAction);
			// Items go in by index: 0 to 2 into the first row, 3 to 5 into the second and 6 to 8
			// into the third; for example, the eighth item (index 7) lands in the third row.
			if (i < 3) {
				mainTable.addView(tv);
			} else if (i < 6) {
				secondTable.addView(tv);
			} else if (i < 9) {
				thirdTable.addView(tv);
			} else {
				break;
			}
		}

		shareDialogBuilder.setView(shareDialogView);
		// Each call builds a new dialog and replaces the stored one, and the fields below are set
		// before it is shown, so a click always sees this call's values.
		shareDialog = shareDialogBuilder.create();
		shareType = pShareType;
		webPageUrlSuffix = pWebPageUrlSuffix;
		// A null text becomes an empty string, so the controllers get "" rather than null.
		shareContentText = pShareContentText == null ? "" : pShareContentText;
		shareDialog.setTitle(shareType.dialogTitleId());
		shareDialog.show();
	}
}
