/*
 * Opens the info screen that matches a single chat's runtime type. It passes the chat as the
 * "chat" extra and starts the screen for a result. A chat of any other type, null included, is
 * logged and no screen opens.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.controller.activity.AbsSingleChatInfoActivity;
import com.qualeto.android.controller.activity.AnonymousLetterSingleChatInfoActivity;
import com.qualeto.android.controller.activity.GroupSingleChatInfoActivity;
import com.qualeto.android.controller.activity.NearbySingleChatInfoActivity;
import com.qualeto.android.controller.activity.NewFriendSingleChatInfoActivity;
import com.qualeto.android.controller.activity.SecretSingleChatInfoActivity;
import com.qualeto.android.controller.exp.impression.FriendImpressionSingleChatInfoActivity;
import com.qualeto.android.util.Constants;
import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendImpressionChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleChatInfoActivityFactory {

	private static final Logger logger = LoggerFactory.getLogger(SingleChatInfoActivityFactory.class);
	
	/**
	 * The first matching instanceof check picks the activity class. A null chat fails every check
	 * and reaches the warning branch, so nothing is started.
	 */
	public static void startFrom(Activity activity, MobileSingleChat singleChat) {

		Class<? extends AbsSingleChatInfoActivity> clazz;
		if (singleChat instanceof MobileSecretChat) {
			clazz = SecretSingleChatInfoActivity.class;
		} else if (singleChat instanceof MobileGroupSingleChat) {
			clazz = GroupSingleChatInfoActivity.class;
		} else if (singleChat instanceof MobileNearbyChat) {
			clazz = NearbySingleChatInfoActivity.class;
		} else if (singleChat instanceof MobileAnonymousLetterChat) {
			clazz = AnonymousLetterSingleChatInfoActivity.class;
		} else if (singleChat instanceof MobileFriendRegChat) {
			clazz = NewFriendSingleChatInfoActivity.class;
		} else if (singleChat instanceof MobileFriendImpressionChat) {
			clazz = FriendImpressionSingleChatInfoActivity.class;
		} else {
			logger.warn("Unsupported chat type : " + singleChat);
			return;
		}
		
		Intent intent = new Intent(activity, clazz);
		// The receiving activity reads the chat back under the "chat" key.
		intent.putExtra("chat", singleChat);
		// Starting for a result lets the caller's onActivityResult see this request code when the
		// info screen closes.
		activity.startActivityForResult(intent, Constants.RequestCode.SINGLE_CHAT_INFO_ACTIVITY);
	}
}
