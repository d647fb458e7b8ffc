/*
 * Renders one comment and its inline replies, either as full content or as a collapsed
 * placeholder, and routes taps to a SecretCommentListener. bindComment stores the comment, then
 * runs either bindFolded, or bindContent followed by bindReplies and bindReplyFooter. Reply rows
 * are inflated once by createReplyView and reused on later binds, each carrying a ReplyViewHolder
 * under R.id.holder_tag. Tappable child views carry their Comment as the view tag, and onClick and
 * onTouch read it back to tell the listener which comment was acted on. A like or dislike tap
 * marks the icon with that comment so the next bind plays a scale animation once.
 */
package com.qualeto.android.mimi.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Comment.CommentStatus;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretCommentView extends FrameLayout implements View.OnClickListener, View.OnTouchListener {
    private static final Logger LOG = LoggerFactory.getLogger(SecretCommentView.class);
    /**
     * Parent comment of the latest bind; onClick hands it to onMoreRepliesClick and passes it as
     * the parent argument of onReplyItemClick.
     */
    private Comment comment;
    private ScopedUser scopedUser;
    /**
     * When true, the reply footer stays visible with the muted all-loaded text even when every
     * reply is already shown; see bindReplyFooter.
     */
    private boolean allowLoadMore;
    private SecretCommentListener clickListener;

    /**
     * Used only by createReplyView to inflate reply rows against replyCommentsList.
     */
    private LayoutInflater inflater;
    private ViewGroup commentContainer;
    private ImageView userAvatar;
    private ImageView avatarVip;
    private TextView userName;
    private TextView commentText;
    private TextView infoText;
    private View likeContainer;
    private TextView likeResult;
    private ImageView likeIcon;
    private ImageView dislikeIcon;
    private ImageView failedIcon;
    private ProgressBar sendingProgress;

    private ViewGroup replyCommentsContainer;
    private LinearLayout replyCommentsList;
    private TextView replyCommentsFooter;
    private View bottomLine;

    private ViewGroup foldedContainer;
    private TextView foldedInfo;
    private View foldedBottomLine;

    private int greenColor;
    private int infoTextColor;
    private int footerActiveColor;
    private int footerMutedColor;
    /**
     * Built once from the avatar size dimension so every avatar load in this view shares the same
     * display options.
     */
    private com.nostra13.universalimageloader.core.DisplayImageOptions avatarOptions;

    public void setSecretCommentViewClickListener(SecretCommentListener clickListener) {
        this.clickListener = clickListener;
    }

    public SecretCommentView(Context context) {
        this(context, null);
    }

    public SecretCommentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SecretCommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        inflater = LayoutInflater.from(context);
        // Attaches the layout to this view, so the findViewById calls below resolve inside it and
        // must come after this line.
        inflate(context, R.layout.secret_comment_view, this);

        commentContainer = (ViewGroup) findViewById(R.id.comment_container);

        userAvatar = (ImageView) findViewById(R.id.user_avatar);
        avatarVip = (ImageView) findViewById(R.id.avatar_vip);
        userName = (TextView) findViewById(R.id.user_name);

        commentText = (TextView) findViewById(R.id.comment);

        infoText = (TextView) findViewById(R.id.info);

        likeContainer = findViewById(R.id.like_container);
        // Uses a touch listener instead of a click listener so onTouch can tell which half of the
        // container was tapped.
        likeContainer.setOnTouchListener(this);
        likeResult = (TextView) findViewById(R.id.like_result);
        likeIcon = (ImageView) findViewById(R.id.like_icon);
        dislikeIcon = (ImageView) findViewById(R.id.dislike_icon);
        failedIcon = (ImageView) findViewById(R.id.failed);
        sendingProgress = (ProgressBar) findViewById(R.id.sending);

        replyCommentsContainer = (ViewGroup) findViewById(R.id.reply_comments_container);
        replyCommentsList = (LinearLayout) findViewById(R.id.reply_comments);
        replyCommentsFooter = (TextView) findViewById(R.id.reply_comments_footer);

        bottomLine = findViewById(R.id.bottom_line);

        foldedContainer = (ViewGroup) findViewById(R.id.folded_container) ;
        foldedInfo = (TextView) findViewById(R.id.folded_info) ;
        foldedBottomLine = findViewById(R.id.folded_bottom_line);

        Resources res = context.getResources();
        greenColor = res.getColor(R.color.green);
        infoTextColor = res.getColor(R.color.comment_information_text);
        int avatarSize = res.getDimensionPixelSize(R.dimen.comment_item_avatar_size);
        avatarOptions = AppUtils.buildAvatarOptions(avatarSize);
        footerActiveColor = res.getColor(R.color.green);
        footerMutedColor = Color.rgb(170, 175, 180);
    }

    @Override
    public void onClick(View v) {
        // Checks run in a fixed order: folded container, footer, reply retry icon, main retry
        // icon, then a fallback for userName, commentText and reply rows, all of which carry a
        // Comment tag.
        if (clickListener == null) {
            LOG.warn("OnSecretCommentViewClickListener == null !!!");
        } else if (v.getId() == foldedContainer.getId()) {
            Comment comment = (Comment) v.getTag();
            clickListener.onUnfoldClick(comment.getId());
        } else if (v.getId() == replyCommentsFooter.getId()) {
            // The footer has no Comment tag, so the parent comment field is sent instead.
            clickListener.onMoreRepliesClick(comment);
        } else if (R.id.reply_failed == v.getId()) {
            Comment replyComment = (Comment) v.getTag();
            clickListener.onResendClick(replyComment);
        } else if (R.id.failed == v.getId()) {
            Comment comment = (Comment) v.getTag();
            clickListener.onResendClick(comment);
        } else {
            // For the parent's own name or text the target equals the parent; for a reply row the
            // target is that reply.
            Comment comment = (Comment) v.getTag();
            if (comment == null)
                LOG.warn("The comment == null !!!");
            else
                clickListener.onReplyItemClick(v, this.comment, comment);
        }
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (clickListener == null) {
            LOG.warn("OnSecretCommentViewClickListener == null !!!");
            return false;
        } else if (v.getId() == R.id.like_container) {
            // Down and move events are consumed so the container keeps receiving the gesture; only
            // the release acts.
            if (event.getAction() != MotionEvent.ACTION_UP)
                return true;

            // bindLikeState sets this tag only while the comment status is SUCCESS, so taps on a
            // pending or failed comment are ignored.
            Comment touchedComment = (Comment) v.getTag();
            if (null == touchedComment)
                return false;

            int x = (int) event.getX();
            int y = (int) event.getY();
            int width = v.getWidth();
            int height = v.getHeight();
            // Splits the container in half: with width 200, a release at x 0 to 99 is a like and x
            // 100 or more is a dislike, since Rect.contains excludes the right edge; any release
            // outside the left half goes to the dislike branch.
            Rect rLike = new Rect(0, 0, width / 2, height);
            Rect rDislike = new Rect(width / 2, 0, width, height);

            if (rLike.contains(x, y)) {
                // Marks the icon so playLikeAnimation animates it on the next bind of this same
                // comment.
                likeIcon.setTag(R.id.like_anim_tag, touchedComment);
                clickListener.onLikeClick(touchedComment);
            } else {
                dislikeIcon.setTag(R.id.like_anim_tag, touchedComment);
                clickListener.onDislikeClick(touchedComment);
            }
            return true;
        }
        return false;
    }

    public Comment getComment() {
        return comment;
    }

    /**
     * Shows full content with the bottom divider hidden and the all-loaded footer allowed.
     */
    public void bind(Comment comment, ScopedUser scopedUser, Circle circle) {
    	bindComment(comment, scopedUser, true, false, true, circle);
    }
    
    public void bindComment(Comment comment, ScopedUser scopedUser, boolean hideBottomLine, boolean folded,
    		boolean allowLoadMore, Circle circle) {
        this.comment = comment;
        this.scopedUser = scopedUser;
        this.allowLoadMore = allowLoadMore;

        // In this branch the content, replies and footer are not rebound; they keep whatever state
        // an earlier bind gave them.
        if (folded) {
            AppUtils.setVisibilityIfChanged(commentContainer, GONE);
            AppUtils.setVisibilityIfChanged(foldedContainer, VISIBLE);
            bindFolded(hideBottomLine);
        } else {
            AppUtils.setVisibilityIfChanged(commentContainer, VISIBLE);
            AppUtils.setVisibilityIfChanged(foldedContainer, GONE);
            bindContent(hideBottomLine, circle);
            bindReplies();
            bindReplyFooter();
        }
    }

    private void bindFolded(boolean hideBottomLine) {
        // The tag lets onClick report this comment's id through onUnfoldClick.
        foldedContainer.setOnClickListener(this);
        foldedContainer.setTag(comment);
        foldedInfo.setText("评论因被踩次数过多已被折叠");

        AppUtils.setVisibilityIfChanged(foldedBottomLine, hideBottomLine ? GONE : VISIBLE);
    }

    private void bindContent(boolean hideBottomLine, Circle circle) {
        likeContainer.setTag(comment);
        // The animation is posted with a delay, so it starts after bindLikeState below has reset
        // the icons and cleared their old animations.
        playLikeAnimation(comment, likeIcon);
        playLikeAnimation(comment, dislikeIcon);

        ScopedUser scopedUser = comment.getScopedUser();
        if (comment.getScopedUser() != null) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(scopedUser.getAvatar(), userAvatar, avatarOptions);
            // The badge shows only when the author is organization-validated and a circle was
            // passed.
            AppUtils.setVisibilityIfChanged(avatarVip, comment.getScopedUser().isOrganizationValidated() && circle != null ? VISIBLE : GONE);
        } else {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(null, userAvatar, avatarOptions);
            AppUtils.setVisibilityIfChanged(avatarVip, GONE);
        }

        userName.setText("");
        // Author line is the fixed label, then the name unless anonymous or null, then the source,
        // each joined by a bullet, all in green; a named author with a source gets three parts.
        if (comment.isSecretAuthor()) {
            userName.append("楼主");
            if (comment.getScopedUser() != null && !comment.getScopedUser().isAnonymous() && comment.getScopedUser().getName() != null) {
                userName.append(" \u2022 ");
                userName.append(comment.getScopedUser().getName());
            }
            if (comment.getSource() != null) {
                userName.append(" \u2022 ");
                userName.append(comment.getSource());
            }
            userName.setTextColor(greenColor);
        } else {
            // A non-author comment that is not yet SUCCESS shows dots instead of a name; the
            // bullet is added only when something precedes the source, so a nameless comment shows
            // just the source.
            if (comment.getStatus() != CommentStatus.SUCCESS)
                userName.append("...");
            else if(comment.getScopedUser() != null && comment.getScopedUser().getName() != null)
                userName.append(comment.getScopedUser().getName());

            if (org.apache.commons.lang.StringUtils.isNotBlank(comment.getSource())) {
                if (!TextUtils.isEmpty(userName.getText()))
                    userName.append(" \u2022 ");
                userName.append(comment.getSource());
            }
            userName.setTextColor(infoTextColor);
        }

        userName.setOnClickListener(this);
        userName.setTag(comment);

        commentText.setText(new LinkifiedEditable(comment.getContent(), 6));
        // LinkMovementMethod lets link spans in the content receive taps.
        commentText.setMovementMethod(LinkMovementMethod.getInstance());
        commentText.setOnClickListener(this);
        commentText.setTag(comment);

        bindLikeState();

        // INVISIBLE instead of GONE keeps the time's layout space while the comment is sending or
        // failed.
        if (comment.getStatus() != CommentStatus.SUCCESS) {
            AppUtils.setVisibilityIfChanged(infoText, INVISIBLE);
        } else {
            AppUtils.setVisibilityIfChanged(infoText, VISIBLE);
            infoText.setText(AppUtils.formatRelativeTime(comment.getCommentTime()));
        }

        AppUtils.setVisibilityIfChanged(bottomLine, hideBottomLine ? GONE : VISIBLE);
    }

    private void bindReplies() {
        List<Comment> replies = comment.getReplies();
        // The parent's author is passed to each row so a reply aimed at the parent does not repeat
        // that name.
        ScopedUser scopedUser = comment.getScopedUser();
        int replyCount = replies.size();
        boolean showReplies = replyCount > 0;
        // With no replies the container is hidden and existing rows keep their old bindings.
        if (!showReplies)
            AppUtils.setVisibilityIfChanged(replyCommentsContainer, GONE);
        else {
            AppUtils.setVisibilityIfChanged(replyCommentsContainer, VISIBLE);
            // Rows are reused by index and inflated only when the list is short; with 5 existing
            // rows and 3 replies, rows 0 to 2 are rebound and rows 3 and 4 are hidden below.
            for (int i = 0; i < replyCount; ++i) {
                View commentView;
                Comment comment = replies.get(i);
                if (i < replyCommentsList.getChildCount()) {
                    commentView = replyCommentsList.getChildAt(i);
                } else {
                    commentView = createReplyView();
                    replyCommentsList.addView(commentView);
                }

                AppUtils.setVisibilityIfChanged(commentView, VISIBLE);
                bindReplyView(commentView, comment, scopedUser);
            }
            // Surplus rows are hidden rather than removed so a later bind with more replies can
            // reuse them.
            int childCount = replyCommentsList.getChildCount();
            for (int i = replyCount; i < childCount; ++i) {
                View commentView = replyCommentsList.getChildAt(i);
                AppUtils.setVisibilityIfChanged(commentView, GONE);
            }
        }
    }

    private void bindReplyFooter() {
        int replyCount = comment.getReplies().size();
        if (replyCount <= 0) {
            AppUtils.setVisibilityIfChanged(replyCommentsFooter, GONE);
        } else {
            // Compares the total count with the number loaded: total 8 with 3 loaded shows the
            // active, clickable label; 3 of 3 with allowLoadMore shows the muted label with no
            // click listener; 3 of 3 without it hides the footer.
            boolean hasMoreReplies = comment.getReplyCount() > replyCount;
            if (!hasMoreReplies && !allowLoadMore) {
                AppUtils.setVisibilityIfChanged(replyCommentsFooter, GONE);
            } else {
                replyCommentsFooter.setText(hasMoreReplies ? "更多回复" : "已加载完所有回复");
                replyCommentsFooter.setOnClickListener(hasMoreReplies ? this : null);
                replyCommentsFooter.setTextColor(hasMoreReplies ? footerActiveColor : footerMutedColor);
                AppUtils.setVisibilityIfChanged(replyCommentsFooter, VISIBLE);
            }
        }
    }
    
    private void bindReplyView(View commentView, Comment comment, ScopedUser parentScopedUser) {
        // The row's tag is the reply, so a row tap reaches onReplyItemClick with this reply as the
        // target.
        commentView.setOnClickListener(this);
        commentView.setTag(comment);

        // Every row in replyCommentsList comes from createReplyView, which stores this holder.
        ReplyViewHolder holder = (ReplyViewHolder) commentView.getTag(R.id.holder_tag);

        // Cleared first because rows are reused and the text is built up by appends.
        holder.replyContent.setText("");
        ScopedUser scopedUser = comment.getScopedUser();
        if (scopedUser != null && scopedUser.getName() != null) {
            String text = comment.getScopedUser().getName();
            SpannableString ss = new SpannableString(text);
            ss.setSpan(new ResColorSpan(getContext(), R.color.comment_information_text), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.replyContent.append(ss);
        }
        ScopedUser repliedScopedUser = comment.getRepliedScopedUser();
        // The reply-to segment appears only when the replied user has a name and differs from both
        // the reply's author and the parent's author. Example: B replying to parent author A gives
        // "B: text", and B replying to C gives "B", the reply word, "C", then ": text".
        if (repliedScopedUser != null && scopedUser != null && !repliedScopedUser.getId().equals(scopedUser.getId())
        		&& (parentScopedUser == null || !repliedScopedUser.getId().equals(parentScopedUser.getId()))
        		&& repliedScopedUser.getName() != null) {
            holder.replyContent.append(" 回复 ");
            String repliedTo = repliedScopedUser.getName();
            SpannableString ss = new SpannableString(repliedTo);
            ss.setSpan(new ResColorSpan(getContext(), R.color.comment_information_text), 0, repliedTo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.replyContent.append(ss);
        }
        SpannableString ss = new SpannableString(": ");
        // The span covers both characters of ": ".
        ss.setSpan(new ResColorSpan(getContext(), R.color.comment_information_text), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.replyContent.append(ss);
        holder.replyContent.append(new LinkifiedEditable(comment.getContent(), 6));

        // SENDING shows the spinner, FAILED shows a retry icon tagged with this reply, and any
        // other status hides both.
        if (comment.getStatus() == CommentStatus.SENDING) {
            AppUtils.setVisibilityIfChanged(holder.failedIcon, GONE);
            AppUtils.setVisibilityIfChanged(holder.sendingProgress, VISIBLE);
        } else if (comment.getStatus() == CommentStatus.FAILED) {
            holder.failedIcon.setTag(comment);
            holder.failedIcon.setOnClickListener(this);

            AppUtils.setVisibilityIfChanged(holder.failedIcon, VISIBLE);
            AppUtils.setVisibilityIfChanged(holder.sendingProgress, GONE);
        } else {
            AppUtils.setVisibilityIfChanged(holder.failedIcon, GONE);
            AppUtils.setVisibilityIfChanged(holder.sendingProgress, GONE);
        }
    }

    private View createReplyView() {
        // attachToRoot is false so the layout params come from replyCommentsList while bindReplies
        // attaches the row itself with addView.
        View commentView = inflater.inflate(R.layout.comment_reply_item_view, replyCommentsList, false);

        ReplyViewHolder holder = new ReplyViewHolder(commentView);
        commentView.setTag(R.id.holder_tag, holder);
        return commentView;
    }

    private void bindLikeState() {
        boolean sending = comment.getStatus() == CommentStatus.SENDING;
        boolean fail = comment.getStatus() == CommentStatus.FAILED;
        boolean success = comment.getStatus() == CommentStatus.SUCCESS;
        // Net score: 5 likes and 2 dislikes show 3, and 1 like with 3 dislikes shows -2; a zero
        // score is made INVISIBLE, which keeps its space.
        long likeResult = comment.getLikedCount() - comment.getDislikedCount();

        this.likeResult.setText(String.valueOf(likeResult));
        AppUtils.setVisibilityIfChanged(this.likeResult, likeResult == 0 ? INVISIBLE : VISIBLE);
        // Icons are refreshed only on success because the like container is GONE otherwise.
        if (success) {
            likeIcon.setImageResource(comment.isLikedByCurUser() ? R.drawable.ic_card_liked : R.drawable.ic_card_like_1);
            dislikeIcon.setImageResource(comment.isDislikedByCurUser() ? R.drawable.ic_card_disliked : R.drawable.ic_card_dislike_1);
            likeIcon.setAnimation(null);
            dislikeIcon.setAnimation(null);
        }
        // A null tag makes onTouch ignore taps until the comment is SUCCESS.
        likeContainer.setTag(success ? comment : null);
        failedIcon.setTag(fail ? comment : null);
        failedIcon.setOnClickListener(this);

        AppUtils.setVisibilityIfChanged(likeContainer, success ? VISIBLE : GONE);
        AppUtils.setVisibilityIfChanged(sendingProgress, sending ? VISIBLE : GONE);
        AppUtils.setVisibilityIfChanged(failedIcon, fail ? VISIBLE : GONE);
    }

    private void playLikeAnimation(Comment comment, final View item) {
        // onTouch stored the tapped comment here; the animation plays only if it has the same id
        // as the comment being bound, and starts 20 ms later.
        Comment like = (Comment) item.getTag(R.id.like_anim_tag);
        if (null != like && org.apache.commons.lang.StringUtils.equals(comment.getId(), like.getId())) {
            item.postDelayed(new Runnable() {
                @Override
                public void run() {
                    item.startAnimation(AnimationUtils.loadAnimation(item.getContext(), R.anim.like_img_scale_set));
                }
            }, 20);
        }
        // Always cleared, so the animation plays once and a view rebound to a different comment
        // does not replay it.
        item.setTag(R.id.like_anim_tag, null);
    }

    /*
     * ResColorSpan
     */

    private static class ResColorSpan extends CharacterStyle {
        private int colorRes;
        private Context context;

        public ResColorSpan(Context context, int colorRes) {
            this.context = context;
            this.colorRes = colorRes;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // The color is looked up from resources on every draw instead of being stored.
            tp.setColor(this.context.getResources().getColor(colorRes));
        }

    }

    /*
     * ReplyViewHolder
     */

    private static class ReplyViewHolder {
        TextView replyContent;
        ImageView failedIcon;
        ProgressBar sendingProgress;

        ReplyViewHolder(View convertView) {
            // Looks up the three row subviews once per inflated row so rebinding avoids repeated
            // searches.
            replyContent = (TextView) convertView.findViewById(R.id.reply_content_txt);
            failedIcon = (ImageView) convertView.findViewById(R.id.reply_failed);
            sendingProgress = (ProgressBar) convertView.findViewById(R.id.reply_sending);
        }
    }

    /*
     * SecretCommentListener
     */

    public interface SecretCommentListener {
        void onResendClick(Comment comment);        // 失败时重发事件
        void onLikeClick(Comment comment);          // 赞
        void onDislikeClick(Comment comment);       // 踩
        void onUnfoldClick(String commentId);       // 点击折叠评论
        void onMoreRepliesClick(Comment comment);   // 点击更多回复
        // 点击回复，或者点击自己的一评论
        void onReplyItemClick(View src, Comment parentComment, Comment targetComment);
    }
}
