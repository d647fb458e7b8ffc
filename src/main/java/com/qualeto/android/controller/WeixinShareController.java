/*
 * Sends a web-page link card to Weixin, either to a chat session or to the timeline, through the
 * Weixin SDK. The public overloads set the transaction id, failure callback and title, then hand
 * the share type, action, URL and content to the base class. share() picks the scene by action and
 * checks that Weixin is installed (and, for the timeline, that its API is supported). It then logs
 * an analytics event and loads a thumbnail image. The request is built and sent only in the image
 * callback. Install or version failures go to the callback if one is set, otherwise to a toast.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.qualeto.android.controller.task.BaseShareImageTask;
import com.qualeto.android.controller.task.LoadInvitationTask;
import com.qualeto.android.controller.task.ShareDecodeResImageTask;
import com.qualeto.android.controller.task.ShareRemoteImageTask;
import com.qualeto.android.controller.task.ShareSecretCardImageTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.domain.ShareType;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.AppConfigManager;
import com.qualeto.android.util.ContextToast;

import java.io.File;

import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;

public class WeixinShareController extends
		BaseShareOutsideController {

	/**
	 * The same id is used both to create the API object and to register it, here and again in
	 * isWeixinAppInstalled.
	 */
	private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	private IWXAPI weixinApi;

	/**
	 * Sent as the request's transaction string; zero means unset, and share() then stamps it with
	 * the current time in milliseconds.
	 */
	private long transactionId;
	
	private PreferencesHelper prefHelper;
	
	/**
	 * When non-null, receives install and version failures in place of a toast.
	 */
	private ShareFailedCallback callback;
	
	/**
	 * Passed to getUtmUrl for every send; only sharePromotion sets it, and nothing here clears it,
	 * so it carries over to later shares on this instance.
	 */
	private String campaignSuffix;
	
	public interface ShareFailedCallback {
		public void onFailed();
	}

	public WeixinShareController(Activity activity) {
		super(activity);

		prefHelper = RoboGuice.getInjector(activity).getInstance(PreferencesHelper.class);
		weixinApi = WXAPIFactory.createWXAPI(activity,
				WEIXIN_APP_ID, true);
		weixinApi.registerApp(WEIXIN_APP_ID);
	}

	@Override
	public void share() {
		// A non-zero id set by an overload or by sharePromotion is kept; only a fresh or zeroed id
		// is replaced by the current epoch millis.
		if (transactionId == 0) {
			transactionId = System.currentTimeMillis();
		}
		
		// Started on every share, before the action is checked; its result is not used here.
		new LoadInvitationTask(activity, true).execute(null);

		// Any other action sends nothing, although the task above still starts and the callback is
		// still cleared.
		if (shareAction == ShareAction.WEIXIN_FRIEND) {
			shareToMessage();
		} else if (shareAction == ShareAction.WEIXIN_TIMELINE) {
			shareToTimeline();
		}
		// The overload's callback takes only this share's install and version failures; with no
		// callback, they are shown by toast.
		callback = null;
	}

	/**
	 * Timeline share as FRIEND_IMPRESSION: the title is stored first so the image callback can
	 * read it, and the link sent is shareUrl as given, without the UTM parameters.
	 */
	public void share(long txId, String url, String title, String content,
			String imgUrl) {
		setMessageTitle(title);
		transactionId = txId;
		share(ShareType.FRIEND_IMPRESSION, ShareAction.WEIXIN_TIMELINE, url,
				content, imgUrl);
	}

	/**
	 * Timeline invitation share to the configured invitation URL; cb hears about install or
	 * version failures for this share only.
	 */
	public void share(long txId, ShareFailedCallback cb) {
		transactionId = txId;
		callback = cb;
		share(ShareType.FRIEND, ShareAction.WEIXIN_TIMELINE,
				AppConfigManager.getInstance(activity).getConfigModule()
						.getInvitationShareUrl(), null);
	}

	@Override
	public void sharePromotion(ShareAction shareAction, String url,
			String content, String thumbUrl) {
		// Promotion links carry this campaign suffix in their UTM parameters.
		campaignSuffix= "red_envelope";
		if (shareAction == ShareAction.WEIXIN_TIMELINE) {
			// Each action gets a fixed transaction id in place of a time-based one, and only the
			// timeline branch logs an analytics event here.
			transactionId = 2131427369;
			MobclickAgent
			.onEvent(activity, "redEnvelope", activity.getString(shareAction.nameResId()) + "(仅点击)");
		} else {
			transactionId = 2131427368;
		}
		
		share(ShareType.PROMOTION, shareAction, url, content, null, thumbUrl);
	}

	/**
	 * Returns true when either registration succeeds or the SDK reports the app installed.
	 * Otherwise it reports the failure once, to the callback if set or else by toast, and returns
	 * false.
	 */
	private boolean isWeixinAppInstalled() {
		if (weixinApi.registerApp(WEIXIN_APP_ID) || weixinApi.isWXAppInstalled()) {
			return true;
		} else {
			if (callback == null) {
				ContextToast.show(activity, R.string.toast_weixin_not_installed, Toast.LENGTH_SHORT);
			} else {
				callback.onFailed();
			}
			
			return false;
		}
	}

	/**
	 * Reports an unsupported API version in the same way as a missing app; only the timeline path
	 * runs this check.
	 */
	private boolean isWeixinAvailable() {
		boolean available = weixinApi.isWXAppSupportAPI();

		if (!available) {
			if (callback == null) {
				ContextToast.show(activity, R.string.toast_weixin_version_not_support, Toast.LENGTH_SHORT);
			} else {
				callback.onFailed();
			}
		}

		return available;
	}

	/**
	 * Chat-session share: only the install check runs, and the title is getMessageTitle() whatever
	 * the share type.
	 */
	private void shareToMessage() {
		if (!isWeixinAppInstalled()) {
			return;
		}

		registerUmengEvent();

		// The first callback chooses how the thumbnail is produced, and the second receives the
		// finished file; the request is built only inside onSuccess, once the image file exists.
		getShareImage(
				getShareImageCallback(),
				new BaseShareImageTask.Callback() {

					@Override
					public void onSuccess(File imgFile, BaseShareImageTask task) {
						sendMessageToWeixin(getMessageTitle(), content,
								task.getImageBytes(imgFile), SendMessageToWX.Req.WXSceneSession);
					}
				});
	}

	/**
	 * Offers three thumbnail sources: the bundled logo resource, a thumbnail of the current
	 * secret, or the remote image at imageUrl.
	 */
	private ShareImageCallback getShareImageCallback() {
		return new ShareImageCallback() {

			@Override
			public void getShareToAppImage(BaseShareImageTask.Callback callback) {
				new ShareDecodeResImageTask(activity).execute(
						"ic_share_logo.jpg",
						R.drawable.ic_share_logo, callback);
			}

			@Override
			public void getShareToSecretImage(BaseShareImageTask.Callback callback) {
				new ShareSecretCardImageTask(activity).executeThumbnail(
						secret, 32, callback);
			}

			@Override
			public void getCachedImage(BaseShareImageTask.Callback callback) {
				new ShareRemoteImageTask(activity).execute(imageUrl, callback);
			}
			
		};
	}

	private void shareToTimeline() {
		if (!isWeixinAppInstalled() || !isWeixinAvailable()) {
			return;
		}

		registerUmengEvent();
		getShareImage(
				getShareImageCallback(),
				new BaseShareImageTask.Callback() {

					@Override
					public void onSuccess(File imgFile, BaseShareImageTask task) {
						// FRIEND uses the stored title. GROUP_CHAT puts content in the title with
						// an empty description. PROMOTION falls back to content when the title is
						// empty. FRIEND_IMPRESSION sends the raw share URL. Any other type formats
						// content into its own timeline string resource.
						if (shareType == ShareType.FRIEND) {
							sendMessageToWeixin(getMessageTitle(), content,
									task.getImageBytes(imgFile),
									SendMessageToWX.Req.WXSceneTimeline);
						} else if (shareType == ShareType.GROUP_CHAT) {
							sendMessageToWeixin(content, "",
									task.getImageBytes(imgFile),
									SendMessageToWX.Req.WXSceneTimeline);
						} else if (shareType == ShareType.PROMOTION) {
							sendMessageToWeixin(
									StringUtils.isEmpty(getMessageTitle()) ? content
											: getMessageTitle(), content, task.getImageBytes(imgFile),
									SendMessageToWX.Req.WXSceneTimeline);
						} else if (shareType == ShareType.FRIEND_IMPRESSION) {
							sendMessageToWeixinWithUrl(getMessageTitle(),
									content, task.getImageBytes(imgFile),
									SendMessageToWX.Req.WXSceneTimeline);
						} else {
							sendMessageToWeixin(
									activity.getString(shareType.weixinTimelineMessageResId(), content), content,
									task.getImageBytes(imgFile),
									SendMessageToWX.Req.WXSceneTimeline);
						}
					}

				});
	}

	private void sendMessageToWeixin(String title, String content,
			byte[] imgBytes, int scene) {
		// The link is the base UTM URL, plus the stored phone number when one exists.
		String url = getUtmUrl(shareAction, campaignSuffix);
		sendReq(title, content, imgBytes, scene, url);
	}

	private void sendMessageToWeixinWithUrl(String title, String content,
			byte[] imgBytes, int scene) {
		sendReq(title, content, imgBytes, scene, shareUrl);
	}

	private void sendReq(String title, String content, byte[] imgBytes,
			int scene, String url) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();

		// The thumbnail bytes travel on the message, while the link goes in a web-page object set
		// as its media.
		WXMediaMessage wxMsg = new WXMediaMessage();
		wxMsg.title = title;
		wxMsg.description = content;
		wxMsg.thumbData = imgBytes;
		WXWebpageObject wxObj = new WXWebpageObject();
		wxObj.webpageUrl = url;
		wxMsg.mediaObject = wxObj;

		req.message = wxMsg;
		// The SDK takes the transaction as a string, so for example an id of 1500 is sent as
		// "1500".
		req.transaction = String.valueOf(transactionId);
		req.scene = scene;

		weixinApi.sendReq(req);
	}

	/**
	 * Appends "&pno=" plus the number from private preferences, always joined with '&'; when no
	 * number is stored, the base URL is returned unchanged.
	 */
	@Override
	protected String getUtmUrl(ShareAction shareAction, String campaignSuffix) {
		String utm = super.getUtmUrl(shareAction, campaignSuffix);
		String no = prefHelper.getPrivate(String.class, "phoneNumber", null);
		if (no != null) {
			utm = utm + "&pno=" + no;
		}
		
		return utm;
	}


}
