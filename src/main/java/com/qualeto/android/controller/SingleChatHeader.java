/*
 * Builds the header shown at the top of a single chat, which says where the chat came from. The
 * constructor inflates one layout and keeps its label and detail container. renderView picks a
 * label from the chat's runtime type and, for most types, a detail view, then returns that same
 * root view on every call. The detail helpers inflate with the root as parent but without
 * attaching, and some return null when nothing extra should appear.
 */
package com.qualeto.android.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.GenderType;
import com.qualeto.android.model.entity.Secret;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendImpressionChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyUser;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSingleChat;

public class SingleChatHeader {

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Root view reused by every renderView call; it is inflated without a parent, so it has no
	 * parent layout params.
	 */
	private ViewGroup convertView;
	private TextView contentView;
	private FrameLayout detailContainerView;

	public SingleChatHeader(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		convertView = (ViewGroup) inflater.inflate(R.layout.chat_item_from_single, null);
		
		contentView = (TextView)convertView.findViewById(R.id.from_message_content);
		detailContainerView = (FrameLayout)convertView.findViewById(R.id.from_message_detail);	

	}

	/**
	 * The first instanceof match wins. A type matching none of the branches gets an empty label
	 * and no detail. A group chat gets a label naming the group but no detail view. The container
	 * is only ever made visible here, not hidden.
	 */
	public View renderView(MobileSingleChat singleChat) {
		String content = "";
		View childView = null;
		if (singleChat instanceof MobileSecretChat) {
			content = context.getString(R.string.from_message_single_secret);
			MobileSecretChat secretChat = (MobileSecretChat) singleChat;
			// Only the id, content and image URL are filled; this Secret exists just to feed the
			// secret card view below.
			Secret secret = new Secret(secretChat.getSecretId(),
					secretChat.getSecretContent(),
					secretChat.getSecretImageUrl(),
					null,
					false,
					false,
					null);
			childView = getSecretChatHeaderView(content, secret);
		} else if (singleChat instanceof MobileGroupSingleChat) {
			content = context.getString(R.string.from_message_group_single, ((MobileGroupSingleChat) singleChat).getGroupChat().getName());
		} else if (singleChat instanceof MobileAnonymousLetterChat) {
			content = context.getString(R.string.from_message_anonymous_letter);
			childView = getAnonymousChatHeaderView((MobileAnonymousLetterChat) singleChat);
		} else if (singleChat instanceof MobileNearbyChat) {
			content = context.getString(R.string.from_message_nearby_user);
			childView = getNearbyChatHeaderView((MobileNearbyChat) singleChat);
		} else if (singleChat instanceof MobileFriendRegChat) {
			content = context.getString(R.string.from_message_new_friend);
			childView = getFriendRegHeaderView((MobileFriendRegChat) singleChat);
		} else if (singleChat instanceof MobileFriendImpressionChat) {
			content = context.getString(R.string.from_message_friend_impression);
			childView = getFriendImpressionChatHeaderView((MobileFriendImpressionChat) singleChat);
		}
		
		contentView.setText(content);
		
		// Clearing first keeps repeated calls from stacking or keeping an earlier chat's detail view.
		detailContainerView.removeAllViews();
		if (childView != null) {
			detailContainerView.addView(childView);
			
			Utils.setVisibility(detailContainerView, View.VISIBLE);
		} 
		
		return convertView;
	}
	
	/**
	 * The card uses rounded corners sized by a dimension resource and RGB_565 bitmaps cached in
	 * memory and on disk. Text is white with no image. With an image, text is black on the default
	 * template and white otherwise, for contrast.
	 */
	private View getSecretChatHeaderView(String content, Secret secret) {
		DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new RoundedBitmapDisplayer(context.getResources()
						.getDimensionPixelSize(R.dimen.chat_secret_message_item_corner_radius)))
			.build();
		
		RelativeLayout secretView = (RelativeLayout) inflater.inflate(R.layout.chat_item_from_secret,
				convertView, false);

		TextView secretContentView = (TextView) secretView
				.findViewById(R.id.secret_content);
		final ImageView secretImageView = (ImageView) secretView
				.findViewById(R.id.secret_image);

		String secretImageUrl = secret.getImageUrl();
		if (secretImageUrl == null) {
			secretContentView.setTextColor(Color.WHITE);
		} else {
			ImageLoader.getInstance().displayImage(secretImageUrl, secretImageView, displayImageOptions);
			secretContentView
					.setTextColor(Utils.isDefaultSecretTemplate(secretImageUrl) ? Color.BLACK
							: Color.WHITE);
		}
		
		secretContentView.setText(secret.getContent());
		// The Secret travels with the content view as its tag.
		secretContentView.setTag(secret);
		
		return secretView;
	}

	/**
	 * A gender icon scaled to a 16dp square sits to the left of the text. The text is the
	 * description, followed by "-" and the distance when a distance is present; a description "A"
	 * with distance "2km" shows "A-2km".
	 */
	private View getNearbyChatHeaderView(MobileNearbyChat nearbyChat) {
		MobileNearbyUser nearbyUser = nearbyChat.getNearbyConverser();
		TextView contentView = (TextView) inflater.inflate(
				R.layout.chat_item_from_nearby_user, convertView, false);

		int iconSize = Utils.dipToPixels(context.getResources().getDisplayMetrics(), 16f);
		Drawable drawable = context.getResources().getDrawable(
				GenderType.valueOfGender(nearbyUser.getGender()).genderIcon());
		// setCompoundDrawables uses the drawable's own bounds, so without setBounds the icon would
		// have zero size and not appear.
		drawable.setBounds(0, 0, iconSize, iconSize);
		contentView.setCompoundDrawables(drawable, null, null, null);

		String distanceText = nearbyUser.getDistance() != null ? "-"
				+ nearbyUser.getDistance() : "";
		contentView.setText(nearbyUser.getDescription() + distanceText);

		return contentView;
	}

	/**
	 * Shows a line only when the logged-in user started the chat, the reverse of the anonymous
	 * letter and impression helpers; it reuses the nearby-user layout.
	 */
	private View getFriendRegHeaderView(MobileFriendRegChat friendRegChat) {
		TextView contentView = null;

		if (!friendRegChat.isStartByLoginUser()) {
			// 不用显示任何东西
		} else {
			contentView = (TextView) inflater.inflate(
					R.layout.chat_item_from_nearby_user, convertView, false);

			contentView.setText(R.string.from_message_new_friend_content_login_user);
		}

		return contentView;
	}

	/**
	 * Returns null, meaning no detail view, when the logged-in user started the letter; otherwise
	 * it returns a fixed explanatory line.
	 */
	private View getAnonymousChatHeaderView(
			MobileAnonymousLetterChat anonymousLetterChat) {
		TextView contentView = null;

		if (anonymousLetterChat.isStartedByLoginUser()) {
			// 不用显示任何东西
		} else {
			contentView = (TextView) inflater.inflate(
					R.layout.chat_item_from_anonymous_letter, convertView,
					false);

			contentView.setText(R.string.from_message_anonymous_letter_content);
		}

		return contentView;
	}

	/**
	 * Same rule as the anonymous letter helper: a detail line appears only when the other party
	 * started the chat.
	 */
	private View getFriendImpressionChatHeaderView(
			MobileFriendImpressionChat friendImpressionChat) {
		TextView contentView = null;

		if (friendImpressionChat.isStartedByLoginUser()) {
			// 不用显示任何东西
		} else {
			contentView = (TextView) inflater.inflate(
					R.layout.chat_item_from_friend_impression, convertView,
					false);

			contentView.setText(R.string.from_message_friend_impression_content);
		}

		return contentView;
	}
}
