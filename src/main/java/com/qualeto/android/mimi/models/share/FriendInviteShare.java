/*
 * Builds a friend-invite link from the friend-add share prefix, the app user's phone number and
 * the snsType given at construction. It offers the link to QQ, Qzone and both WeChat targets
 * through ShareHandler's default methods.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.ShareLinks;

import java.util.Arrays;
import java.util.List;

public class FriendInviteShare extends ShareHandler {

	private String snsType;
	private String content;

	public FriendInviteShare(Activity activity, String snsType, String content) {
		super(activity);
		this.snsType = snsType;
		this.content = content;
	}

	@Override
	protected String buildShareUrl(String channel) {
		return ShareLinks.appendUtmParams(buildInviteUrl(), channel, "android_addFriend", null);
	}

	protected String buildInviteUrl() {
		String phoneNumber = AppModels.getInstance().getUserService()
				.getAppUserInfo().getPhoneNumber();
		// With snsType "qq", the result is the prefix, then the phone number, then "?snsType=qq".
		return appConfig.getFriendAddSharePrefix() + phoneNumber + "?snsType=" + snsType;
	}


    @Override
	protected String getTitle() {
		// Reads the title through AppConfigProvider.getConfig rather than from the appConfig field
		// that share refreshes.
		return AppConfigProvider.getInstance(activity).getConfig().getInvitationFriendTitle();
	}

	@Override
	protected String getContent() {
		return content;
	}

	@Override
	protected String getImageUrl() {
		// With no image URL, sendImage falls back to the bundled share logo.
		return null;
	}

	@Override
	protected String getEventName() {
		return "addFriend";
	}

	@Override
	protected List<ShareAction> getAllowedActions() {
		return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE);
	}
}
