/*
 * Renders a notification list with one view type per notification kind: secret, survey and circle
 * change. getItemViewType picks the type from the notification's class, and createHolder builds
 * the matching ItemHolder subclass, whose overrides supply content, subtitle, image URL and
 * highlight state to the shared ItemHolder binding. setItems first drops notifications for secrets
 * the user is not subscribed to. Secret rows also show new comments inline and, when more exist, a
 * line with the hidden reply and comment counts.
 */
package com.qualeto.android.mimi.ui.apdaters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.NotificationType;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.notification.CircleChangeNotification;
import com.qualeto.android.mimi.models.entities.notification.Notification;
import com.qualeto.android.mimi.models.entities.notification.SecretNotification;
import com.qualeto.android.mimi.models.entities.notification.SurveyNotification;
import com.qualeto.android.mimi.models.entities.secret.Comment;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.models.entities.survey.Survey;
import com.qualeto.android.mimi.ui.widgets.LinkifiedEditable;
import com.qualeto.android.mimi.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotificationAdapter extends ItemListAdapter<Notification> {

    public NotificationAdapter(Context context) {
        super(context);
    }

    @Override
    public void setItems(List<Notification> items) {
        super.setItems(filterSubscribed(items));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.notification_item;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per NotificationType constant; the list recycles a view only into a row
        // with the same ordinal, so each row keeps its matching holder.
        return NotificationType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Any notification that is neither a secret nor a survey notification is treated as a
        // circle change.
        Notification notification = getItem(position);
        if (notification instanceof SecretNotification) {
            return NotificationType.SECRET.ordinal();
        } else if (notification instanceof SurveyNotification) {
            return NotificationType.SURVEY.ordinal();
        } else {
            return NotificationType.CIRCLE_CHANGE.ordinal();
        }
    }

    @Override
    protected ItemHolder<Notification> createHolder(int position, View view) {
        ItemHolder holder;
        // Maps the ordinal back to the enum; getItemViewType only ever returns the three ordinals
        // handled below.
        NotificationType type = NotificationType.values()[getItemViewType(position)];
        switch (type) {
            case SECRET:
                holder = new SecretViewHolder(view);
                break;
            case SURVEY:
                holder = new SurveyViewHolder(view);
                break;
            case CIRCLE_CHANGE:
                holder = new CircleChangeViewHolder(view);
                break;
            default:
                throw new RuntimeException("Unsupported notification type : " + type);
        }
        return holder;
    }

    /**
     * Removes entries from the list passed in, through its iterator, so that list must support
     * removal and is itself changed; non-secret notifications always pass.
     */
    private List<Notification> filterSubscribed(List<Notification> items) {
        for (Iterator<Notification> iterator = items.iterator(); iterator.hasNext(); ) {
            Notification notification = iterator.next();
            if (notification instanceof SecretNotification) {
                Secret secret = ((SecretNotification) notification).getSecret();
                if (!secret.isSubscribed()) {
                    iterator.remove();
                }
            }
        }
        return items;
    }

    private static class CircleChangeViewHolder extends ItemHolder<Notification> {

        public CircleChangeViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(Notification notification) {
            super.bind(notification);
        }

        @Override
        public boolean isContentHighlighted(Notification notification) {
            return !notification.isRead();
        }

        @Override
        public String getSubtitle(Notification notification) {
            return null;
        }

        @Override
        public String getImageUrl(Notification notification) {
            return null;
        }

        @Override
        public String getContent(Notification notification) {
            // Joins the messages with newlines and no trailing newline: ["a", "b"] gives "a\nb",
            // and an empty list gives "".
            List<String> messages = ((CircleChangeNotification) notification).getMessages();
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < messages.size(); i++) {
                builder.append(messages.get(i));
                if (i != messages.size() - 1) {
                    builder.append("\n");
                }
            }
            return builder.toString();
        }
    }

    /**
     * Non-static because it reads the adapter's context and registers the adapter itself as the
     * click listener for comment rows.
     */
    public class SecretViewHolder extends ItemHolder<Notification> {

        private LinearLayout commentList;
        /**
         * Comment row views inflated so far, reused by index on later binds so rows are not
         * inflated again.
         */
        private List<View> commentViews;
        private LayoutInflater inflater;
        /**
         * Created lazily on the first bind that needs it, then reused by this holder.
         */
        private TextView moreView;
        private DisplayImageOptions avatarOptions;

        public SecretViewHolder(View itemView) {
            super(itemView);
            commentList = (LinearLayout) itemView.findViewById(R.id.notification_comment_list);
            commentViews = new ArrayList<View>();
            inflater = LayoutInflater.from(context);
            int commentAvatarSize = resources.getDimensionPixelSize(R.dimen.comment_item_avatar_size);
            avatarOptions = AppUtils.buildAvatarOptions(commentAvatarSize);
        }

        @Override
        public void bind(Notification notification) {
            super.bind(notification);
            bindComments(notification);
        }

        @Override
        public boolean isContentHighlighted(Notification notification) {
            return !notification.isRead();
        }

        @Override
        public String getContent(Notification notification) {
            return getSecretContent(notification);
        }

        @Override
        public String getImageUrl(Notification notification) {
            return getSecretImageUrl(notification);
        }

        @Override
        public String getSubtitle(Notification notification) {
            return buildCountSummary(notification);
        }

        private void bindComments(Notification notification) {
            SecretNotification secretNotification = (SecretNotification) notification;
            List<Comment> comments = secretNotification.getNewComments();
            // With no new comments, the list is hidden but its old child views stay until the next
            // bind that has comments.
            if (AppUtils.isCollectionEmpty(comments)) {
                AppUtils.setVisibilityIfChanged(commentList, View.GONE);
            } else {
                // Clears the previous children first; a cached row still attached to this list
                // could not be added again.
                commentList.removeAllViews();

                // Total new comments and replies minus those shown: 3 comments and 2 replies with
                // 4 shown gives 1 hidden.
                int hiddenCount = secretNotification.getNumAboutComment() + secretNotification.getNumAboutReply() - comments.size();
                boolean hasMore = hiddenCount > 0;
                int repliedCount = 0, commentCount = 0;
                for (int i = 0; i < comments.size(); i++) {
                    View commentView;
                    if (i >= commentViews.size()) {
                        commentView = inflater.inflate(R.layout.notification_comment_item, commentList, false);
                        commentView.setOnClickListener(NotificationAdapter.this);
                        commentViews.add(commentView);
                    } else {
                        commentView = commentViews.get(i);
                    }

                    Comment comment = comments.get(i);
                    // The bottom line is hidden only on the final row, and only when no "more"
                    // line will follow it.
                    boolean lastItem = !hasMore && i == comments.size() - 1;
                    bindComment(commentView, comment, (SecretNotification) notification, lastItem);
                    commentList.addView(commentView);

                    // A comment that names a replied-to user counts as a reply, and any other
                    // counts as a plain comment; both tallies feed the hidden counts below.
                    if (comment.getRepliedScopedUser() != null) {
                        repliedCount++;
                    } else {
                        commentCount++;
                    }
                }
                // Hidden counts per kind: if the 4 shown rows are 2 replies and 2 comments, 2 - 2
                // = 0 replies and 3 - 2 = 1 comment are still hidden.
                int repliedHiddenCount = secretNotification.getNumAboutReply() - repliedCount;
                int commentHiddenCount = secretNotification.getNumAboutComment() - commentCount;
                if (hasMore && (repliedHiddenCount > 0 || commentHiddenCount > 0)) {
                    if (moreView == null) {
                        moreView = createMoreView();
                    }
                    setMoreText(moreView, repliedHiddenCount, commentHiddenCount);
                    commentList.addView(moreView);
                }
                AppUtils.setVisibilityIfChanged(commentList, View.VISIBLE);
            }
        }

        private void bindComment(View commentView, Comment comment, SecretNotification notification, boolean lastItem) {
            ImageView avatarImage = (ImageView) commentView.findViewById(R.id.notification_comment_avatar);
            TextView contentView = (TextView) commentView.findViewById(R.id.notification_comment_content);
            View bottomLine = commentView.findViewById(R.id.notification_comment_bottom_line);
            String avatarUrl = comment.getScopedUser().getAvatar();
            ImageLoader.getInstance().displayImage(avatarUrl, avatarImage, avatarOptions);
            // The text is cleared because the prefix and content below are appended, and the view
            // may be reused.
            contentView.setText("");

            ScopedUser repliedScopedUser = comment.getRepliedScopedUser();
            if (repliedScopedUser != null) {
                contentView.append("回复");
                // Reads "回复你: " when the reply targets the logged-in user and "回复 name: "
                // otherwise; a null login user always takes the name form.
                if (notification.getLoginScopedUser() != null && TextUtils.equals(repliedScopedUser.getId(), notification.getLoginScopedUser().getId())) {
                    contentView.append("你");
                } else {
                    contentView.append(" ");
                    contentView.append(repliedScopedUser.getName());
                }
                contentView.append(": ");
            }
            // The click listener can read these tags; the extra tag is set to null for plain
            // comments so a reused row does not keep a stale reply comment.
            commentView.setTag(R.id.item_tag, notification);
            commentView.setTag(R.id.item_tag_extra, repliedScopedUser != null ? comment : null);
            contentView.append(new LinkifiedEditable(comment.getContent(), 6));

            AppUtils.setVisibilityIfChanged(bottomLine, lastItem ? View.INVISIBLE : View.VISIBLE);
        }

        private TextView createMoreView() {
            TextView textView = new TextView(context);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Left padding equals the avatar size plus the horizontal gap, so the text lines up
            // with the comment text rather than the avatars.
            int leftPadding = resources.getDimensionPixelOffset(R.dimen.notification_comment_horizontal_space) +
                    resources.getDimensionPixelOffset(R.dimen.comment_item_avatar_size);
            int verticalPadding = resources.getDimensionPixelOffset(R.dimen.notification_comment_vertical_space);
            textView.setPadding(leftPadding, verticalPadding, 0, verticalPadding);
            textView.setTextColor(resources.getColor(R.color.notification_comment_more));
            return textView;
        }

        /**
         * Builds the "还有…" line: the reply part ends with "，" when a comment part follows and "。"
         * otherwise, so (2, 0) gives "还有2条新回复。" and (2, 1) gives "还有2条新回复，1条新评论。".
         */
        private void setMoreText(TextView textView, int repliedCount, int commentCount) {
            textView.setText("");
            textView.append("还有");
            if (repliedCount > 0) {
                textView.append(repliedCount + "条新回复");
                textView.append(commentCount > 0 ? "，" : "。");
            }
            if (commentCount > 0) {
                textView.append(commentCount + "条新评论。");
            }
        }

        public String getSecretContent(Notification notification) {
            Secret secret = ((SecretNotification) notification).getSecret();
            return secret.getContent();
        }

        /**
         * Returns null for read notifications; for unread ones it lists replies, comments and
         * likes in that order, skipping zeros and separating parts with two spaces, e.g. reply 1
         * and like 3 give "回复+1  赞+3". All zeros give an empty string, not null.
         */
        public String buildCountSummary(Notification notification) {
            if (notification.isRead()) {
                return null;
            }

            SecretNotification secretNotification = (SecretNotification) notification;
            StringBuilder builder = new StringBuilder();
            int comment = secretNotification.getNumAboutComment();
            int like = secretNotification.getNumAboutLike();
            int reply = secretNotification.getNumAboutReply();
            if (reply > 0) {
                builder.append("回复");
                builder.append("+").append(AppUtils.formatCount(reply));
            }
            if (comment > 0) {
                if (builder.length() > 0) {
                    builder.append("  ");
                }
                builder.append("评论");
                builder.append("+").append(AppUtils.formatCount(comment));
            }
            if (like > 0) {
                if (builder.length() > 0) {
                    builder.append("  ");
                }
                builder.append("赞");
                builder.append("+").append(AppUtils.formatCount(like));
            }
            return builder.toString();
        }

        public String getSecretImageUrl(Notification notification) {
            Secret secret = ((SecretNotification) notification).getSecret();
            // Prefers the attached image object's URL and falls back to the plain image URL field.
            return secret.getImage() != null ? secret.getImage().getUrl() : secret.getImageUrl();
        }
    }


    /**
     * Survey rows show two images: the base image view gets the first option's image and the extra
     * view gets the second's.
     */
    public static class SurveyViewHolder extends ItemHolder<Notification> {

        public ImageView image;
        public View divider;

        public SurveyViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image_2);
            divider = itemView.findViewById(R.id.image_divider);
            // Done once in the constructor because this holder is only ever built for the survey
            // view type, so the extra image and divider stay visible across reuse.
            AppUtils.setVisibilityIfChanged(image, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(divider, View.VISIBLE);
        }

        @Override
        public boolean isContentHighlighted(Notification notification) {
            return !notification.isRead();
        }

        @Override
        public String getContent(Notification notification) {
            return getSurveyContent(notification);
        }

        @Override
        public String getSubtitle(Notification notification) {
            return getSurveyMessage(notification);
        }

        @Override
        public String getImageUrl(Notification notification) {
            return getFirstOptionImageUrl(notification);
        }

        @Override
        protected void bindImage(Notification notification) {
            bindSurvey(notification);
        }


        public String getSurveyContent(Notification notification) {
            Survey survey = ((SurveyNotification) notification).getSurvey();
            return survey.getContent();
        }

        public String getSurveyMessage(Notification notification) {
            // A subtitle appears only while unread, and it is the notification's own message.
            return notification.isRead() ? null : ((SurveyNotification) notification).getMessage();
        }

        public String getFirstOptionImageUrl(Notification notification) {
            SurveyNotification surveyNotification = (SurveyNotification) notification;
            Survey survey = surveyNotification.getSurvey();
            // Expects the survey to have at least one option, and that option must have an image.
            return survey.getOptions().get(0).getImage().getUrl();
        }

        protected void bindSurvey(Notification notification) {
            // Lets the base class bind the primary image from getImageUrl before the second
            // option's image is loaded; this needs at least two options, each with an image.
            super.bindImage(notification);

            // The second option's image goes into the extra image view
            SurveyNotification surveyNotification = (SurveyNotification) notification;
            Survey survey = surveyNotification.getSurvey();
            ImageLoader.getInstance().displayImage(survey.getOptions().get(1).getImage().getUrl(), image);
        }
    }
}
