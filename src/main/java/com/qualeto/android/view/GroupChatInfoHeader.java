/*
 * Fills a group chat's info header: avatar, topic, owner origin, member counts, description,
 * permission summary and an impact row. setupViews pulls the text from the group, the optional
 * impact data and the viewing user's profile, and can be called again because it first clears the
 * permission row's extra lines. The two callback setters are separate steps. Each one marks its
 * views as clickable and, for the owner setter, colors them as editable, and onClick passes those
 * clicks on to whichever callback matches the view.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qualeto.android.mimi.R;
import com.qualeto.android.util.Utils;
import com.qualeto.mimi.model.domain.mobile.MobileGender;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatImpact;
import com.qualeto.mimi.model.domain.mobile.MobileGroupMemberStatus;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import org.apache.commons.lang.StringUtils;

public class GroupChatInfoHeader extends FrameLayout implements View.OnClickListener {
    private ImageView avatarView;
    private ChatInfoItemSummaryView topicView;
    private ChatInfoItemSummaryView masterView;
    private ChatInfoItemSummaryView memberView;
    private ChatInfoItemImpactView impactView;
    private View impactLineView;
    private ChatInfoItemSummaryView descriptionView;
    private ChatInfoItemSummaryView permissionView;

    private OnGroupChatInfoOwnerCallback ownerCallback;
    private OnGroupChatInfoMemberCallback memberCallback;

    public GroupChatInfoHeader(Context context) {
        this(context, null);
    }

    public GroupChatInfoHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GroupChatInfoHeader(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        // Inflates the header layout into this frame; every view looked up below must exist in it
        // or the casts and later calls fail.
        inflate(context, R.layout.older_group_chat_info_header, this);

        avatarView = (ImageView) findViewById(R.id.avatar);
        topicView = (ChatInfoItemSummaryView) findViewById(R.id.topic);
        memberView = (ChatInfoItemSummaryView) findViewById(R.id.member);
        masterView = (ChatInfoItemSummaryView) findViewById(R.id.master);
        permissionView = (ChatInfoItemSummaryView) findViewById(R.id.permission);
        descriptionView = (ChatInfoItemSummaryView) findViewById(R.id.description);
        impactView = (ChatInfoItemImpactView) findViewById(R.id.impact);
        impactLineView = findViewById(R.id.impact_line);
    }

    /**
     * gi and userProfile are dereferenced, so neither may be null; ci may be null, which hides the
     * impact row.
     */
    public void setupViews(MobileGroupChat gi, MobileGroupChatImpact ci,
            MobileUserProfile userProfile) {
        // Clears the extra permission lines left from an earlier call, since later steps only add
        // to them.
        permissionView.clearExtendedSummarys();
        DisplayImageOptions options = Utils
                .getAvatarDisplayImageOptions(getResources()
                        .getDimensionPixelSize(
                                R.dimen.group_chat_info_icon_size));
        ImageLoader.getInstance().displayImage(gi.getIcon(), avatarView,
                options);
        Resources resources = getResources();
        topicView.setSummaryText(gi.getName());
        masterView
                .setSummaryText(resources.getString(gi.isOwnerFromCircle() ? R.string.group_chat_info_master_circle
                        : R.string.group_chat_info_master_stranger));
        descriptionView.setSummaryText(gi.getDescription());

        int memberFromCircleCount = gi.getMemberFromCircleCount();

        // With zero or fewer circle members only the total is shown; otherwise the text carries
        // both the total and the circle count.
        if (memberFromCircleCount <= 0) {
            memberView
                    .setSummaryText(resources.getString(
                            R.string.group_chat_info_member_all,
                            gi.getMemberCount()));
        } else {
            memberView
                    .setSummaryText(resources
                            .getString(
                                    R.string.group_chat_info_member_all_with_circle,
                                    gi.getMemberCount(), memberFromCircleCount));
        }

        boolean hasOrgLimit = gi.isOrganizationLimited();
        boolean hasGenderLimit = gi.getLimitedGender() != null;

        // Whether the viewer has an organization and a gender set decides below whether the
        // specific limit tips replace the generic text.
        boolean hasOrg = userProfile.getOrganization() != null;
        boolean hasGender = userProfile.getGender() != null;

        boolean hasPermissionLimit = hasOrgLimit || hasGenderLimit;

        // The permission row is built in layers: the generic brief when any limit exists, then a
        // password tip, and a "no permission" text only when there is neither.
        if (hasPermissionLimit)
            permissionView.setSummaryText(resources
                    .getString(R.string.group_chat_permission_brief));
        if (gi.isNeedPassword()) {
            String tip = "";
            // Owners see the password itself, with the hint if one is set; other members see only
            // the hint, or a no-hint message.
            if (gi.isOwner()) {
                if (StringUtils.isBlank(gi.getPasswordHint())) {
                    tip += resources
                            .getString(
                                    R.string.group_chat_info_permission_password_owner_no_hint,
                                    gi.getPassword());
                } else {
                    tip += resources.getString(
                            R.string.group_chat_info_permission_password_owner,
                            gi.getPassword(), gi.getPasswordHint());
                }
            } else {
                if (StringUtils.isBlank(gi.getPasswordHint())) {
                    tip += resources
                            .getString(R.string.group_chat_info_permission_password_no_hint);
                } else
                    tip += resources.getString(
                            R.string.group_chat_info_permission_password,
                            gi.getPasswordHint());
            }
            // With a limit the password tip becomes an extra line under the brief; without one it
            // becomes the summary itself.
            if (hasPermissionLimit)
                permissionView.addExtendedSummaryView(tip);
            else
                permissionView.setSummaryText(tip);

        }

        if (!hasPermissionLimit && !gi.isNeedPassword()) {
            permissionView
                    .setSummaryText(resources
                            .getString(R.string.group_chat_info_permission_non));
        }
        // The impact row and its line are shown only for a joined member with impact data, and
        // setupView gets the member count.
        if (gi.getStatus() == MobileGroupMemberStatus.JOINED && ci != null) {
            impactView.setupView(ci, gi.getMemberCount());
            Utils.setVisibility(impactView, View.VISIBLE);
            Utils.setVisibility(impactLineView, View.VISIBLE);
        } else {
            Utils.setVisibility(impactView, View.GONE);
            Utils.setVisibility(impactLineView, View.GONE);
        }

        // Rewrites the permission row with specific tips when the viewer has both gender and
        // organization, or has only the one attribute that is also the group's only limit.
        // Example: the group limits gender only and the viewer has a gender but no organization,
        // so the second clause holds and the gender tip becomes the summary. Because this branch
        // needs a limit, the org or gender tip always replaces the generic brief.
        if (hasPermissionLimit
                && ((hasGender && hasOrg)
                        || (hasGender && !hasOrg && hasGenderLimit && !hasOrgLimit) || (!hasGender
                        && hasOrg && !hasGenderLimit && hasOrgLimit))) {
            // Tracks whether the summary line is taken, so each later tip goes in as an extra line
            // instead of overwriting it.
            boolean setted = false;
            permissionView.clearExtendedSummarys();
            if (hasOrgLimit) {
                permissionView
                        .setSummaryText(resources.getString(
                                R.string.group_chat_org_limit_tip, gi
                                        .getOrganization().getName()));
                setted = true;
            }

            String tip = "";
            if (hasGenderLimit) {
                tip = resources
                        .getString(
                                R.string.group_chat_gender_limit_tip,
                                resources
                                        .getString(gi.getLimitedGender() == MobileGender.MALE ? R.string.user_gender_male
                                                : R.string.user_gender_female));
                if (setted)
                    permissionView.addExtendedSummaryView(tip);
                else {
                    permissionView.setSummaryText(tip);
                    setted = true;
                }
            }
            // The password tip joins a prefix, the password only for owners, and the hint only
            // when one is present.
            if (gi.isNeedPassword()) {
                tip = resources.getString(R.string.group_chat_password_limit_tip_prefix);
                tip += gi.isOwner() ? resources.getString(R.string.group_chat_password_limit_tip, gi.getPassword()) : "";
                tip += StringUtils.isEmpty(gi.getPasswordHint()) ? ""
                        : resources.getString(R.string.group_chat_password_hint_limit_tip, gi.getPasswordHint());
                if(setted) {
                    permissionView.addExtendedSummaryView(tip);
                } else {
                    permissionView.setSummaryText(tip);
                }
            }
        }
    }

    /**
     * Makes avatar, topic, description and permission clickable with a pressable background and
     * the editable text color; until this is called, clicks on them do not reach onClick.
     */
    public void setOnGroupChatInfoOwnerCallback(
            OnGroupChatInfoOwnerCallback ownerCallback) {
        this.ownerCallback = ownerCallback;
        int color = getResources().getColor(R.color.group_chat_info_item_editable);
        avatarView.setOnClickListener(this);

        topicView.setContentBackground(R.drawable.item_background_holo_light);
        topicView.setOnClickListener(this);
        topicView.setSummaryTextColor(color);

        descriptionView.setContentBackground(R.drawable.item_background_holo_light);
        descriptionView.setOnClickListener(this);
        descriptionView.setSummaryTextColor(color);

        permissionView.setOnClickListener(this);
        permissionView.setContentBackground(R.drawable.item_background_holo_light);
        permissionView.setSummaryTextColor(color);
    }

    /**
     * Only after this call does a click on the impact row reach onClick.
     */
    public void setOnGroupChatInfoMemberCallback(
            OnGroupChatInfoMemberCallback memberCallback) {
        this.memberCallback = memberCallback;
        impactView.setContentBackground(R.drawable.item_background_holo_light);
        impactView.setOnClickListener(this);
    }

    public interface OnGroupChatInfoOwnerCallback {
        void onAvatarClicked(ImageView imageView);

        void onTopicClicked(ChatInfoItemSummaryView topicView);

        void onPermissionClicked(ChatInfoItemSummaryView permissionView);

        void onDescriptionClicked(ChatInfoItemSummaryView descriptionView);
    }

    public interface OnGroupChatInfoMemberCallback {
        void onImpactClicked(ChatInfoItemImpactView impactView);
    }

    /**
     * The owner views and the impact view are checked separately, and each branch calls its
     * callback without a null check, so a view must only be clickable once its callback has been
     * set.
     */
    @Override
    public void onClick(View v) {
        if (v == avatarView) {
            ownerCallback.onAvatarClicked(avatarView);
        } else if (v == topicView) {
            ownerCallback.onTopicClicked(topicView);
        } else if (v == permissionView) {
            ownerCallback.onPermissionClicked(permissionView);
        } else if (v == descriptionView) {
            ownerCallback.onDescriptionClicked(descriptionView);
        }
        if (v == impactView) {
            memberCallback.onImpactClicked(impactView);
        }
    }
}
