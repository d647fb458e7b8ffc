/*
 * Builds chat rows from two parts: a shared frame inflated once per row (avatar, VIP badge, time
 * label, unread divider, like area and status icons), and a content view for the message type that
 * a subclass supplies and this class places inside the frame. getView reuses recycled rows through
 * a holder tagged under holder_tag. On each call it mirrors the frame to the right or left side by
 * whether the logged-in user sent the message, fills the shared parts, and then hands the content
 * view and status holder to the subclass's display. Callers set the long-click listener and first
 * unread message id, and getView reads them on every call.
 */
package com.qualeto.android.controller.adapter;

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
import com.qualeto.android.controller.IChatItemBuilder;
import com.qualeto.android.mimi.R;
import com.qualeto.android.model.domain.ChatMessage;
import com.qualeto.android.util.Utils;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public abstract class BaseChatItemBuilder implements IChatItemBuilder {
    private DisplayImageOptions displayImageOptions;
    /**
     * Pixel margin on the outer side of the bubble, opposite the avatar, read from a dimension
     * resource.
     */
    private int messageMarginSpace;
    private int avatarMarginSpace;
    private int statusMarginSpace;
    private int likeMarginSpace;
    protected DisplayMetrics displayMetrics;
    /**
     * Room left for a bubble after both sides reserve avatar size, horizontal padding and the
     * avatar-to-edge gap; subclasses can read it.
     */
    protected int loginUserMessageMaxWidth;
    private View.OnLongClickListener onLongClickListener;
    protected LayoutInflater inflater;
    /**
     * Id of the message whose row shows the unread divider; while null, no row shows it.
     */
    private String firstUnreadMsgId;

    public BaseChatItemBuilder(Context context, DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
        inflater = LayoutInflater.from(context);
        messageMarginSpace = context.getResources().getDimensionPixelSize(R.dimen.chat_detail_item_message_margin_space);
        // 头像到气泡距离
        avatarMarginSpace = Utils.dipToPixels(displayMetrics, 4);
        // 消息状态图标和气泡的间距
        statusMarginSpace = Utils.dipToPixels(displayMetrics, 8);
        // 赞和气泡的间距
        likeMarginSpace = Utils.dipToPixels(displayMetrics, 10);
        // 头像到气泡边界的距离
        int avatarMarginToBubbleEdge = Utils.dipToPixels(displayMetrics, 12);
        int avatarSize = context.getResources().getDimensionPixelSize(R.dimen.chat_detail_item_avatar_size);
        int horizontalPadding = context.getResources().getDimensionPixelSize(R.dimen.chat_detail_item_horizontal_padding);
        // Example: widthPixels 1080, avatar 120 px, padding 30 px and 12 dp at density 3 giving 36
        // px yields 1080 - (120 + 30 + 36) * 2 = 708 px.
        loginUserMessageMaxWidth = displayMetrics.widthPixels - (avatarSize + horizontalPadding + avatarMarginToBubbleEdge) * 2;

        // Avatar image options are built once from the avatar size and shared by every row.
        displayImageOptions = Utils.getAvatarDisplayImageOptions(avatarSize);
    }

    @Override
    public View getView(ChatMessage chatMessage, View convertView, ViewGroup parent) {
        ChatItemViewHolder vholder;
        // A new row gets its content child from the message that first creates it and adds it only
        // once; later binds reuse that child and display fills it with the current message.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.chat_item_base, parent, false);
            vholder = new ChatItemViewHolder(convertView);
            convertView.setTag(R.id.holder_tag, vholder);

            vholder.childView = getChatItemView(chatMessage);
            vholder.contentContainer.addView(vholder.childView);
        } else {
            vholder = (ChatItemViewHolder) convertView.getTag(R.id.holder_tag);
        }

        // The layout is reset on every call because a recycled row may last have shown a message
        // from the other side.
        resetLayout(chatMessage, vholder);

        ImageLoader.getInstance().displayImage(chatMessage.getAvatar(), vholder.avatarView, displayImageOptions);
        // The message is stored on the avatar view, so code holding that view can read which
        // message it belongs to.
        vholder.avatarView.setTag(chatMessage);
        Utils.setVisibility(vholder.vipView, chatMessage.isVip() ? View.VISIBLE : View.GONE);

        // 赞
        boolean isLiked = BooleanUtils.isTrue(chatMessage.isLikedByCurUser());
        long likedCount = chatMessage.getLikedCount();

        vholder.likeViewHolder.likeStatusView.setImageResource(isLiked ? R.drawable.ic_card_liked : R.drawable.ic_chat_like_grey);
        vholder.likeViewHolder.likeCountView.setText(String.valueOf(likedCount));
        // The count and the heart are both hidden when likedCount is 0 or below, so a message
        // nobody liked shows no like area.
        Utils.setVisibility(vholder.likeViewHolder.likeCountView, likedCount > 0 ? View.VISIBLE : View.GONE);
        Utils.setVisibility(vholder.likeViewHolder.likeStatusView, likedCount > 0 ? View.VISIBLE : View.GONE);

        setGrayView(chatMessage, vholder);
        // The divider shows only on the row whose message id equals firstUnreadMsgId;
        // StringUtils.equals also takes a null message id without throwing.
        Utils.setVisibility(vholder.unreadDividerView, firstUnreadMsgId != null && StringUtils.equals(firstUnreadMsgId, chatMessage.getMsgId()) ? View.VISIBLE
                : View.GONE);

        display(vholder.childView, chatMessage, vholder.statusViewHolder);
        // Listener and tag are set again on each bind because the row's message changes on reuse;
        // a long-click handler can read the message back through chat_message_tag.
        vholder.childView.setOnLongClickListener(onLongClickListener);
        vholder.childView.setTag(R.id.chat_message_tag, chatMessage);

        return convertView;
    }

    /**
     * Shows the time label only for messages flagged to need a time point; subclasses may override
     * this.
     */
    protected void setGrayView(ChatMessage chatMessage, ChatItemViewHolder vholder) {
        if (chatMessage.isNeedShowTimePoint()) {
            vholder.grayView.setText(chatMessage.getDisplayTime());
            Utils.setVisibility(vholder.grayView, View.VISIBLE);
        } else {
            Utils.setVisibility(vholder.grayView, View.GONE);
        }
    }

    /**
     * Flips the frame between the sides. Each rule added for one side is cleared for the other
     * with addRule(verb, 0), because the params object keeps the rules from its last bind; without
     * that, a reused row could hold ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT together.
     */
    private void resetLayout(ChatMessage message, ChatItemViewHolder vholder) {
        RelativeLayout.LayoutParams avatarViewParams = (RelativeLayout.LayoutParams) vholder.avatarView.getLayoutParams();
        RelativeLayout.LayoutParams contentContainerParams = (RelativeLayout.LayoutParams) vholder.contentContainer.getLayoutParams();
        RelativeLayout.LayoutParams statusContainerParams = (RelativeLayout.LayoutParams) vholder.statusContainer.getLayoutParams();
        RelativeLayout.LayoutParams likeContainerParams = (RelativeLayout.LayoutParams) vholder.likeContainer.getLayoutParams();

        boolean isSend = message.isFromLoginUser();

        if (isSend) {
            // 自己发送的消息显示在右边
            avatarViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            avatarViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            avatarViewParams.leftMargin = avatarMarginSpace;
            avatarViewParams.rightMargin = 0;

            contentContainerParams.addRule(RelativeLayout.LEFT_OF, vholder.avatarView.getId());
            contentContainerParams.addRule(RelativeLayout.RIGHT_OF, 0);
            contentContainerParams.leftMargin = messageMarginSpace;
            contentContainerParams.rightMargin = 0;

            // 修改消息状态类型的位置和间隔
            statusContainerParams.addRule(RelativeLayout.LEFT_OF, vholder.contentContainerMirror.getId());
            statusContainerParams.addRule(RelativeLayout.RIGHT_OF, 0);
            statusContainerParams.leftMargin = 0;
            statusContainerParams.rightMargin = statusMarginSpace;

            // For a sent message the like container sits left of the bubble with a gap; for a
            // received one it aligns to the parent's right edge.
            likeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            likeContainerParams.addRule(RelativeLayout.LEFT_OF, vholder.contentContainerMirror.getId());
            likeContainerParams.rightMargin = likeMarginSpace;
        } else {
            avatarViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            avatarViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            avatarViewParams.leftMargin = 0;
            avatarViewParams.rightMargin = avatarMarginSpace;

            contentContainerParams.addRule(RelativeLayout.LEFT_OF, 0);
            contentContainerParams.addRule(RelativeLayout.RIGHT_OF, vholder.avatarView.getId());
            contentContainerParams.leftMargin = 0;
            contentContainerParams.rightMargin = messageMarginSpace;

            // 修改消息状态类型的位置和间隔
            statusContainerParams.addRule(RelativeLayout.LEFT_OF, 0);
            statusContainerParams.addRule(RelativeLayout.RIGHT_OF, vholder.contentContainerMirror.getId());
            statusContainerParams.leftMargin = statusMarginSpace;
            statusContainerParams.rightMargin = 0;

            likeContainerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            likeContainerParams.addRule(RelativeLayout.LEFT_OF, 0);
            likeContainerParams.rightMargin = 0;
        }

        // Assigning the params back makes the view request a new layout with the changed rules.
        vholder.avatarView.setLayoutParams(avatarViewParams);
        vholder.contentContainer.setLayoutParams(contentContainerParams);
        vholder.contentContainer.setBackgroundResource(isSend ? R.drawable.chat_bubble_right_dark_gray : R.drawable.chat_bubble_left_gray);
        // Vertical centring of the like container is added on every bind, whichever side the
        // message is on.
        likeContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Rows bound after this call use the new id; passing null hides the divider on them.
     */
    public void setFirstUnreadMsgId(String firstUnreadMsgId) {
        this.firstUnreadMsgId = firstUnreadMsgId;
    }

    /**
     * 获取聊天内容视图
     * 
     * @param chatMessage
     * @return View
     */
    public abstract View getChatItemView(ChatMessage chatMessage);

    /**
     * Subclasses fill the content view that getChatItemView made, using the current message, and
     * drive the failed, loading and unread icons through statusViewHolder.
     */
    public abstract void display(View view, ChatMessage chatMessage, ChatItemStatusViewHolder statusViewHolder);

    /**
     * Holds the like count text and the like icon, looked up once per row.
     */
    protected static class ChatItemLikeViewHolder {
        protected TextView likeCountView;
        protected ImageView likeStatusView;

        ChatItemLikeViewHolder(View convertView) {
            likeCountView = (TextView) convertView.findViewById(R.id.like_count);
            likeStatusView = (ImageView) convertView.findViewById(R.id.like_status);
        }
    }

    /**
     * Looks up every shared-frame view once per row view; getView sets childView after
     * construction.
     */
    protected static class ChatItemViewHolder {
        private TextView grayView;
        private ImageView avatarView;
        private ImageView vipView;
        private View unreadDividerView;
        private View contentContainerMirror;
        private ViewGroup contentContainer;
        private ViewGroup statusContainer;
        private ViewGroup likeContainer;
        private View childView;
        private ChatItemStatusViewHolder statusViewHolder;
        private ChatItemLikeViewHolder likeViewHolder;

        ChatItemViewHolder(View convertView) {
            unreadDividerView = convertView.findViewById(R.id.unread_divider);
            grayView = (TextView) convertView.findViewById(R.id.time);
            avatarView = (ImageView) convertView.findViewById(R.id.avatar);
            vipView = (ImageView) convertView.findViewById(R.id.vip);
            contentContainer = (ViewGroup) convertView.findViewById(R.id.content_container);
            contentContainerMirror = convertView.findViewById(R.id.content_container_mirror);
            statusContainer = (ViewGroup) convertView.findViewById(R.id.status_container);
            likeContainer = (ViewGroup) convertView.findViewById(R.id.like_container);

            statusViewHolder = new ChatItemStatusViewHolder(convertView);
            likeViewHolder = new ChatItemLikeViewHolder(convertView);
        }

        public TextView getGrayView() {
            return grayView;
        }

        public void setGrayView(TextView grayView) {
            this.grayView = grayView;
        }

    }

    /**
     * Status icons for failed, in-progress and unread states, passed to the subclass's display.
     */
    protected static class ChatItemStatusViewHolder {
        protected ImageView failedView;
        protected ProgressBar loadingView;
        protected ImageView unreadView;

        ChatItemStatusViewHolder(View convertView) {
            failedView = (ImageView) convertView.findViewById(R.id.failed);
            loadingView = (ProgressBar) convertView.findViewById(R.id.loading);
            unreadView = (ImageView) convertView.findViewById(R.id.unread);
        }
    }

}
