/*
 * Base for share targets. share(action) checks the action against the subclass's allowed list,
 * records it, reloads the app config asynchronously and then calls the matching channel method.
 * Those methods get a link and an image file and pass them to the QQ, WeChat or Weibo helpers.
 * Subclasses provide the title, content, image URL, channel-tagged link and event name through the
 * abstract methods, and override channel methods only where they need different behavior. SMS,
 * system, anonymous SMS and chat do nothing unless a subclass overrides them.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.AppConfigModule;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.task.ImageFileHelper.ShareImageCallback;
import com.qualeto.android.mimi.task.ImageShareSender;
import com.qualeto.android.mimi.task.UrlShareSender;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppConfigProvider.ConfigCallback;
import com.qualeto.android.mimi.util.ShareLinks;
import com.qualeto.android.mimi.util.ShareLinks.OnShareUrlListener;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ShareHandler {
	private static final Logger LOG = LoggerFactory.getLogger(ShareHandler.class);

	protected Activity activity;
	protected AppModels modelRegistry;
	/**
	 * Set from AppConfigProvider in the constructor and replaced with the freshly loaded config
	 * each time share dispatches.
	 */
	protected AppConfigModule appConfig;

	public ShareHandler(Activity activity) {
		this.activity = activity;
		this.modelRegistry = AppModels.getInstance();
		this.appConfig = AppConfigProvider.getInstance(activity).getConfig();
	}

	protected void sendImage(String imageUrl, ShareImageCallback callback) {
		// A null URL means the target has no image of its own, so ImageShareSender gets the
		// bundled logo resource and the name ic_share_logo.jpg. Otherwise the URL goes to
		// UrlShareSender. Either way, the callback receives the File that the channel method
		// needs.
		if (imageUrl == null) {
			new ImageShareSender(activity).send("ic_share_logo.jpg", R.drawable.ic_share_logo, callback);
		} else {
			new UrlShareSender(activity).send(imageUrl, callback);
		}
	}

	/**
	 * Makes the same choice as sendImage, for callers that have only an Activity and no handler
	 * instance.
	 */
	protected static void sendImageFor(Activity activity, String imageUrl, ShareImageCallback callback) {
		if (imageUrl == null) {
			new ImageShareSender(activity).send("ic_share_logo.jpg", R.drawable.ic_share_logo, callback);
		} else {
			new UrlShareSender(activity).send(imageUrl, callback);
		}
	}

	public void share(final ShareAction action) {
		// A null list rejects every action; an action outside the list is logged and dropped
		// before any tracking.
		if (getAllowedActions() == null || !getAllowedActions().contains(action)) {
			LOG.error("unregesterd share action error : " + action);
			return;
		}
		// Tracking happens once per accepted call, before the config load finishes.
		ShareLinks.trackShareAction(activity, getEventName(), action);
		AppConfigProvider.getInstance(activity).getConfigAsync(new ConfigCallback() {

			@Override
			public void onConfigLoaded(AppConfigModule config) {
				// Refreshing appConfig here matters because the buildShareUrl implementations read
				// their URL prefixes from it.
				appConfig = config;
				switch (action) {
				case QQ:
					shareToQq();
					break;
				case QZONE:
					shareToQzone();
					break;
				case WEIXIN_FRIEND:
					shareToWeixinFriend();
					break;
				case WEIXIN_TIMELINE:
					shareToWeixinTimeline();
					break;
				case SINA_WEIBO:
					shareToWeibo();
					break;
				case SYSTEM:
					shareBySystem();
					break;
				case SMS:
					shareBySms();
					break;
                case ANONYMOUS_SMS:
                    shareByAnonymousSms();
                    break;
				case CHAT:
					shareToChat();
					break;
				}
			}
		});
	}

	protected void shareToQq() {
		// QQ, Qzone and Weibo first resolve the link through ShareLinks.shortenAndShare and then prepare
		// the image. The WeChat paths skip the fetch and pass buildShareUrl directly.
		ShareLinks.shortenAndShare(activity, buildShareUrl("QQ"), new OnShareUrlListener() {

			@Override
			public void onUrlReady(final String url) {
				sendImage(getImageUrl(), new ShareImageCallback() {

					@Override
					public void onImageReady(File image, ImageFileHelper helper) {
						QqShareHelper.getInstance().shareToQq(image.getPath(), getTitle(), url, getContent(),
								activity);
					}
				});
			}
		});
	}

	protected void shareToQzone() {
		ShareLinks.shortenAndShare(activity, buildShareUrl("qzone"), new OnShareUrlListener() {

			@Override
			public void onUrlReady(final String url) {
				sendImage(getImageUrl(), new ShareImageCallback() {

					@Override
					public void onImageReady(File image, ImageFileHelper helper) {
						QqShareHelper.getInstance().shareToQzone(image.getPath(), getTitle(), url, getContent(),
								activity);
					}
				});
			}
		});
	}

	protected void shareToWeixinFriend() {
		sendImage(getImageUrl(), new ShareImageCallback() {

			@Override
			public void onImageReady(File image, ImageFileHelper helper) {
				WeixinShare.getInstance().shareWebpageToFriend(buildShareUrl("weixin_friends"), getTitle(), getContent(),
						helper.toBytes(image), 0L, null);
			}
		});
	}

	protected void shareToWeixinTimeline() {
		sendImage(getImageUrl(), new ShareImageCallback() {

			@Override
			public void onImageReady(File image, ImageFileHelper helper) {
				WeixinShare.getInstance().shareWebpageToTimeline(buildShareUrl("weixin_timeline"), getTitle(),
						getContent(), helper.toBytes(image), 0L);
			}
		});
	}

	protected void shareToWeibo() {
		ShareLinks.shortenAndShare(activity, buildShareUrl("weibo"), new OnShareUrlListener() {

			@Override
			public void onUrlReady(final String url) {
				sendImage(getImageUrl(), new ShareImageCallback() {

					@Override
					public void onImageReady(File image, ImageFileHelper helper) {
						// Weibo gets the absolute image path and only the text from decorateText,
						// which is empty unless a subclass overrides it. Title and content are not
						// sent.
						new WeiboShare().sendWeiboShare(activity, image.getAbsolutePath(), decorateText(url));
					}
				});
			}
		});
	}

	/**
	 * Empty default: an allowed SMS action that a subclass does not override does nothing after
	 * tracking.
	 */
	protected void shareBySms() {
	}

	protected void shareToChat() {
	}

	protected void shareBySystem() {
	}

    protected void shareByAnonymousSms() {}

	// 微博分享时随链接发出的文字，默认为空
	protected String decorateText(String url) {
		return "";
	}

	/**
	 * Receives a per-channel tag such as "QQ", "qzone", "weibo", "weixin_friends" or
	 * "weixin_timeline".
	 */
	protected abstract String buildShareUrl(String channel);

	protected abstract String getTitle();

	protected abstract String getContent();

	protected abstract String getImageUrl();

	protected abstract String getEventName();

	/**
	 * Returning null makes share reject every action.
	 */
	protected abstract List<ShareAction> getAllowedActions();
}
