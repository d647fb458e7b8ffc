/*
 * Header at the top of a circle feed. It shows the circle's name, icon and description and offers
 * shortcuts to the hottest posts, outsider posts, other circles and group chat, each chosen by the
 * circle's class and the feed type. Callers set the feed type and circle, then call initViews
 * once; initViews looks up the views, wires the hot shortcut and runs bindCircle. setCircleInfo
 * relies on views that initViews found. The hot listener reads feedType at click time, while
 * bindCircle reads it at bind time.
 */
package com.qualeto.android.mimi.ui.widgets.secret;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.chat.GroupChatType;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.OrganizationType;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.CircleCategory;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.ui.activities.chat.GroupChatSquareActivity;
import com.qualeto.android.mimi.ui.activities.circle.CategoriesActivity;
import com.qualeto.android.mimi.ui.activities.circle.OrganizationsActivity;
import com.qualeto.android.mimi.ui.activities.secret.CircleFeedsActivity;

public class FeedHeader extends LinearLayout {

    private View outsiderView;
    private View groupChatView;
    private View otherCircleView;
    private TextView otherCircleNameView;
    private TextView circleNameView;
    private TextView expandableTextView;
    private ImageView circleImageView;
    private View circleInfoLayout;
    private Circle circle;
    /**
     * Null until setFeedType is called. bindCircle treats null like any type other than FRIEND,
     * and the hot shortcut maps it to CIRCLE_HOTEST.
     */
    private FeedType feedType;

    public FeedHeader(Context context) {
        this(context, null);
    }

    public FeedHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Only inflates; the view fields stay null until initViews, so setCircleInfo and
        // bindCircle must not run before it.
        inflate(context, R.layout.feed_header, this);
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }

    public void setCircle(Circle circle) {
        this.circle = circle;
    }

    /**
     * All three of circle, iconUrl and description are required. The title uses the circle's name, while
     * the description goes to the expandable text. On failure, only the image and text are
     * hidden; the title and its layout keep their current state.
     */
    public void setCircleInfo(String description, String iconUrl) {
        if (circle != null && iconUrl != null && description != null) {
            circleNameView.setText(circle.getName());
            circleInfoLayout.setVisibility(VISIBLE);
            circleImageView.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(iconUrl, circleImageView);
            expandableTextView.setVisibility(VISIBLE);
            expandableTextView.setText(description);
        } else {
            circleImageView.setVisibility(GONE);
            expandableTextView.setVisibility(GONE);
        }
    }

    public void initViews() {
        circleNameView = (TextView) findViewById(R.id.circle_name);
        expandableTextView = (TextView) findViewById(R.id.expandable_text);
        circleImageView = (ImageView) findViewById(R.id.circle_image);
        circleInfoLayout = findViewById(R.id.circle_info_layout);

        final View hotView = findViewById(R.id.hot);
        hotView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resolved at click time from the current feedType: FRIEND goes to FRIEND_HOTEST,
                // ORGANIZATION to ORGANIZATION_HOTEST, and any other type, null included, to
                // CIRCLE_HOTEST.
                FeedType feedType;
                if (FeedHeader.this.feedType == FeedType.FRIEND) {
                    feedType = FeedType.FRIEND_HOTEST;
                } else if (FeedHeader.this.feedType == FeedType.ORGANIZATION) {
                    feedType = FeedType.ORGANIZATION_HOTEST;
                } else if (FeedHeader.this.feedType == FeedType.CIRCLE) {
                    feedType = FeedType.CIRCLE_HOTEST;
                } else {
                    feedType = FeedType.CIRCLE_HOTEST;
                }
                CircleFeedsActivity.start(v.getContext(), feedType, circle);
            }
        });

        outsiderView = findViewById(R.id.outter);
        groupChatView = findViewById(R.id.group_chat);
        otherCircleView = findViewById(R.id.other_circle);
        otherCircleNameView = (TextView) findViewById(R.id.other_circle_name);

        // Binds whatever circle setCircle stored, which may be null; then no class test matches
        // and the circle-type step changes nothing.
        bindCircle(circle);
    }

    public void bindCircle(final Circle circle) {
        // All three shortcuts start visible on every bind, so each one hidden below is hidden only
        // for the current circle and feed type.
        otherCircleView.setVisibility(VISIBLE);
        outsiderView.setVisibility(VISIBLE);
        groupChatView.setVisibility(VISIBLE);

        // A CircleCategory labels the other-circle shortcut by its mobile organization type and
        // hides the shortcut when that type is null; a non-null type that is neither COMPANY nor
        // SCHOOL leaves the text unchanged. An OrganizationV2 gets the generic label, a Crowd
        // hides the shortcut, and any other class keeps the current text.
        if (circle instanceof CircleCategory) {
            CircleCategory circleCategory = (CircleCategory) circle;
            if (circleCategory.getMobileOrganizationType() == OrganizationType.COMPANY) {
                otherCircleNameView.setText(R.string.feed_other_org);
            } else if (circleCategory.getMobileOrganizationType() == OrganizationType.SCHOOL) {
                otherCircleNameView.setText(R.string.feed_other_school);
            } else if (circleCategory.getMobileOrganizationType() == null) {
                otherCircleView.setVisibility(GONE);
            }
        } else if (circle instanceof OrganizationV2) {
            otherCircleNameView.setText(R.string.feed_other_circle);
        } else if (circle instanceof Crowd) {
            otherCircleView.setVisibility(GONE);
        }

        // Friend feeds never show the other-circle or outsider shortcuts, and any listeners that
        // an earlier bind attached stay in place.
        if (feedType == FeedType.FRIEND) {
            otherCircleView.setVisibility(GONE);
            outsiderView.setVisibility(GONE);
        } else {
            outsiderView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    CircleFeedsActivity.start(v.getContext(), FeedType.OUTSIDER, circle);
                }
            });
            otherCircleView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click on a circle that is neither a CircleCategory nor an OrganizationV2
                    // does nothing.
                    if (circle instanceof CircleCategory) {
                        OrganizationsActivity.start((Activity) getContext(), circle, ((CircleCategory) circle).getMobileOrganizationType());
                    } else if (circle instanceof OrganizationV2) {
                        CategoriesActivity.start((Activity) getContext(), circle);
                    }
                }
            });
        }

        // The user's own organization is fetched on each bind, so the circle-feed test below uses
        // its current value.
        UserService userService = AppModels.getInstance().getUserService();
        OrganizationV2 organization = userService.getAppOrganization();
        // Group chat is offered for friend feeds, for organization feeds, and for circle feeds
        // only when the user has joined the circle or the circle is the user's own organization by
        // id; every other type hides it. The CIRCLE test calls circle.getId(), so circle feeds
        // need a circle set.
        if (feedType == FeedType.FRIEND) {
            groupChatView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupChatSquareActivity.start((Activity) v.getContext(), GroupChatType.FRIEND);
                }
            });
        } else if (feedType == FeedType.ORGANIZATION || (feedType == FeedType.CIRCLE
                && (userService.isJoinedCircle(circle.getId()) || (organization != null && TextUtils.equals(organization.getId(), circle.getId()))))) {
            groupChatView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    GroupChatType groupChatType;
                    // An OrganizationV2 opens GroupChatType.ORGANIZATION; any other circle builds
                    // a GroupChatType from its id and name with two zero values.
                    if (circle instanceof OrganizationV2) {
                        groupChatType = GroupChatType.ORGANIZATION;
                    } else {
                        groupChatType = new GroupChatType(circle.getId(), circle.getName(), 0, 0);
                    }
                    GroupChatSquareActivity.start((Activity) v.getContext(), groupChatType);
                }
            });
        } else {
            groupChatView.setVisibility(GONE);
        }
    }
}
