/*
 * Builds one header row for a single chat, whose text and optional detail panel depend on the
 * chat's concrete SingleChatBase subtype. The constructor inflates the row once and keeps its text
 * view and detail frame. buildView picks a string resource and, for most subtypes, a detail view
 * from a private builder, then swaps that detail into the frame. Because the same row object is
 * returned on every call, each call overwrites what the previous one showed.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.NearbyUser;
import com.qualeto.android.mimi.models.entities.chat.AnonymousLetterSingleChat;
import com.qualeto.android.mimi.models.entities.chat.FriendImpressionSingleChat;
import com.qualeto.android.mimi.models.entities.chat.FriendRegSingleChat;
import com.qualeto.android.mimi.models.entities.chat.GroupChat;
import com.qualeto.android.mimi.models.entities.chat.GroupSingleChat;
import com.qualeto.android.mimi.models.entities.chat.NearbySingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretInvitationSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SecretSingleChat;
import com.qualeto.android.mimi.models.entities.chat.SingleChatBase;
import com.qualeto.android.mimi.models.entities.circle.GenderType;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.ui.EmoticonHelper;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * 聊天好友中的一条消息，此想在消息列表中与其他条目样式不同，单独渲染
 */
public class SingleChatItemView {
    private LayoutInflater inflater;
    private Context context;
    /**
     * Used only to look up the group chat's name for group-origin chats.
     */
    private AppModels modelRegistry = AppModels.getInstance();

    private ViewGroup itemView;
    private FrameLayout detailContainer;
    private TextView contentText;

    public SingleChatItemView(Context context) {
        this.context = context;

        inflater = LayoutInflater.from(context);

        // Inflated with a null parent, so the root's layout_ attributes from the XML are not
        // applied; this single row is reused by every buildView call.
        itemView = (ViewGroup) inflater.inflate(R.layout.chat_item_from_single, null);
        contentText = (TextView) itemView.findViewById(R.id.from_message_content);
        detailContainer = (FrameLayout) itemView.findViewById(R.id.from_message_detail);
    }

    /**
     * A subtype matching none of the branches leaves content empty and detailView null, so the row
     * shows blank text and the detail frame is set to GONE.
     */
    public View buildView(SingleChatBase singleChat) {
        String content = "";
        View detailView = null;

        if (singleChat instanceof SecretSingleChat) {
            content = context.getString(R.string.from_message_single_secret);
            SecretSingleChat secretChat = (SecretSingleChat) singleChat;
            // Only the id, content and image URL are filled from the chat, since buildSecretView
            // reads nothing else from this Secret.
            Secret secret = new Secret(secretChat.getSecretId(), secretChat.getSecretContent(), secretChat.getSecretImageUrl(), null, false, null,
                    null);
            detailView = buildSecretView(content, secret);
        } else if (singleChat instanceof GroupSingleChat) {
            GroupSingleChat groupChat = (GroupSingleChat) singleChat;
            // The cached base for the group id is cast to GroupChat and only its name is used;
            // groups get no detail view.
            GroupChat group = (GroupChat) modelRegistry.getChatBaseCache().getBase(groupChat.getGroupChatId());
            content = context.getString(R.string.from_message_group_single, group.getName());
        } else if (singleChat instanceof AnonymousLetterSingleChat) {
            content = context.getString(R.string.from_message_anonymous_letter);
            detailView = buildAnonymousLetterView((AnonymousLetterSingleChat) singleChat);
        } else if (singleChat instanceof NearbySingleChat) {
            content = context.getString(R.string.from_message_nearby_user);
            detailView = buildNearbyView((NearbySingleChat) singleChat);
        } else if(singleChat instanceof FriendRegSingleChat) {
            content = context.getString(R.string.from_message_new_friend);
            detailView = buildFriendRegView((FriendRegSingleChat) singleChat);
        } else if(singleChat instanceof FriendImpressionSingleChat) {
            content = context.getString(R.string.from_message_friend_impression);
            detailView = buildFriendImpressionView((FriendImpressionSingleChat) singleChat);
        } else if(singleChat instanceof SecretInvitationSingleChat)
        {
            content = context.getString(R.string.from_message_secret_invitation);
            detailView = buildSecretInvitationView((SecretInvitationSingleChat)singleChat);
        }
        contentText.setText(content);

        // The detail container is cleared on every call and hidden when no detail view exists.
        // Clearing it first matters because the same item view is returned on every call.
        detailContainer.removeAllViews();
        if (detailView != null) {
            detailContainer.addView(detailView);
            AppUtils.setVisibilityIfChanged(detailContainer, View.VISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(detailContainer, View.GONE);
        }

        return itemView;
    }

    /**
     * Options are rebuilt on each call: memory and disk caching, RGB_565 decoding (2 bytes per
     * pixel instead of 4 for ARGB_8888) and rounded corners of the secret-item corner radius.
     */
    private View buildSecretView(String content,final Secret secret) {
        com.nostra13.universalimageloader.core.DisplayImageOptions secretImageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(context.getResources().getDimensionPixelSize(R.dimen.chat_secret_message_item_corner_radius)))
                .build();

        // Passing itemView with attachToRoot false lets the layout's layout_ attributes resolve
        // without attaching it; buildView adds the result to the detail frame.
        RelativeLayout secretLayout = (RelativeLayout) inflater.inflate(R.layout.chat_item_from_secret, itemView, false);
        TextView secretContentText = (TextView) secretLayout.findViewById(R.id.secret_content);
        ImageView secretImage = (ImageView) secretLayout.findViewById(R.id.secret_image);
        String imageUrl = secret.getImageUrl();
        // When isBackgroundPath is true no image request is made and the image view is set to
        // GONE; otherwise the URL is loaded and the view shown.
        if (!AppUtils.isBackgroundPath(imageUrl)) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, secretImage, secretImageOptions);

        }
        AppUtils.setVisibilityIfChanged(secretImage, AppUtils.isBackgroundPath(imageUrl) ? View.GONE : View.VISIBLE);

        secretContentText.setText(EmoticonHelper.toPlainText(secret.getContent()));
        secretLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The secret opens only for a non-blank id, and the cast requires the
                // constructor's context to be an Activity.
                if (org.apache.commons.lang.StringUtils.isNotBlank(secret.getId())) {
                    SecretActivity.start((Activity)context,secret.getId(), FeedType.ALL,true);
                }
            }
        });

        return secretLayout;
    }

    /**
     * Example: description "Hi" and distance 300 give "Hi-300"; a null distance gives just "Hi".
     * The gender icon needs explicit bounds (16dp square here) because setCompoundDrawables draws
     * with whatever bounds the drawable already has.
     */
    private View buildNearbyView(NearbySingleChat singleChat) {
        NearbyUser user = singleChat.getNearbyConverser();
        String distance = "";
        TextView nearbyTips = (TextView)inflater.inflate(R.layout.chat_item_from_sys_message,itemView,false);
        int iconEdge = AppUtils.dpToPx(context.getResources().getDisplayMetrics(), 16f);
        Drawable genderIcon = context.getResources().getDrawable(GenderType.valueOfGender(user.getGender()).genderIcon());
        genderIcon.setBounds(0, 0, iconEdge, iconEdge);
        nearbyTips.setCompoundDrawables(genderIcon, null, null, null);

        if (user.getDistance() != null) {
            distance = "-" + user.getDistance();
        }

        nearbyTips.setText(user.getDescription() + distance);
        return nearbyTips;
    }

    /**
     * Returns a tip only when the logged-in user started the chat; the null otherwise makes
     * buildView hide the detail frame.
     */
    private View buildFriendRegView(FriendRegSingleChat singleChat) {
        TextView friendRegTips = null;

        if(singleChat.isStartedByLoginUser())
        {
            friendRegTips = (TextView)inflater.inflate(R.layout.chat_item_from_sys_message,itemView,false);
            friendRegTips.setText(R.string.from_message_new_friend_content_login_user);
        }

        return friendRegTips;

    }

    /**
     * The opposite condition to the friend case: a tip appears only when the chat was not started
     * by the logged-in user.
     */
    private View buildAnonymousLetterView(AnonymousLetterSingleChat singleChat) {
        TextView anonymousTips = null;

        if(!singleChat.isStartedByLoginUser())
        {
            anonymousTips = (TextView)inflater.inflate(R.layout.chat_item_from_sys_message,itemView,false);
            anonymousTips.setText(R.string.from_message_anonymous_letter_content);
        }

        return anonymousTips;

    }

    /**
     * Null when the logged-in user started the chat, so buildView hides the detail frame;
     * otherwise a one-line tip.
     */
    private View buildSecretInvitationView(SecretInvitationSingleChat singleChat) {
        TextView secretInvitationTips = null;

        if(singleChat.isStartedByLoginUser())
        {
            secretInvitationTips = null;
        }else
        {
            secretInvitationTips = (TextView)inflater.inflate(R.layout.chat_item_from_sys_message,itemView,false);
            secretInvitationTips.setText(R.string.from_message_anonymous_letter_content);
        }

        return secretInvitationTips;

    }

    /**
     * Same rule as the invitation case: no detail when the logged-in user started the chat,
     * otherwise the impression tip.
     */
    private View buildFriendImpressionView(FriendImpressionSingleChat singleChat) {
        TextView impressionTips;

        if(singleChat.isStartedByLoginUser())
        {
            impressionTips = null;
        }else
        {
            impressionTips = (TextView)inflater.inflate(R.layout.chat_item_from_sys_message,itemView,false);
            impressionTips.setText(R.string.from_message_friend_impression_content);
        }

        return impressionTips;
    }

}
