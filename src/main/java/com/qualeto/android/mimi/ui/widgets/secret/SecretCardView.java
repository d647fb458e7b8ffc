/*
 * Renders one Secret as a feed card and routes the card's gestures to a replaceable
 * SecretCardClickListener. bindSecret chooses text colors and icons from the secret's background
 * color. It then either shows a folded strip or fills the author, destination circle, content,
 * image, comment and score areas. Click, long-press, link and touch handlers read the secret and
 * feedType fields that bindSecret stored, so a card must be bound before it is touched.
 * setOnSecretCardClickListener must be called for any view to react. Guidance overlays are
 * inflated on first request, added to the card, and hidden again on every bind.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.api.HandlerRegistry;
import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.entities.Image;
import com.qualeto.android.mimi.models.entities.ScopedUser;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Secret;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.BaseMimiActivity;
import com.qualeto.android.mimi.ui.activities.ImageActivity;
import com.qualeto.android.mimi.ui.activities.discover.SubjectSecretListActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;
import com.qualeto.android.mimi.ui.activities.secret.SecretActivity;
import com.qualeto.android.mimi.ui.widgets.ItemsDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.MimiTextView;
import com.qualeto.android.mimi.util.AppConfigProvider;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.mimi.util.ImageSizeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecretCardView extends FeedCard implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, MimiTextView.OnLinkClickListener {
    private static final Logger logger = LoggerFactory.getLogger(SecretCardView.class);

    private ViewGroup container;
    private TextView authorOrgInfo, destCircleInfo;
    private ImageView avatar, avatarVip;
    private TextView nickName, distance;
    protected ViewGroup secretContentContainer;
    protected MimiTextView secretContent;
    protected TextView secretAllContentTips;
    protected ViewGroup imageContainer;
    protected ImageView image;
    protected View loadingImage, reloadImage;
    private TextView commentCount;
    private View likeContainer;
    private TextView likeResult;
    private ImageView likeIcon, dislikeIcon;
    private View refreshLayout;
    private ViewGroup foldedContainer;
    private TextView foldedReason;
    private ImageView foldedExpand;

    private int defaultBgColor, specialBgColor;
    protected Secret secret;
    private FeedType feedType;
    private boolean isFolded;
    protected int infoTextColor, contentTextColor, linkifyTextColor; // 信息、内容、链接的文字颜色
    private int authorNameColor, foldExpandIcon; // 作者名颜色；折叠展开的图标
    private Animation fadeInAnimation;

    private View likeGuidanceView, circleGuidanceView;

    /**
     * A card with a thumbnail gets no minimum content height. A card without one gets 86dp,
     * converted to pixels once with the application's display metrics when the field is
     * initialised.
     */
    protected int contentMinHeightWithImage = 0;
    protected int contentMinHeightNoImage = AppUtils.dpToPx(MainApplication.getInstance().getResources().getDisplayMetrics(), 86);
    /**
     * The maximum sizes bound the image container in ImageSizeUtils.resize, and the minimum sizes
     * are also passed there; all four come from dimension resources.
     */
    private int imageMaxWidth, imageMaxHeight;
    protected int imageMinWidth, imageMinHeight;

    /**
     * A card asked to fold is folded only when its liked-minus-disliked score is at or below this
     * value. It is read from the app config once per card, in the constructor.
     */
    private int minVisibleScore;

    /**
     * Stays null until setOnSecretCardClickListener is called; every handler checks for null, logs
     * a warning and does nothing.
     */
    private SecretCardClickListener clickListener;

    public SecretCardView(Context context) {
        this(context, null);
    }

    public SecretCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Views are looked up right after super(), so the layout returned by createContentView must
     * already be in this card's hierarchy when the superclass constructor returns.
     */
    public SecretCardView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        container = (ViewGroup) findViewById(R.id.container);
        authorOrgInfo = (TextView) findViewById(R.id.author_org_info);
        destCircleInfo = (TextView) findViewById(R.id.dest_circle_info);
        avatar = (ImageView) findViewById(R.id.avatar);
        avatarVip = (ImageView) findViewById(R.id.avatar_vip);
        nickName = (TextView) findViewById(R.id.nick_name);
        distance = (TextView) findViewById(R.id.distance);
        secretContentContainer = (ViewGroup) findViewById(R.id.secret_content_container);
        secretContent = (MimiTextView) findViewById(R.id.secret_content);
        secretAllContentTips = (TextView) findViewById(R.id.secret_all_content_tips);
        imageContainer = (ViewGroup) findViewById(R.id.image_container);
        image = (ImageView) findViewById(R.id.image);
        loadingImage = findViewById(R.id.loading_image);
        reloadImage = findViewById(R.id.reload_image);
        commentCount = (TextView) findViewById(R.id.comment_count);
        likeContainer = findViewById(R.id.like_container);
        likeResult = (TextView) findViewById(R.id.like_result);
        likeIcon = (ImageView) findViewById(R.id.like_icon);
        dislikeIcon = (ImageView) findViewById(R.id.dislike_icon);
        refreshLayout = findViewById(R.id.refresh_layout);
        foldedContainer = (ViewGroup) findViewById(R.id.folded_container);
        foldedReason = (TextView) findViewById(R.id.folded_reason);
        foldedExpand = (ImageView) findViewById(R.id.folded_expand);

        defaultBgColor = getResources().getColor(R.color.secret_card_view_bg_default);
        specialBgColor = getResources().getColor(R.color.secret_card_view_bg_special);

        imageMaxWidth = getResources().getDimensionPixelSize(R.dimen.secret_card_image_max_width);
        imageMaxHeight = getResources().getDimensionPixelSize(R.dimen.secret_card_image_max_height);
        imageMinWidth = getResources().getDimensionPixelSize(R.dimen.secret_card_image_min_width);
        imageMinHeight = getResources().getDimensionPixelSize(R.dimen.secret_card_image_min_height);

        minVisibleScore = AppConfigProvider.getInstance(MainApplication.getInstance()).getConfig().getMinSecretVisibleScore();
    }

    @Override
    protected View createContentView(Context context) {
        // Inflated with attachToRoot false, so the layout gets this card's layout params but is
        // only returned here, not added.
        return LayoutInflater.from(context).inflate(R.layout.secret_card_view, this, false);
    }

    /**
     * Registers this card as the handler on every interactive child at once. The like area gets a
     * touch listener instead of a click listener because onTouch needs the tap position to tell
     * like from dislike.
     */
    public void setOnSecretCardClickListener(SecretCardClickListener clickListener) {
        this.clickListener = clickListener;
        container.setOnClickListener(this);
        image.setOnClickListener(this);
        secretContentContainer.setOnClickListener(this);
        secretContent.setOnClickListener(this);
        secretContent.setOnLongClickListener(this);
        secretContent.setOnLinkClickListener(this);
        foldedContainer.setOnClickListener(this);
        authorOrgInfo.setOnClickListener(this);
        destCircleInfo.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        likeContainer.setOnTouchListener(this);
    }

    /**
     * Throws for a null secret. dismissVisible only toggles the dismiss control. isFolded is a
     * request that takes effect only when the score is low enough, and it is remembered so rebind
     * can reuse it.
     */
    public void bindSecret(Secret secret, FeedType feedType, boolean dismissVisible, boolean isFolded) {
        if (secret == null) {
            throw new UnsupportedOperationException("secret can not be null.");
        }
        this.secret = secret;
        this.feedType = feedType;
        this.isFolded = isFolded;

        AppUtils.setVisibilityIfChanged(refreshLayout, dismissVisible ? View.VISIBLE : View.GONE);
        container.setBackgroundColor(secret.getBgColor());
        // Info and content colors use set 1 only when the background equals the default color
        // exactly; every other background, the special one included, uses set 2.
        if (secret.getBgColor() == defaultBgColor) {
            infoTextColor = getResources().getColor(R.color.secret_card_view_info_text_1);
            contentTextColor = getResources().getColor(R.color.secret_card_view_content_text_1);
            authorNameColor = infoTextColor;
            foldExpandIcon = R.drawable.ic_fold_expand_1;
        } else {
            infoTextColor = getResources().getColor(R.color.secret_card_view_info_text_2);
            contentTextColor = getResources().getColor(R.color.secret_card_view_content_text_2);
            authorNameColor = infoTextColor;
            foldExpandIcon = R.drawable.ic_fold_expand_2;
        }
        distance.setTextColor(infoTextColor);

        // A server-given distance always wins. Without one, the nearby feed shows the secret's
        // source text if it is non-empty, and every other feed hides the field.
        if (secret.getDistance() == null) {
            if (feedType == FeedType.NEARBY) {
                if (!TextUtils.isEmpty(secret.getSource())) {
                    AppUtils.setVisibilityIfChanged(distance, View.VISIBLE);
                    distance.setText(secret.getSource());
                } else {
                    AppUtils.setVisibilityIfChanged(distance, View.GONE);
                }
            } else {
                AppUtils.setVisibilityIfChanged(distance, View.GONE);
            }
        } else {
            AppUtils.setVisibilityIfChanged(distance, View.VISIBLE);
            distance.setText(secret.getDistance());
        }

        // Unlike the info colors, link color set 1 covers both the default and the special
        // background; only other backgrounds get set 2.
        if (secret.getBgColor() == defaultBgColor || secret.getBgColor() == specialBgColor) {
            linkifyTextColor = getResources().getColor(R.color.secret_card_view_linkify_text_1);
        } else {
            linkifyTextColor = getResources().getColor(R.color.secret_card_view_linkify_text_2);
        }

        // A card can be rebound to another secret, so overlays from an earlier guidance are hidden
        // on every bind.
        if (likeGuidanceView != null) {
            AppUtils.setVisibilityIfChanged(likeGuidanceView, View.GONE);
        }

        if (circleGuidanceView != null) {
            AppUtils.setVisibilityIfChanged(circleGuidanceView, View.GONE);
        }

        // Example: 3 likes and 10 dislikes give -7. With a configured minimum of -5, -7 <= -5, so
        // a card bound with isFolded true shows only the folded strip.
        long curScore = secret.getLikedCount() - secret.getDislikedCount();
        if (isFolded && curScore <= minVisibleScore) {
            // In the folded case none of the bind helpers run, so the hidden main area keeps
            // whatever a previous bind put into it.
            AppUtils.setVisibilityIfChanged(container, View.GONE);
            AppUtils.setVisibilityIfChanged(foldedContainer, View.VISIBLE);

            foldedContainer.setBackgroundColor(secret.getBgColor());
            foldedReason.setTextColor(contentTextColor);
            foldedReason.setText("秘密因被踩次数过多已被折叠");
            foldedExpand.setImageResource(foldExpandIcon);
        } else {
            AppUtils.setVisibilityIfChanged(container, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(foldedContainer, View.GONE);

            bindAuthor(feedType, secret.getCircle());
            bindDestCircle(feedType);
            bindContent();
            bindImage();
            bindComments();
            bindLikes();
        }
    }

    /**
     * Re-runs bindSecret with the current dismiss visibility and fold request, so the score and
     * icons show any change the like or dislike handler made to the same Secret object.
     */
    private void rebind(Secret secret, FeedType feedType) {
        bindSecret(secret, feedType, refreshLayout.getVisibility() == View.VISIBLE, isFolded);
    }

    private void bindAuthor(FeedType feedType, Circle srcCircle) {
        // Both text and tag are reset, so a circle left by an earlier bind cannot be opened from
        // this card.
        authorOrgInfo.setText("");

        Circle orgInfo = secret.getAuthorOrg();
        ScopedUser authorScopedUser = secret.getAuthorScopedUser();
        nickName.setTextColor(authorNameColor);
        // The author counts as a validated member only with a validated organization and a
        // non-null source circle. An anonymous author is still shown in that case, with the VIP
        // badge; otherwise name and avatar are hidden.
        boolean isRealFriend = authorScopedUser != null && authorScopedUser.isOrganizationValidated() && srcCircle != null;
        if (authorScopedUser == null || (authorScopedUser.isAnonymous() && !isRealFriend)) {
            AppUtils.setVisibilityIfChanged(avatar, View.GONE);
            AppUtils.setVisibilityIfChanged(nickName, View.GONE);
            AppUtils.setVisibilityIfChanged(avatarVip, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(avatar, View.VISIBLE);
            AppUtils.setVisibilityIfChanged(nickName, View.VISIBLE);
            avatarVip.setVisibility(isRealFriend ? View.VISIBLE : View.GONE);
            ImageLoader.getInstance().displayImage(authorScopedUser.getAvatar(),
                    avatar,
                    AppUtils.buildAvatarOptions(
                    AppUtils.dpToPx(getResources().getDisplayMetrics(), 40)));
            nickName.setText(authorScopedUser.getName());
        }

        // The tag is the circle that onClick opens. It stays null when neither an author org nor a
        // secret circle exists, and only a fixed label is shown then.
        authorOrgInfo.setTag(null);
        if (orgInfo != null) {
            authorOrgInfo.setText(orgInfo.getName());
            authorOrgInfo.setTag(orgInfo);
        } else {
            // 没有作者组织时优先使用secret.getCircle()，然后才是朋友圈或火星
            Circle circle = secret.getCircle();
            if (circle == null) {
                authorOrgInfo.setText(secret.isFromFriend() ? "朋友圈" : "火星");
            } else {
                authorOrgInfo.setText(circle.getName());
                authorOrgInfo.setTag(circle);
            }
        }
        // On friend feeds the label is always plain and not clickable.
        boolean isFriendFeed = feedType == FeedType.FRIEND || feedType == FeedType.FRIEND_HOTEST;
        if (isFriendFeed) {
            authorOrgInfo.setTextColor(infoTextColor);
            authorOrgInfo.setClickable(false);
        } else {
            authorOrgInfo.setTextColor(infoTextColor);
            authorOrgInfo.setClickable(false);

            // On a circle feed, a secret circle that is a CircleCategory makes the label a link;
            // this check uses secret.getCircle(), not the tag.
            boolean isSquareCircleCategory = (feedType == FeedType.CIRCLE && secret.getCircle() instanceof CircleCategory);
            // The feed types listed here make the label a link; any type not listed leaves it
            // plain.
            if (isSquareCircleCategory ||
                    feedType == FeedType.ALL ||
                    feedType == FeedType.SUBJECT ||
                    feedType == FeedType.OUTSIDER ||
                    feedType == FeedType.BLOCKED ||
                    feedType == FeedType.TAG ||
                    feedType == FeedType.CIRCLE_SQUARE_ALL ||
                    feedType == FeedType.CIRCLE_SQUARE_CO ||
                    feedType == FeedType.CIRCLE_SQUARE_SL ||
                    feedType == FeedType.NEARBY ||
                    feedType == FeedType.CIRCLE) {
                authorOrgInfo.setTextColor(linkifyTextColor);
                authorOrgInfo.setClickable(true);
            }

            // The tag can be the author org instead of the secret's circle, so on a circle feed a
            // CircleCategory tag turns the label back to plain even when the check above made it a
            // link.
            Circle viewCircle = (Circle) authorOrgInfo.getTag();
            if (feedType == FeedType.CIRCLE && viewCircle instanceof CircleCategory) {
                authorOrgInfo.setTextColor(infoTextColor);
                authorOrgInfo.setClickable(false);
            }
            // The fallback label without a friend source is never a link. The friend label is left
            // clickable on the listed feeds, and with its null tag onClick passes null to
            // openCircle, which opens the friend feed.
            final String FIRE_PLANET_NAME = "火星";
            if (FIRE_PLANET_NAME.equals(authorOrgInfo.getText())) {
                authorOrgInfo.setTextColor(infoTextColor);
                authorOrgInfo.setClickable(false);
            }
        }
    }

    /**
     * Shows a destination line only when the secret's circle exists, the author org exists, and
     * their ids differ. Even then the line is visible only on the feed types listed below. The id
     * comparison needs a non-null circle id.
     */
    private void bindDestCircle(FeedType feedType) {
        destCircleInfo.setText("");

        Circle destCircle = secret.getCircle();
        boolean noDest = ((destCircle == null || secret.getAuthorOrg() == null || destCircle.getId().equals(secret.getAuthorOrg().getId())));
        if (noDest) {
            AppUtils.setVisibilityIfChanged(destCircleInfo, View.GONE);
        } else {
            boolean clickable = false;
            destCircleInfo.setTextColor(infoTextColor);
            destCircleInfo.setClickable(false);
            // Hidden first, so a line from an earlier bind disappears on feed types that are not
            // listed.
            AppUtils.setVisibilityIfChanged(destCircleInfo, View.GONE);

            if (feedType == FeedType.ALL ||
                    feedType == FeedType.SUBJECT ||
                    feedType == FeedType.BLOCKED ||
                    feedType == FeedType.TAG ||
                    feedType == FeedType.CIRCLE_SQUARE_ALL ||
                    feedType == FeedType.CIRCLE_SQUARE_CO ||
                    feedType == FeedType.CIRCLE_SQUARE_SL) {
                clickable = true;
            }
            if (clickable) {
                // Only the circle name after the fixed prefix is colored. With a two-character
                // prefix and a four-character name, the span covers indices 2 to 6.
                SpannableString span = new SpannableString("发在" + destCircle.getName());
                span.setSpan(new ForegroundColorSpan(linkifyTextColor), "发在".length(), span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                destCircleInfo.setText(span);
                destCircleInfo.setClickable(true);
                destCircleInfo.setTag(destCircle);
                AppUtils.setVisibilityIfChanged(destCircleInfo, View.VISIBLE);
            }
        }
    }

    protected void bindContent() {
        // The image sits beside or below the text, so with a thumbnail the text needs no minimum
        // height.
        secretContent.setMinimumHeight(secret.getThumbnail() == null ? contentMinHeightNoImage : contentMinHeightWithImage);
        secretContent.setMaxLines(8);
        secretContent.setContent(secret.getContent() == null ? "" : secret.getContent().trim(), linkifyTextColor, 7);
        secretContent.setTextColor(contentTextColor);
        // Line count is known only after the text is laid out, so the check runs in a posted task.
        // The tips line appears when more than 8 lines are reported.
        secretContent.post(new Runnable() {
            public void run() {
                AppUtils.setVisibilityIfChanged(secretAllContentTips, secretContent.getLineCount() > 8 ? View.VISIBLE : View.GONE);
            }
        });
        secretAllContentTips.setTextColor(linkifyTextColor);
    }

    /**
     * Shows the image only when both the thumbnail and the full image have URLs, because tapping
     * opens the full image and the card displays the thumbnail.
     */
    protected void bindImage() {
        final Image thumbnail = secret.getThumbnail();
        Image src = secret.getImage();
        if (thumbnail == null || thumbnail.getUrl() == null || src == null || src.getUrl() == null) {
            AppUtils.setVisibilityIfChanged(imageContainer, View.GONE);
        } else {
            AppUtils.setVisibilityIfChanged(imageContainer, View.VISIBLE);
            // Resizes the container first, because the layout params read just below are used as
            // the target box for the scaled image.
            ImageSizeUtils.resize(imageContainer, thumbnail.getWidth(), thumbnail.getHeight(),
                    imageMaxWidth, imageMaxHeight, imageMinWidth, imageMinHeight);
            final String url = thumbnail.getUrl();
            // The URL tag is set only when a load completes. A successful image is therefore not
            // reloaded on rebind, while a failed or unfinished one is requested again.
            if (!TextUtils.equals(url, (String) image.getTag(R.id.image_url_tag))) {
                final ViewGroup.LayoutParams layoutParams = imageContainer.getLayoutParams();
                // Tells the loader the decoded size to aim for, taken from the thumbnail's size
                // scaled into the container box.
                ScaledImageAware imageAware = new ScaledImageAware(image, thumbnail.getWidth(), thumbnail.getHeight(), layoutParams.width, layoutParams.height);
                ImageLoader.getInstance().displayImage(url, imageAware, null, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                        AppUtils.setVisibilityIfChanged(reloadImage, View.VISIBLE);
                        AppUtils.setVisibilityIfChanged(loadingImage, View.GONE);

                        reloadImage.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AppUtils.setVisibilityIfChanged(reloadImage, View.GONE);

                                bindImage();
                            }
                        });
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        AppUtils.setVisibilityIfChanged(reloadImage, View.GONE);
                        AppUtils.setVisibilityIfChanged(loadingImage, View.GONE);

                        // view is the image view wrapped by ScaledImageAware, so this records the
                        // URL checked by the cache test above.
                        view.setTag(R.id.image_url_tag, imageUri);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                }, new com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener() {

                    @Override
                    public void onProgressUpdate(String imageUri, View view, int current, int total) {
                        AppUtils.setVisibilityIfChanged(loadingImage, View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Hidden for counts of zero or below; the label is the fixed prefix, a space, then the count.
     */
    private void bindComments() {
        long showcommentCount = secret.getCommentCount();
        if (showcommentCount > 0) {
            AppUtils.setVisibilityIfChanged(commentCount, View.VISIBLE);
            commentCount.setText("评论 " + showcommentCount);
            commentCount.setTextColor(infoTextColor);
        } else {
            AppUtils.setVisibilityIfChanged(commentCount, View.GONE);
        }
    }

    private void bindLikes() {
        long curScore = secret.getLikedCount() - secret.getDislikedCount();
        likeResult.setText(String.valueOf(curScore));
        // A zero score is INVISIBLE rather than GONE, so it keeps its space and the icons do not
        // shift. Negative scores are shown with their sign.
        AppUtils.setVisibilityIfChanged(likeResult, curScore == 0 ? View.INVISIBLE : View.VISIBLE);

        // The liked icon is the same on any background. The not-liked icons pick variant 1 or 2 by
        // exact equality with the default background, and the dislike icons follow the same rule.
        if (secret.isLikedByCurUser()) {
            likeIcon.setImageResource(R.drawable.ic_card_liked);
        } else {
            likeIcon.setImageResource(secret.getBgColor() == defaultBgColor ? R.drawable.ic_card_like_1 : R.drawable.ic_card_like_2);
        }
        if (secret.isDislikedByCurUser()) {
            dislikeIcon.setImageResource(R.drawable.ic_card_disliked);
        } else {
            dislikeIcon.setImageResource(secret.getBgColor() == defaultBgColor ? R.drawable.ic_card_dislike_1 : R.drawable.ic_card_dislike_2);
        }

        likeResult.setTextColor(infoTextColor);
    }

    /**
     * Dispatches by view id. A click on an id not handled here is logged and ignored.
     */
    @Override
    public void onClick(View v) {
        if (clickListener == null) {
            logger.warn("Unable to respond click event. onSecretCardClickListener == null");
            return;
        }

        if (v.getId() == refreshLayout.getId()) {
            clickListener.onCardDismissed();
        } else if (v.getId() == container.getId() || v.getId() == secretContentContainer.getId() || v.getId() == secretContent.getId()) {
            clickListener.openSecret(secret, feedType);
        } else if (v.getId() == authorOrgInfo.getId()) {
            // The tag may be null when only a fixed label is shown. The default openCircle then
            // opens the friend feed.
            Circle viewOrg = (Circle) authorOrgInfo.getTag();
            clickListener.openCircle(viewOrg);
        } else if (v.getId() == destCircleInfo.getId()) {
            Circle viewCircle = (Circle) destCircleInfo.getTag();
            if (viewCircle != null) {
                clickListener.openCircleFeeds(viewCircle);
            }
        } else if (v.getId() == image.getId()) {
            // Opens the viewer only after a drawable is present and the secret has a full image.
            if (image.getDrawable() != null && secret.getImage() != null) {
                clickListener.openImage(secret);
            }
        } else if (v.getId() == foldedContainer.getId()) {
            // The folded strip reports only the secret id; the default listener does nothing with
            // it.
            clickListener.onFoldedSecretTapped(secret.getId());
        } else {
            logger.warn("Unsupported click event.");
        }
    }

    /**
     * Returns true for every event on the like area, including ACTION_DOWN. This keeps the
     * gesture, so the ACTION_UP that triggers the action is delivered.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (clickListener == null) {
            logger.warn("Unable to respond touch event. onSecretCardClickListener == null");
            return false;
        }

        if (v == likeContainer) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                int width = v.getWidth();
                int height = v.getHeight();
                // The area is split at half its width. For width 200, x 0..99 is like and x
                // 100..199 is dislike, since Rect.contains excludes the right edge. Any up point
                // not in the left half counts as dislike, including points outside the view.
                Rect likezone = new Rect(0, 0, width / 2, height);
                Rect dislikezone = new Rect(width / 2, 0, width, height);
                if (likezone.contains(x, y)) {
                    clickListener.likeSecret(secret);
                    // Rebinding changes the icon before the scale animation starts on it, so the
                    // animation plays on the new icon state.
                    rebind(secret, feedType);
                    likeIcon.startAnimation(AnimationUtils.loadAnimation(likeIcon.getContext(), R.anim.like_img_scale_set));
                } else {
                    clickListener.dislikeSecret(secret);
                    rebind(secret, feedType);
                    dislikeIcon.startAnimation(AnimationUtils.loadAnimation(dislikeIcon.getContext(), R.anim.like_img_scale_set));
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        // The marker tag is set before the listener check, so it is set on every long press of any
        // view using this handler.
        v.setTag(R.id.linkify_text_long_click, new Object());
        if (clickListener == null) {
            logger.warn("Unable to respond long press event. onSecretCardClickListener == null");
            return false;
        }

        if (v == secretContent) {
            clickListener.copySecretContent(secret);
            return true;
        }
        return false;
    }

    @Override
    public void onLinkClick(String text) {
        // Empty link text is ignored. The replace removes every '#', so "#a#b#" becomes "ab".
        if (clickListener != null && !TextUtils.isEmpty(text)) {
            // The link is the whole "#subject#"; the subject goes without its marks.
            clickListener.openSubject(text.replace("#", ""));
        }
    }

    /**
     * Overlays are inflated once per card, added to the content view, and reused; the folded check
     * keeps them off folded cards.
     */
    public void showGuidance(int guidanceType) {
        if (foldedContainer.getVisibility() == View.VISIBLE) {
            return; // 被折叠的秘密不显示提示动画
        }

        switch (guidanceType) {
            case 1: // 点赞提示
                if (likeGuidanceView == null) {
                    // Inflated with the content view as parent so layout params fit it, then added
                    // explicitly.
                    likeGuidanceView = LayoutInflater.from(getContext()).inflate(R.layout.secret_card_like_guidance_view, (ViewGroup) contentView, false);
                    likeGuidanceView.setTag(new GuidanceViewHolder(likeGuidanceView));
                    ((ViewGroup) contentView).addView(likeGuidanceView);
                }

                // The horizontal offset uses the screen x of the score text, so the view must
                // already be laid out and on screen. The negative bottom margin of 10dp moves the
                // arrow down toward the score.
                int likeMarginStart = AppUtils.getScreenLocation(likeResult).x + likeResult.getPaddingLeft();
                int likeMarginBottom = -AppUtils.dpToPx(getResources().getDisplayMetrics(), 10);
                showGuidanceView(likeGuidanceView, getLikeResultGuidanceContentView(), R.string.guidance_like, guidanceType, likeMarginStart, 0, likeMarginBottom);
                break;
            case 0: // 圈子提示
                if (circleGuidanceView == null) {
                    circleGuidanceView = LayoutInflater.from(getContext()).inflate(R.layout.secret_card_circle_guidance_view, (ViewGroup) contentView, false);
                    circleGuidanceView.setTag(new GuidanceViewHolder(circleGuidanceView));
                    ((ViewGroup) contentView).addView(circleGuidanceView);
                }

                // Aligns the arrow with the author label on screen; the 5dp top margin spaces it
                // from the top of the indicator.
                int circleMarginStart = AppUtils.getScreenLocation(authorOrgInfo).x + authorOrgInfo.getPaddingLeft();
                int circleMarginTop = AppUtils.dpToPx(getResources().getDisplayMetrics(), 5);
                showGuidanceView(circleGuidanceView, getSourceGuidanceContentView(), R.string.guidance_circle, guidanceType, circleMarginStart, circleMarginTop, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while the overlay is already visible, so repeated calls neither refill it nor
     * restart the fade. The fade-in animation is loaded once and shared by both overlay types.
     */
    private void showGuidanceView(View guidanceView, View content, int resId, final int guidanceType, int marginStart, int marginTop, int marginBottom) {
        if (guidanceView.getVisibility() != View.VISIBLE) {
            if (fadeInAnimation == null) {
                fadeInAnimation = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.fade_in);
            }
            GuidanceViewHolder holder = (GuidanceViewHolder) guidanceView.getTag();
            holder.fillIndicator(resId, content, marginStart, marginTop, marginBottom);
            AppUtils.setVisibilityIfChanged(guidanceView, View.VISIBLE);
            AppUtils.startAnimationThenSetVisibility(guidanceView, fadeInAnimation, View.VISIBLE);
            holder.setGuidanceType(guidanceType);
            // Tapping the overlay asks the listener to fade it out. A card without a listener
            // keeps the overlay until the next bind hides it.
            holder.container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.fadeOutView(v, guidanceType);
                    }
                }
            });
        }
    }

    /**
     * Builds a white copy of the author label to show inside the overlay indicator. Its height and
     * top offset (name height plus 16dp) come from laid-out views, so they are 0 before layout.
     */
    private View getSourceGuidanceContentView() {
        TextView view = new TextView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, authorOrgInfo.getHeight());
        lp.setMargins(0, nickName.getHeight() + AppUtils.dpToPx(getResources().getDisplayMetrics(), 16), 0, 0);
        view.setLayoutParams(lp);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, authorOrgInfo.getTextSize());
        view.setTextColor(Color.WHITE);
        view.setText(authorOrgInfo.getText());
        return view;
    }

    /**
     * Builds a white copy of the score text at least 28dp wide. It is as tall as the like area and
     * sits above the padding at the bottom of its parent.
     */
    private View getLikeResultGuidanceContentView() {
        TextView view = new TextView(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, likeContainer.getHeight());
        lp.bottomMargin = ((ViewGroup) likeContainer.getParent()).getPaddingBottom();
        view.setLayoutParams(lp);
        view.setMinWidth(AppUtils.dpToPx(getContext().getResources().getDisplayMetrics(), 28f));
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, likeResult.getTextSize());
        view.setTextColor(Color.WHITE);
        view.setText(likeResult.getText());
        return view;
    }

    /**
     * Supplies default actions for every card gesture; callers override the protected methods to
     * change them. The defaults cast the context to Activity, and copying also casts it to
     * BaseMimiActivity, so the context must be of that kind.
     */
    public static class SecretCardClickListener {
        private Context context;

        private Animation fadeOutAnimation;

        public SecretCardClickListener(Context context) {
            this.context = context;
        }

        /**
         * The dismiss and folded-tap defaults do nothing, so those controls have an effect only in
         * a subclass that overrides them.
         */
        protected void onCardDismissed() {
        }

        protected void onFoldedSecretTapped(String secretId) {
        }

        protected void openSecret(Secret secret, FeedType feedType) {
            SecretActivity.startFromFeed((Activity) context, secret.getId(), feedType);
        }

        protected void openSubject(String subject) {
            SubjectSecretListActivity.start(context, subject);
        }

        protected void openCircle(Circle viewCircle) {
            // A null circle opens the friend feed; any circle opens that circle's feed.
            CircleFeedsActivity.start(context, viewCircle == null ? FeedType.FRIEND : FeedType.CIRCLE, viewCircle);
        }

        protected void openCircleFeeds(Circle viewCircle) {
            CircleFeedsActivity.start(context, FeedType.CIRCLE, viewCircle);
        }

        protected void openImage(Secret secret) {
            // Needs both the full image and the thumbnail to be non-null; the card offers the
            // image only when both had URLs at bind time.
            ImageActivity.start(context, secret.getImage().getUrl(), secret.getThumbnail().getUrl());
        }

        protected void copySecretContent(final Secret secret) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            EventBus eventBus = ((BaseMimiActivity) context).getEventBus();
            // Every item in the operation dialog copies the content; the selected index is not
            // checked.
            AppUtils.createSecretOperationDialog((Activity) context, dm, eventBus, new ItemsDialogBuilder.OnItemSelectListener() {
                @Override
                public void onItemSelected(int index) {
                    AppUtils.copyToClipboard(secret.getContent());
                }
            }).show();
        }

        /**
         * The clicked view is the overlay's inner container, so its parent, the whole overlay, is
         * faded out and then set GONE. The animation is loaded once per listener.
         */
        protected void fadeOutView(View v, int type) {
            if (fadeOutAnimation == null) {
                fadeOutAnimation = AnimationUtils.loadAnimation(MainApplication.getInstance(), R.anim.fade_out);
            }
            AppUtils.startAnimationThenSetVisibility((View) v.getParent(), fadeOutAnimation, View.GONE);
        }

        /**
         * Returns the feed handler's result; the card ignores it and rebinds regardless.
         */
        protected boolean likeSecret(Secret secret) {
            return HandlerRegistry.getInstance().getSecretFeedHandler2().likeSecret(secret);
        }

        protected boolean dislikeSecret(Secret secret) {
            return HandlerRegistry.getInstance().getSecretFeedHandler2().dislikeSecret(secret);
        }
    }

    /**
     * Fits the image inside the target box while keeping its aspect ratio, and never scales up.
     * For 800x600 into 400x400 the ratio 1.33 is not below 1, so the scale is 0.5 and the result
     * 400x300. For 300x900 the ratio 0.33 is below 1, so the scale is 400/900 and the result about
     * 133x400.
     */
    protected static class ScaledImageAware extends com.nostra13.universalimageloader.core.imageaware.ImageViewAware {
        private double scaledWidth;
        private double scaledHeight;

        public ScaledImageAware(ImageView imageView, double imageWidth, double imageHeight, double aimWidth, double aimHeight) {
            super(imageView);

            scaledWidth = imageWidth;
            scaledHeight = imageHeight;
            if (imageWidth > aimWidth || imageHeight > aimHeight) {
                if (imageWidth / imageHeight < aimWidth / aimHeight) {
                    double scale = 1.0 * aimHeight / imageHeight;
                    scaledHeight = scale * imageHeight;
                    scaledWidth = scale * imageWidth;
                } else {
                    double scale = 1.0 * aimWidth / imageWidth;
                    scaledWidth = scale * imageWidth;
                    scaledHeight = scale * imageHeight;
                }
            }
        }

        @Override
        public int getWidth() {
            return (int) scaledWidth;
        }

        @Override
        public int getHeight() {
            return (int) scaledHeight;
        }

    }

    /**
     * Holds the views of one inflated overlay and is stored as that overlay's tag, which
     * showGuidanceView reads back.
     */
    class GuidanceViewHolder {
        private View container;
        private TextView content;
        private ViewGroup indicator;
        private FrameLayout indicatorContent;
        private View indicatorIcon;

        public GuidanceViewHolder(View view) {
            container = view.findViewById(R.id.container);
            content = (TextView) view.findViewById(R.id.content);
            indicator = (ViewGroup) view.findViewById(R.id.indicator);
            indicatorContent = (FrameLayout) view.findViewById(R.id.indicator_content);
            indicatorIcon = view.findViewById(R.id.indicator_icon);
        }

        /**
         * Clears the old indicator content first, so refilling does not stack copies. The layout
         * params are cast, so the indicator and its icon must sit in a RelativeLayout.
         */
        public void fillIndicator(int resId, View content, int marginStart, int marginTop, int marginBottom) {
            indicatorContent.removeAllViews();
            this.content.setText(resId);
            indicatorContent.addView(content);

            ((RelativeLayout.LayoutParams) indicator.getLayoutParams()).leftMargin = marginStart;
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) indicatorIcon.getLayoutParams();
            lp.topMargin = marginTop;
            lp.bottomMargin = marginBottom;
        }

        /**
         * The type is stored on the tapped container, the view later passed to fadeOutView.
         */
        public void setGuidanceType(int guidanceType) {
            container.setTag(guidanceType);
        }
    }
}
