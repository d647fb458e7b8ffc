/*
 * Shows one guidance suggestion from a feed at a time as a square card, with an image, text, a
 * refresh control that cycles through the feed's guidance list, and buttons to share or publish
 * about it. bind stores the feed and renders the guidance at the ItemGuidance display position.
 * onClick reads that same position, so refreshing changes the stored position and then rebinds.
 * Publishing opens a circle selector whose choice decides which PublishSecretActivity entry is
 * started, going through SetOrgActivity first when no organization is set. Image loads are
 * deduplicated by a URL tag on the image view, and that tag is set only after a load completes.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.secret.Feed;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.entities.secret.Guidance;
import com.qualeto.android.mimi.models.entities.secret.ItemGuidance;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.CircleFeedClickHandler;
import com.qualeto.android.mimi.ui.EventBus;
import com.qualeto.android.mimi.ui.activities.circle.CircleSplitsActivity;
import com.qualeto.android.mimi.ui.activities.circle.SetOrgActivity;
import com.qualeto.android.mimi.ui.activities.discover.SubjectSecretListActivity;
import com.qualeto.android.mimi.ui.activities.publish.PublishSecretActivity;
import com.qualeto.android.mimi.ui.apdaters.DialogFactory;
import com.qualeto.android.mimi.ui.widgets.FeedCircleSelection;
import com.qualeto.android.mimi.ui.widgets.ThemedAlertDialogBuilder;
import com.qualeto.android.mimi.ui.widgets.share.ShareDialog;
import com.qualeto.android.mimi.util.AppUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GuidanceCardView extends FeedCard implements View.OnClickListener {
    private static final Logger logger = LoggerFactory.getLogger(GuidanceCardView.class);

    private DisplayImageOptions displayOptions;

    /**
     * rootView is assigned in createContentView, and the constructor relies on that having run
     * inside super(...), because it reads rootView right after that call. The field has no
     * initializer, so the value assigned during super(...) is not overwritten afterwards.
     */
    private View   rootView;
    private ImageView imageView;
    private TextView contentView;
    private Button inviteFriendButton;
    private Button publishSecretButton;
    private ImageView refreshView;

    /**
     * The feed last passed to bind. It is null until then, and while it is null onClick only logs
     * and ignores the click.
     */
    private Feed feed;

    public GuidanceCardView(Context context) {
        this(context, null);
    }

    public GuidanceCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Requires super(...) to have inflated the card layout so that findViewById finds the
     * children. The card is made square by setting the root height to screenWidth. Clicks on the
     * root, the refresh control and both buttons all go to onClick, which tells them apart by
     * identity.
     */
    public GuidanceCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageView = (ImageView)findViewById(R.id.image);
        contentView = (TextView)findViewById(R.id.content);
        inviteFriendButton = (Button)findViewById(R.id.invite_friend);
        publishSecretButton = (Button)findViewById(R.id.publish_secret);
        refreshView = (ImageView)findViewById(R.id.refresh);
        rootView.getLayoutParams().height = screenWidth;
        rootView.setOnClickListener(this);
        refreshView.setOnClickListener(this);
        inviteFriendButton.setOnClickListener(this);
        publishSecretButton.setOnClickListener(this);
        // Image options: RGB_565 bitmaps, stretched scaling, gray placeholder drawables, no custom displayer
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .showImageOnLoading(new ColorDrawable(Color.GRAY))
                .preProcessor((BitmapProcessor) null)
                .showImageForEmptyUri(new ColorDrawable(Color.GRAY))
                .build();
    }

    /**
     * The view is inflated with attachToRoot false and returned, so FeedCard decides where it is
     * added. The reference is kept for sizing and for matching clicks.
     */
    @Override
    protected View createContentView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.card_guidance, this, false);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (feed == null) {
            logger.warn("guidanceFeed == null");
            return;
        }

        // The guidance shown is picked by the item's display position. This assumes a non-empty
        // list and a position within it; bind and the refresh step keep to that.
        ItemGuidance itemGuidance = feed.getItemGuidance();
        Guidance guidance = itemGuidance.getGuidances().get(itemGuidance.getDisplayItemPosition());

        // Views are compared by reference to the stored children. A click on any other view falls
        // through every branch and does nothing.
        if (v == rootView) {
            SubjectSecretListActivity.start(v.getContext(), guidance.getSubject());
        } else if (v == refreshView) {
            v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.refresh_guidance));
            // Advances to the next guidance and wraps: with 3 guidances at position 2, (2 + 1) % 3
            // gives 0. The new position is stored on the feed's ItemGuidance, so it survives
            // rebinding, and bind(feed) then redraws the text and image.
            itemGuidance.setDisplayItemPosition((itemGuidance.getDisplayItemPosition() + 1)
                    % itemGuidance.getGuidances().size());
            bind(feed);
        } else if (v == inviteFriendButton) {
            // getContext() must be an Activity here, as the cast requires.
            new ShareDialog((Activity)getContext(), getResources().getDisplayMetrics(), new EventBus()).showGuidanceShare(guidance);
        } else if (v == publishSecretButton) {
            showPublishTargets((Activity)v.getContext(), guidance);
        }
    }

    /**
     * Throws for a null feed rather than leaving the card blank. The refresh control is hidden
     * when the list has exactly one guidance, because cycling would only show the same one again.
     */
    public void bind(Feed feed) {
        if (feed == null) {
            throw new UnsupportedOperationException("guidanceFeed can not be null");
        }
        this.feed = feed;
        ItemGuidance itemGuidance = feed.getItemGuidance();
        Guidance guidance = itemGuidance.getGuidances().get(itemGuidance.getDisplayItemPosition());
        AppUtils.setVisibilityIfChanged(refreshView,
                itemGuidance.getGuidances().size() == 1 ?
                        View.GONE : View.VISIBLE);
        contentView.setText(guidance.getContent());
        // The tag holds the URL of the last completed load, so a different guidance with the same
        // image URL keeps the current bitmap.
        if (!TextUtils.equals(guidance.getImageUrl(), (String) imageView.getTag(R.id.image_url_tag))) {
            // Remember the shown URL on the view so the same image is not loaded twice
            imageView.setTag(R.id.image_url_tag, null);
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(guidance.getImageUrl(), imageView, displayOptions, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							// The tag is written only on successful completion. After a failed or
							// cancelled load it stays null, and the next bind tries again.
							view.setTag(R.id.image_url_tag, imageUri);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
        }
    }

    /**
     * Opens the circle selector. The handler turns the picked feed type into a publish screen,
     * passing the guidance subject as the initial text, and asks for confirmation in a dialog
     * before opening circle splits.
     */
    private void showPublishTargets(final Activity activity, final Guidance guidance) {
        DialogFactory.createCircleSelector(activity, new CircleFeedClickHandler(activity) {
            @Override
            public void onFeedItemClick(View v, FeedCircleSelection feedCircleSelection) {
                String secretInfo = guidance.getSubject();
                switch (feedCircleSelection.getFeedType()) {
                    case FRIEND:
                        PublishSecretActivity.startForCircle(activity, null, secretInfo, FeedType.FRIEND);
                        break;
                    case ORGANIZATION:
                        // Without an organization, SetOrgActivity is started with a publish intent
                        // that carries the whole guidance rather than only its subject. With an
                        // organization, publishing starts directly with its id.
                        if (AppModels.getInstance().getUserService().getAppOrganization() == null) {
                            SetOrgActivity.start(activity, PublishSecretActivity.newIntentWithGuidance(activity, null, guidance, FeedType.ORGANIZATION));
                        } else {
                            PublishSecretActivity.startForCircle(activity, AppModels.getInstance().getUserService().getAppOrganization().getId(), secretInfo, FeedType.ORGANIZATION);
                        }
                        break;
                    case CIRCLE:
                        // CIRCLE uses the circle held by the selection, so the selection must
                        // carry one in this case.
                        PublishSecretActivity.startForCircle(activity, feedCircleSelection.getCircle().getId(), secretInfo, FeedType.CIRCLE);
                        break;
                }

            }

            @Override
            public void openCircleSplits(final Circle.CircleType circleType) {
                ThemedAlertDialogBuilder builder = new ThemedAlertDialogBuilder(activity, activity.getResources().getDisplayMetrics(), new EventBus());
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.goon, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CircleSplitsActivity.start(activity, circleType);
                    }
                });
                // The message is formatted with the name from getCircleName, which can be an empty
                // string.
                builder.setMessage(activity.getString(R.string.circle_splits_dialog_message, getCircleName(circleType)));
                builder.show();
            }
        }).show();
    }

    /**
     * Returns the user's crowd name for CROWD and the organization name for any other type. When
     * the matching entry is null it returns an empty string; for example, a non-CROWD type with no
     * organization set yields "".
     */
    private String getCircleName(Circle.CircleType circleType) {
        UserService userService = AppModels.getInstance().getUserService();
        String circleName = "";
        if (circleType == Circle.CircleType.CROWD) {
            if (userService.getUserSettings().getProfile().getAppCrowd() != null) {
                circleName = userService.getUserSettings().getProfile().getAppCrowd().getName();
            }
        } else {
            if (userService.getAppOrganization() != null) {
                circleName = userService.getAppOrganization().getName();
            }
        }
        return circleName;
    }
}
