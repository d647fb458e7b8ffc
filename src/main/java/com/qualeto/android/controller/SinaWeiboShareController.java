/*
 * Shares content to the Sina Weibo app as a text post with an optional image. share() first checks
 * that the installed Weibo app can take the request. If external storage is unavailable it shares
 * text only; otherwise it asks one of three image tasks for a file and forwards that file's path.
 * The private share() shortens the tracking URL, then builds a message from a trimmed digest of
 * the content plus the short URL and sends it through the Weibo SDK handle. That handle is created
 * and registered once in the constructor and reused for every share.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.ApiUtils;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.qualeto.android.controller.task.BaseShareImageTask;
import com.qualeto.android.controller.task.ShareCacheFileImageTask;
import com.qualeto.android.controller.task.ShareDecodeResImageTask;
import com.qualeto.android.controller.task.ShareSecretCardImageTask;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ShareAction;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.ContextToast;

import java.io.File;

public class SinaWeiboShareController extends BaseShareOutsideController {
	
	/**
	 * Weibo SDK handle shared by the availability check and the request sender; it is set once in
	 * the constructor and never replaced.
	 */
	private IWeiboShareAPI weiboShareAPI;
	
	public SinaWeiboShareController(Activity activity) {
		super(activity);
		
		weiboShareAPI = WeiboShareSDK.createWeiboAPI(activity, SinaWeiboUtils.SINA_WEIBO_APP_KEY, false);
		// registerApp is called again in isWeiboAvailable, where its return value decides whether
		// the install and signature checks run.
		weiboShareAPI.registerApp();
	}

	@Override
	public void share() {
		if (isWeiboAvailable()) {
			registerUmengEvent();
			// Without external storage no image file can be produced, so the share goes out
			// text-only with a null path.
			if (!FileHelper.isExtStorageAvailable()) {
				share(null);
			} else {
				// Each of the three providers starts a task that reports its file to the callback
				// passed in; the second argument turns that file's path into the Weibo image.
				getShareImage(new ShareImageCallback() {
					
					@Override
					public void getShareToAppImage(BaseShareImageTask.Callback callback) {
						new ShareDecodeResImageTask(activity)
							.execute("share_app_to_sina.jpg", R.drawable.share_app_to_sina, callback); 
					}
					
					@Override
					public void getShareToSecretImage(BaseShareImageTask.Callback callback) {
						new ShareSecretCardImageTask(activity)
							.executeImageFile(secret, callback); 
					}
					
					@Override
					public void getCachedImage(BaseShareImageTask.Callback callback) {
						new ShareCacheFileImageTask(activity)
							.execute(imageUrl, callback);
					}
				}, new BaseShareImageTask.Callback() {
					
					@Override
					public void onSuccess(File imageFile, BaseShareImageTask task) {
						share(imageFile.getPath());
					}
				});
			}
		}
	}
	
	/**
	 * A null imagePath means the message carries text only; the request is sent only after URL
	 * shortening finishes.
	 */
	private void share(final String imagePath) {
		String url = getUtmUrl(ShareAction.SINA_WEIBO, null);
		shareWithShortenUrl(url, new ShortenUrlCallback() {
			
			@Override
			public void onFinish(String shortenUrl) {
				WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
				
				TextObject textObject = new TextObject();
				// The share type chooses the format resource; the content is cut to 160 width
				// units so the post stays short, and the short URL is appended.
				textObject.text = activity.getString(shareType.weiboMessageResId(),
						getContentDigest(content, 160), shortenUrl);
				weiboMessage.textObject = textObject; 
				
				if (imagePath != null) {
					ImageObject imageObject = new ImageObject();  
	                imageObject.imagePath = imagePath;
	                weiboMessage.imageObject = imageObject;
				}
                
                // 用transation唯一标识一个请求  
                SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
                request.transaction = String.valueOf(System.currentTimeMillis());
                request.multiMessage = weiboMessage;
                  
                // 发送请求消息到微博，唤起微博分享界面  
                weiboShareAPI.sendRequest(request);  
			}
		});
	}
	
	/**
	 * Returns true only when the Weibo app reports an API level of at least 10351. If registerApp
	 * fails, it first tells apart three cases: Weibo not installed (with a separate message when
	 * only the pro edition is present), Weibo info not readable, or an invalid signature. Each
	 * case shows a toast and returns false. If registration succeeds, only the API level is
	 * checked.
	 */
	private boolean isWeiboAvailable() {	
		boolean result = false;
		
	    boolean isRegistered = weiboShareAPI.registerApp();
	    if (!isRegistered) {
	    	if (!weiboShareAPI.isWeiboAppInstalled()) {
	    		//检查是否安装了微博高级版
	    		try {
	    			// getPackageInfo throws NameNotFoundException when the package is absent, so
	    			// reaching the next line means the pro edition is installed but unsupported;
	    			// both branches return false.
	    			activity.getPackageManager().getPackageInfo("com.sina.weibopro", PackageManager.GET_ACTIVITIES);
	    			ContextToast.show(activity, R.string.toast_weibo_pro_not_supported, Toast.LENGTH_SHORT);
	    			return result;
	    		}catch(PackageManager.NameNotFoundException e){  
	    			ContextToast.show(activity, R.string.toast_weibo_not_installed, Toast.LENGTH_SHORT);
	    			return result;
	    		}  
	    	} else {
	    		ApiUtils.WeiboInfo weiboInfo = ApiUtils.queryWeiboInfo(activity);
	    		if (weiboInfo == null) {
	    			ContextToast.show(activity, R.string.toast_check_weibo_failed, Toast.LENGTH_SHORT);
	    			return result;
	    		} else {
	    			if (!ApiUtils.validateWeiboSign(activity, weiboInfo.packageName)) {
	    				ContextToast.show(activity, R.string.toast_weibo_not_valid, Toast.LENGTH_SHORT);
	    				return result;
	    			}
	    		}
	    	}
	    }
        
	    // minimum supported Weibo app API level
	    if (weiboShareAPI.getWeiboAppSupportAPI() < 10351) {
	    	ContextToast.show(activity, R.string.toast_weibosdk_not_support, Toast.LENGTH_SHORT);
	    } else {
	    	result = true;
	    }
		
		return result;
	}	
	
	/**
	 * Counts ASCII characters as 1 unit and all others as 2, and stops before the total would pass
	 * lengthLimit. Example with limit 160 and 100 Chinese characters: 80 characters fill 160
	 * units, the 81st would make 162, so 80 are kept and "..." is added. Content must be non-null.
	 * The ellipsis is not counted toward the limit.
	 */
	private String getContentDigest(String content, int lengthLimit) {
		int strLength = 0; 
		StringBuilder sb = new StringBuilder(); 
	   
		for (int i = 0; i < content.length(); i++) { 
	        int len = content.charAt(i) < 128 ? 1 : 2; 
	        if (strLength + len > lengthLimit) {
	        	break;
	        }
	        sb.append(content.charAt(i)); 
	        strLength += len; 
	    } 
		
		// Every appended character comes from content, so a shorter builder means the loop broke
		// early and the text was truncated.
		if (content.length() > sb.length()) {
			sb.append("...");
		}

		return sb.toString(); 
	}
}
