/*
 * Supplies the frame shared by every chat row and leaves the message body to subclasses. render
 * inflates or reuses the base layout and asks createContentView for the body. It then mirrors the
 * layout for messages sent by the login user or by others, and binds avatar, nickname, VIP badge,
 * likes, time point, unread divider and send status. The click and long-click listeners and the
 * highlighted message id are held in fields and read at render time, so they only reach rows
 * rendered after they are set. The avatar, like container and bubble each carry the ChatMessage as
 * a tag for the handlers to read.
 */
package com.qualeto.android.mimi.ui.widgets.chat;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.chat.ChatMessage;
import com.qualeto.android.mimi.util.AppUtils;

/**
 * Base view generator for {@link com.qualeto.android.mimi.models.entities.chat.ChatMessage} list items.
 */
public abstract class ChatItemBase implements ChatMessageRenderer
{
    protected Context context;
    protected DisplayMetrics metrics;
    protected LayoutInflater inflater;
    /**
     * Gap kept on the side of the bubble away from the avatar.
     */
    private int messageMarginSpace;
    private int smallMargin;
    private int mediumMargin;
    private int largeMargin;
    /**
     * Width left for a message body once padding, avatar and spacing are taken from both sides of
     * the screen.
     */
    protected int contentWidth;
    private DisplayImageOptions avatarOptions;

    /**
     * Message id whose row shows the unread divider; when it is null, no row shows it.
     */
    private String highlightMsgId;

    public ChatItemBase(Context context, DisplayMetrics metrics)
    {
        this.context = context;
        this.metrics = metrics;
        this.inflater = LayoutInflater.from(context);
        this.messageMarginSpace = context.getResources().getDimensionPixelSize(R.dimen.chat_detail_item_message_margin_space);

        // Margins of 4, 8 and 10 dp in pixels for these metrics. layoutBubble uses them for
        // avatar, nickname, status and like spacing.
        smallMargin = AppUtils.dpToPx(metrics, 4);
        mediumMargin = AppUtils.dpToPx(metrics, 8);
        largeMargin = AppUtils.dpToPx(metrics, 10);

        final int contentPadding = AppUtils.dpToPx(metrics, 12);
        int contentAvatarSize = context.getResources().getDimensionPixelSize(R.dimen.chat_detail_item_avatar_size);
        int contentSpaceSize = context.getResources().getDimensionPixelSize(R.dimen.chat_detail_item_horizontal_padding);
        // Each side loses padding, avatar and spacing, hence the factor of two. For example, with
        // 1080 pixels of width, 36 of padding, a 120 pixel avatar and 24 of spacing, the body gets
        // 1080 - (36 + 120 + 24) * 2 = 720 pixels.
        this.contentWidth = metrics.widthPixels - (contentPadding + contentAvatarSize + contentSpaceSize) * 2;

        avatarOptions = AppUtils.buildAvatarOptions(contentAvatarSize);
    }

    @Override
    public View render(ChatMessage message, View convertView, ViewGroup parent)
    {
        ContentHolder holder = null;
        // A convertView not built here lacks a ContentHolder under holder_tag and is replaced by a
        // fresh base layout.
        if (convertView == null || !(convertView.getTag(R.id.holder_tag) instanceof ContentHolder))
        {
            convertView = inflater.inflate(R.layout.chat_item_base, parent, false);

            holder = new ContentHolder(convertView);
            convertView.setTag(R.id.holder_tag, holder);

            // On a fresh holder bubble is null, so the subclass inflates its body. The body is
            // added to the content container once, and later renders reuse it.
            holder.bubble = createContentView(message, holder.bubble, holder.contentContainer);
            holder.contentContainer.addView(holder.bubble);
        }
        else
        {
            holder = (ContentHolder) convertView.getTag(R.id.holder_tag);
        }

        // Runs on every render, because a recycled row may last have shown a message from the
        // other side.
        layoutBubble(message, holder);

        ScopedUser user = message.getUser();
        // When the message has no user, the avatar is cleared and the nickname is hidden.
        String avatar = user == null ? null : user.getAvatar();
        ImageLoader.getInstance().displayImage(avatar, holder.avatarView, avatarOptions);
        if (user != null)
        {
            // A user with a null name hides the nickname view; setText still runs and leaves the
            // view empty.
            AppUtils.setVisibilityIfChanged(holder.nickNameView, user.getName() == null ? View.GONE : View.VISIBLE);
            holder.nickNameView.setText(user.getName());
        }
        else
        {
            AppUtils.setVisibilityIfChanged(holder.nickNameView, View.GONE);
        }
        holder.avatarView.setTag(message);

        AppUtils.setVisibilityIfChanged(holder.vipView, message.isVip() ? View.VISIBLE : View.GONE);

        boolean liked = message.isLikedByCurUser();
        long likeCount = message.getLikedCount();
        // The icon follows whether the current user liked the message. Icon and count are hidden
        // together whenever the count is zero, whatever the liked state.
        holder.likeHolder.likeStatus.setImageResource(liked ? R.drawable.ic_card_liked : R.drawable.ic_card_like_1);
        holder.likeHolder.likeCount.setText(String.valueOf(likeCount));

        AppUtils.setVisibilityIfChanged(holder.likeHolder.likeCount, likeCount > 0 ? View.VISIBLE : View.GONE);
        AppUtils.setVisibilityIfChanged(holder.likeHolder.likeStatus, likeCount > 0 ? View.VISIBLE : View.GONE);

        bindTime(message, holder);
        // The divider shows only on the row whose message id equals highlightMsgId; with a null id
        // it is hidden on every row.
        AppUtils.setVisibilityIfChanged(holder.unreadDivider,
                highlightMsgId != null && org.apache.commons.lang.StringUtils.equals(highlightMsgId, message.getMsgId()) ? View.VISIBLE
                : View.GONE);
        bindStatus(message, holder.statusHolder);

        // Listeners are reattached on each render, so one set later through a setter reaches
        // earlier rows when they are next rendered.
        holder.likeContainer.setTag(message);
        holder.likeContainer.setOnClickListener(likeClickListener);
        holder.bubble.setOnClickListener(contentClickListener);
        holder.bubble.setTag(R.id.chat_message_tag, message);
        holder.bubble.setOnLongClickListener(contentLongClickListener);

        // Rebinds the body to this message. Given the existing bubble, the subclass finds its own
        // holder tag on it and updates it in place. On a freshly inflated row this is the second
        // bind of the same message.
        holder.bubble = createContentView(message, holder.bubble, holder.contentContainer);

        return convertView;
    }

    protected void bindStatus(ChatMessage message, StatusHolder statusHolder)
    {
        // The failure icon shows only for the login user's messages in STATUS_FAILED, and the
        // spinner only for the login user's messages in STATUS_SENDING; other users' messages get
        // neither. Only the login user's failure icon is tagged with the message.
        AppUtils.setVisibilityIfChanged(statusHolder.failedIcon, message.isFromLoginUser() && message.getStatus() == ChatMessage.STATUS_FAILED ? View.VISIBLE
                : View.GONE);
        AppUtils.setVisibilityIfChanged(statusHolder.loadingBar, !message.isFromLoginUser() || message.getStatus() != ChatMessage.STATUS_SENDING ? View.GONE
                : View.VISIBLE);

        if (message.isFromLoginUser())
        {
            statusHolder.failedIcon.setTag(R.id.chat_message_tag, message);
        }
    }

    protected void bindTime(ChatMessage message, ContentHolder holder)
    {
        // The time label shows only when the message asks for a time point. Otherwise it is hidden
        // without clearing its text.
        if (message.isNeedShowTimePoint())
        {
            holder.timeView.setText(message.getDisplayTime());
            AppUtils.setVisibilityIfChanged(holder.timeView, View.VISIBLE);
        }
        else
        {
            AppUtils.setVisibilityIfChanged(holder.timeView, View.GONE);
        }
    }

    /**
     * Mirrors the row by sender. For the login user's messages the avatar sits on the right, and
     * the content, nickname, status and likes sit to its left. For others the avatar sits on the
     * left, everything else to its right, and the likes are pinned to the parent's right edge.
     * Status and likes are placed against contentMirror rather than the content container.
     */
    private void layoutBubble(ChatMessage message, ContentHolder holder)
    {
        RelativeLayout.LayoutParams avatarContainerLayoutParams = (RelativeLayout.LayoutParams) holder.avatarView.getLayoutParams();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.nickNameView.getLayoutParams();
        RelativeLayout.LayoutParams contentContainerLayoutParams = (RelativeLayout.LayoutParams) holder.contentContainer.getLayoutParams();
        RelativeLayout.LayoutParams statusContainerLayoutParams = (RelativeLayout.LayoutParams) holder.statusContainer.getLayoutParams();
        RelativeLayout.LayoutParams likeContainerLayoutParams = (RelativeLayout.LayoutParams) holder.likeContainer.getLayoutParams();
        boolean fromLoginUser = message.isFromLoginUser();

        if (fromLoginUser)
        {
            avatarContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // A rule set to 0 is removed. Each branch clears the opposite side's rules, because a
            // recycled row may still hold them.
            avatarContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            avatarContainerLayoutParams.leftMargin = smallMargin;
            avatarContainerLayoutParams.rightMargin = 0;

            layoutParams.addRule(RelativeLayout.LEFT_OF, holder.avatarView.getId());
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = smallMargin;

            contentContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.avatarView.getId());
            contentContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            contentContainerLayoutParams.leftMargin = messageMarginSpace;
            contentContainerLayoutParams.rightMargin = 0;

            statusContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.contentMirror.getId());
            statusContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            statusContainerLayoutParams.leftMargin = 0;
            statusContainerLayoutParams.rightMargin = mediumMargin;

            likeContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            likeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, holder.contentMirror.getId());
            likeContainerLayoutParams.rightMargin = largeMargin;
        }
        else
        {

            avatarContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            avatarContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            avatarContainerLayoutParams.leftMargin = 0;
            avatarContainerLayoutParams.rightMargin = smallMargin;

            layoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParams.leftMargin = smallMargin;
            layoutParams.rightMargin = 0;

            contentContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            contentContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.avatarView.getId());
            contentContainerLayoutParams.leftMargin = 0;
            contentContainerLayoutParams.rightMargin = messageMarginSpace;

            statusContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            statusContainerLayoutParams.addRule(RelativeLayout.RIGHT_OF, holder.contentMirror.getId());
            statusContainerLayoutParams.leftMargin = mediumMargin;
            statusContainerLayoutParams.rightMargin = 0;

            likeContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            likeContainerLayoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            likeContainerLayoutParams.rightMargin = 0;

        }

        // The status and like containers' params are changed on the objects those views already
        // hold and are not passed back through setLayoutParams here.
        holder.nickNameView.setLayoutParams(layoutParams);

        holder.avatarView.setLayoutParams(avatarContainerLayoutParams);

        holder.contentContainer.setLayoutParams(contentContainerLayoutParams);
        holder.contentContainer.setBackgroundResource(fromLoginUser ? R.drawable.chat_bubble_right_dark_gray : R.drawable.chat_bubble_left_gray);

        // Added for both sides after the branches. addRule replaces any earlier value, so
        // repeating it on each render leaves the params the same.
        likeContainerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    /**
     * Listener fields and their setters only store the listener for later renders; rows already on
     * screen are not updated.
     */
    private View.OnClickListener likeClickListener;

    public void setLikeClickListener(View.OnClickListener likeClickListener)
    {
        this.likeClickListener = likeClickListener;
    }

    private View.OnClickListener contentClickListener;

    public void setContentClickListener(View.OnClickListener contentClickListener)
    {
        this.contentClickListener = contentClickListener;
    }

    private View.OnLongClickListener contentLongClickListener;

    public void setContentLongClickListener(View.OnLongClickListener contentLongClickListener)
    {
        this.contentLongClickListener = contentLongClickListener;
    }

    /**
     * view holder for chat items.
     */
    protected static class ContentHolder
    {
        private View unreadDivider;
        private TextView timeView;
        private ImageView avatarView;
        private TextView nickNameView;
        private ImageView vipView;
        /**
         * The subclass-built body view, created on the first render of this row and kept for
         * reuse.
         */
        private View bubble;
        private ViewGroup contentContainer;
        /**
         * Anchor beside which layoutBubble places the status and like containers.
         */
        private View contentMirror;
        private ViewGroup statusContainer;
        private ViewGroup likeContainer;
        private StatusHolder statusHolder;
        private LikeHolder likeHolder;

        ContentHolder(View root)
        {
            this.unreadDivider = root.findViewById(R.id.unread_divider);
            this.timeView = (TextView) root.findViewById(R.id.time);
            this.avatarView = (ImageView) root.findViewById(R.id.avatar);
            this.nickNameView = (TextView) root.findViewById(R.id.nick_name);
            this.vipView = (ImageView) root.findViewById(R.id.vip);
            this.contentContainer = (ViewGroup) root.findViewById(R.id.content_container);
            this.contentMirror = root.findViewById(R.id.content_container_mirror);
            this.statusContainer = (ViewGroup) root.findViewById(R.id.status_container);
            this.likeContainer = (ViewGroup) root.findViewById(R.id.like_container);
            this.statusHolder = new StatusHolder(root);
            this.likeHolder = new LikeHolder(root);
        }

        public TextView getTimeView()
        {
            return timeView;
        }

    }

    /**
     * Creates the message body for the sub types of
     * {@link com.qualeto.android.mimi.models.entities.chat.ChatMessage}.
     */
    public abstract View createContentView(ChatMessage message, View convertView, ViewGroup parent);

    /**
     * Views that show a message's send state.
     */
    protected static class StatusHolder
    {
        protected ImageView failedIcon;
        protected ProgressBar loadingBar;
        protected ImageView unreadIcon;

        StatusHolder(View root)
        {
            this.failedIcon = (ImageView) root.findViewById(R.id.failed);
            this.loadingBar = (ProgressBar) root.findViewById(R.id.loading);
            this.unreadIcon = (ImageView) root.findViewById(R.id.unread);
        }
    }

    protected static class LikeHolder
    {
        protected TextView likeCount;
        protected ImageView likeStatus;

        LikeHolder(View root)
        {
            this.likeCount = (TextView) root.findViewById(R.id.like_count);
            this.likeStatus = (ImageView) root.findViewById(R.id.like_status);
        }
    }

    /**
     * Rows already bound keep their divider state until they are rendered again.
     */
    public void setHighlightMsgId(String highlightMsgId)
    {
        this.highlightMsgId = highlightMsgId;
    }
}
