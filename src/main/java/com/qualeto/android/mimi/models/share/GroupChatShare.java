/*
 * Shares a group chat to QQ, Qzone, WeChat and into an in-app chat. The link is the group-chat
 * share prefix plus the chat id, tagged per channel by buildShareUrl. The image is the group icon,
 * or the bundled logo when the icon is null. The in-app chat path uses no link or image and passes
 * the group's own fields to ChatShare.
 */
package com.qualeto.android.mimi.models.share;

import android.app.Activity;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.share.ShareAction;
import com.qualeto.android.mimi.models.share.ChatShare.GroupChatShareParams;
import com.qualeto.android.mimi.task.ImageFileHelper;
import com.qualeto.android.mimi.task.ImageFileHelper.ShareImageCallback;
import com.qualeto.android.mimi.util.ShareLinks;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class GroupChatShare extends ShareHandler {

	private GroupChat groupChat;

	public GroupChatShare(Activity activity, GroupChat groupChat) {
		super(activity);
		this.groupChat = groupChat;
	}

	@Override
	protected void shareToWeixinTimeline() {
		sendImage(getImageUrl(), new ShareImageCallback() {

			@Override
			public void onImageReady(File image, ImageFileHelper helper) {
				// The content sentence naming the group serves as the WeChat title, and the
				// description is left empty.
				WeixinShare.getInstance().shareWebpageToTimeline(buildShareUrl("weixin_timeline"), getContent(), "",
						helper.toBytes(image), 0L);
			}
		});
	}

	@Override
	protected void shareToChat() {
		// Passes the id, name, description and icon straight from the group, with null as the last
		// argument.
		new ChatShare(activity).share(new GroupChatShareParams(groupChat.getChatId(), groupChat.getName(), groupChat
				.getDescription(), groupChat.getIcon(), null));
	}

	@Override
	protected String getTitle() {
		return activity.getString(R.string.message_title_share_chat_group);
	}

	@Override
	protected String getContent() {
		// The group name fills the format argument of the string resource.
		return activity.getString(R.string.message_share_chat_group, groupChat.getName());
	}

	protected String buildGroupChatUrl() {
		return appConfig.getGroupChatSharePrefix() + groupChat.getChatId();
	}

	@Override
	protected String buildShareUrl(String channel) {
		return ShareLinks.appendUtmParams(buildGroupChatUrl(), channel, "android_shareGroupChat", null);
	}

	@Override
	protected String getImageUrl() {
		return groupChat.getIcon();
	}

	@Override
	protected String getEventName() {
		return "shareGroupChat";
	}

	@Override
	protected List<ShareAction> getAllowedActions() {
		return Arrays.asList(ShareAction.QQ, ShareAction.QZONE, ShareAction.WEIXIN_FRIEND, ShareAction.WEIXIN_TIMELINE,
				ShareAction.CHAT);
	}
}
