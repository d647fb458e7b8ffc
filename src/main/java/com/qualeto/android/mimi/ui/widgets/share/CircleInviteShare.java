/*
 * Specializes the invitation share for one organization. The title is filled with the
 * organization's name, the body is a fixed invitation string and no image URL is supplied. The
 * link is the inherited invitation URL tagged with a circle-specific label.
 */
package com.qualeto.android.mimi.ui.widgets.share;

import android.app.Activity;

import com.qualeto.android.mimi.R;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.util.ShareLinks;

public class CircleInviteShare extends InvitationShare {
    private OrganizationV2 organization;

    public CircleInviteShare(Activity activity,OrganizationV2 organization) {
        super(activity);
        this.organization = organization;
    }

    @Override
    protected String getTitle() {
        return activity.getString(R.string.share_circle_lock_message_title,organization.getName());
    }

    @Override
    protected String getContent() {
        return activity.getString(R.string.invite_share_content);
    }

    @Override
    protected String buildShareUrl(String source) {
        // Reuses the parent's base invitation URL, so only the label passed here tells circle
        // invites apart from plain ones.
        return ShareLinks.appendUtmParams(buildInvitationUrl(), source, "android_circle_invite", null);
    }

    @Override
    protected String getImageUrl() {
        return null;
    }
}
