/*
 * An API response for group list actions. It carries the triggering GroupListEvent plus optional
 * extras: circles, an organization, a user profile, and whether the organization can be modified.
 * The constructors set only the code, message, data and event, so the extras stay null or false
 * until setters fill them.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.network.ApiResponse;

import java.util.List;

public class GroupResult extends ApiResponse {

    private boolean canModifyOrganization;
    private List<Circle> circles;
    private OrganizationV2 organization;
    private GroupListEvent event;
    private UserProfile userProfile;

    public GroupResult(int code, String msg, GroupListEvent event) {
        // Delegates with data set to null, for results that carry only their event.
        this(code, msg, null, event);
    }

    public GroupResult(int code, String msg, Object data, GroupListEvent event) {
        super(code, msg, data);
        this.event = event;
    }

    public GroupListEvent getEvent() {
        return event;
    }

    public void setEvent(GroupListEvent event) {
        this.event = event;
    }

    /**
     * False unless set, since no constructor touches it.
     */
    public boolean isCanModifyOrganization() {
        return canModifyOrganization;
    }

    public void setCanModifyOrganization(boolean canModifyOrganization) {
        this.canModifyOrganization = canModifyOrganization;
    }

    public List<Circle> getCircles() {
        return circles;
    }

    public void setCircles(List<Circle> circles) {
        this.circles = circles;
    }

    public OrganizationV2 getOrganization() {
        return organization;
    }

    public void setOrganization(OrganizationV2 organization) {
        this.organization = organization;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    /**
     * Lists the actions whose results come back as a GroupResult.
     */
    public enum GroupListEvent {
        SET_MYORG, CREATE, SEARCH, SET_GROUP_CIRCLE
    }

}
