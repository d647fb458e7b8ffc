/*
 * Renders a group ban notice as one styled line of text in a chat row. bindHolder picks a template
 * from the status code and covers each avatar placeholder with an image span. That span shows the
 * default avatar until the member's real one loads, and a trailing detail phrase can be made
 * clickable. The builder is stored as a tag on the text view so the asynchronous image callback
 * can tell whether the view still shows this message.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Toast;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.GroupMemberStatus;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.models.entities.chat.ChatMsgGroupBannedMember;
import com.qualeto.android.mimi.ui.activities.chat.GroupBannedActivity;
import com.qualeto.android.mimi.util.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupBannedMessageItem extends ChatItemRenderer {

    /**
     * Pixel edge of the square avatar spans, read once from resources; both the default drawable
     * and the loaded bitmap are bounded to it.
     */
    private int avatarSize;

    public GroupBannedMessageItem(Context context) {
        super(context);
        avatarSize = context.getResources().getDimensionPixelSize(R.dimen.report_user_avatar_size);
    }

    @Override
    protected void bindHolder(ChatMessage message, final ViewHolder holder) {
        ChatMsgGroupBannedMember chatMsg = (ChatMsgGroupBannedMember) message.getChatMsgItem();
        // For a member other than the logged-in user, the name is the same placeholder text the
        // pattern below searches for, so it ends up covered by the avatar image.
        final String name = chatMsg.isMemberIsLoginUser() ? "你" : "头像";

        String tip;
        // Each known code picks its own string resource formatted with name; any other code leaves
        // tip empty, so no avatar span is created.
        switch (chatMsg.getStatus()) {
            case 1:
                tip = context.getString(R.string.banned_by_reports, name);
                break;
            case 2:
                tip = context.getString(R.string.unbanned_by_sys, name);
                break;
            case 3:
                tip = context.getString(R.string.unbanned_by_owner, name);
                break;
            case 4:
                tip = context.getString(R.string.unbanned_by_vip, name);
                break;
            default:
                tip = "";
                break;
        }

        // The detail phrase is appended here and searched for again below, so the two literals
        // must stay identical.
        if (chatMsg.isCanShowBanDetail()) {
            tip += "。查看详情";
        }

        final SpannableStringBuilder builder = new SpannableStringBuilder(tip);
        Matcher matcher = Pattern.compile("头像").matcher(builder);
        // setSpan does not change the text, so the matcher's positions stay valid while spans are
        // added inside the loop.
        while (matcher.find()) {
            builder.setSpan(new ImageSpan(createAvatarDrawable(R.drawable.ic_default_avatar, avatarSize)),
                    matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            final int start = matcher.start();
            final int end = matcher.end();
            String avatarUrl = chatMsg.getMemberAvatar();
            // the default avatar is replaced once the real one has loaded
            ImageLoader.getInstance().loadImage(avatarUrl, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    RoundedBitmapDisplayer.RoundedDrawable drawable =
                            new RoundedBitmapDisplayer.RoundedDrawable(loadedImage, avatarSize, 0);
                    drawable.setBounds(0, 0, avatarSize, avatarSize);
                    // The builder is updated even if the view has moved on; if this runs before
                    // the tag is set, the setText further down still shows the span.
                    builder.setSpan(new ImageSpan(drawable),
                            start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Identity check against the tag: a recycled row now bound to another message
                    // holds a different builder, so its text is left alone.
                    if (holder.contentView.getTag(R.id.emoticon_builder_tag) == builder) {
                        holder.contentView.setText(builder);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }

        if (chatMsg.isCanShowBanDetail()) {
            matcher = Pattern.compile("查看详情").matcher(builder);
            while (matcher.find()) {
                builder.setSpan(new BanDetailSpan(message.getChatId(), chatMsg.getBanId(), chatMsg.getMemberId()),
                        matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // Tag before text, because the image callback compares its builder against this tag to
        // decide whether to refresh the view.
        holder.contentView.setTag(R.id.emoticon_builder_tag, builder);
        holder.contentView.setText(builder);
        // LinkMovementMethod routes taps to the ClickableSpan; without it the detail phrase would
        // not react.
        holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * ImageSpan draws only within the drawable's bounds, so the resource is bounded to an
     * avatarSize square.
     */
    private static Drawable createAvatarDrawable(int resId, int avatarSize) {
        Drawable avatarDrawable = MainApplication.getInstance().getResources().getDrawable(resId);
        avatarDrawable.setBounds(0, 0, avatarSize, avatarSize);
        return avatarDrawable;
    }

    private class BanDetailSpan extends ClickableSpan {
        private String chatId;
        private String banId;
        private String memberId;

        public BanDetailSpan(String chatId, String banId, String memberId) {
            this.chatId = chatId;
            this.banId = banId;
            this.memberId = memberId;
        }

        @Override
        public void onClick(View widget) {
            // The cached membership status decides the outcome: a kicked or removed member gets a
            // toast instead of the details screen.
            GroupMemberStatus memberStatus = AppModels.getInstance().getMessageCache()
                    .getGroupMemberStatus(chatId, memberId);
            if (memberStatus == GroupMemberStatus.KICKED || memberStatus == GroupMemberStatus.REMOVED) {
                ToastHelper.showResText(context, R.string.toast_group_member_already_kicked_out, Toast.LENGTH_SHORT);
            } else {
                GroupBannedActivity.start(context, chatId, banId, memberId);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(Color.argb(255, 60, 180, 150));
            ds.setUnderlineText(false);
        }
    }
}
