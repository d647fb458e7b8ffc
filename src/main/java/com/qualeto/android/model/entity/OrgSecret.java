/*
 * Extends Secret with an Organization. Instances are built from a server MobileOrganizationSecret
 * by copying each secret field through the inherited setters. An Organization made from the server
 * organization's id, name and type is then attached.
 */
package com.qualeto.android.model.entity;

import com.qualeto.android.model.domain.OrganizationType;
import com.qualeto.mimi.model.domain.mobile.MobileCanNotCommentReason;
import com.qualeto.mimi.model.domain.mobile.MobileOrganization;
import com.qualeto.mimi.model.domain.mobile.MobileOrganizationSecret;
import com.qualeto.mimi.model.domain.mobile.MobileSecret;

public class OrgSecret extends Secret {
    
    private static final long serialVersionUID = 6758342131649815199L;
    private Organization organization;

    public Organization getOrganization() {
        // When the organization is null, each call returns a fresh empty Organization without
        // storing it, so changes made to that object are lost.
        return organization == null ? new Organization() : organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public static OrgSecret fromMobileOrganizationSecret(MobileOrganizationSecret mobileOrgSecret) {
        // mobileOrgSecret, its secret and its organization must all be non-null, since each is
        // dereferenced without a check.
        MobileSecret m = mobileOrgSecret.getSecret();
        MobileOrganization org = mobileOrgSecret.getOrganization();
        
        OrgSecret orgSecret = new OrgSecret();
        orgSecret.setId(m.getId());
        orgSecret.setContent(m.getContent());
        orgSecret.setImageUrl(m.getImageUrl());
        orgSecret.setSource(m.getSource());
        orgSecret.setLikedCounts(m.getLikedCounts());
        orgSecret.setCommentCounts(m.getCommentCounts());
        orgSecret.setLikedByCurUser(m.isLikedByCurUser());
        orgSecret.setCanComment(m.canComment());
        orgSecret.setAuthor(m.isAuthor());
        orgSecret.setSubscribed(m.isSubscribed());
        // Both enum fields are converted by name through toString and valueOf. A null stays null,
        // and a name with no matching constant throws IllegalArgumentException.
        orgSecret.setFeedDisplayReason(m.getMobileFeedDisplayReason() == null ? null : FeedDisplayReason.valueOf(m.getMobileFeedDisplayReason().toString()));
        orgSecret.setCanNotCommentReason(m.getCanNotCommentReason() != null ? MobileCanNotCommentReason.valueOf(m.getCanNotCommentReason().toString()) : null);
        orgSecret.setRemainTimeInMs(m.getRemainTimeInMs());
        orgSecret.setAllowConversation(m.isAllowConversation());
        orgSecret.setTotalTimeInMs(m.getTotalTimeInMs());
            
        // OrganizationType.getOrgTypeBy receives the whole server organization to work out the
        // type.
        orgSecret.setOrganization(new Organization(org.getId(), org.getName(), OrganizationType.getOrgTypeBy(org)));
        return orgSecret;
    }
    
}
