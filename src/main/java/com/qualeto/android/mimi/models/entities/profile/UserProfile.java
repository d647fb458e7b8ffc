/*
 * Holds a user's profile: name, avatar, gender, organization, crowd, description, friend count,
 * subscribed and joined circles, a named user, and a set of update-time dates. Instances come from
 * parseUserProfile, which copies a MobileUserProfile field by field, or from the two public
 * constructors. They can also come from JSON, where three Deprecated setters bound by JsonProperty
 * to the keys appOrganizationV2, appCrowd and subscribedCircles convert DumpCircle data into the
 * organization, crowd and circle types.
 */
package com.qualeto.android.mimi.models.entities.profile;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.qualeto.android.mimi.models.entities.Gender;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.circle.Crowd;
import com.qualeto.android.mimi.models.entities.circle.DumpCircle;
import com.qualeto.android.mimi.models.entities.circle.OrganizationV2;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

public class UserProfile {
    private String name;
    private String avatarUrl;
    private Gender gender;
    private OrganizationV2 organizationV2;
    private String description;
    private Crowd crowd;
    private int numFriends;
    /**
     * canUpdateOrganizationTime and canUpdateCrowdTime have getters but no setters. They are set
     * only through the long constructor or parseUserProfile.
     */
    private Date canUpdateOrganizationTime;
    private Date canUpdateCrowdTime;
    /**
     * Has no setter. Apart from its false default, it is set only by parseUserProfile.
     */
    private boolean isAppealingOrganization;
    /**
     * Read and written through getSubscribedCircles, setSubscribedCircles and
     * setDumpSubscribedCircles, which all share this one field.
     */
    private List<Circle> subscribedCirclesV2;
    private List<Circle> joinedCircles;
    private NamedUser namedUser;
    private Date canUpdateNicknameTime;
    private Date canUpdateAvatarTime;
    private Date avatarLastUpdateTime;
    private Date nicknameLastUpdateTime;
    private boolean organizationValidated;

    /**
     * Package-private no-argument constructor. parseUserProfile uses it and then fills every field
     * directly.
     */
    UserProfile() {
    }

    public UserProfile(String name, String avatarUrl) {
        this.name = name;
        this.avatarUrl = avatarUrl;
    }

    /**
     * Fields not in this parameter list keep their defaults: namedUser and the nickname and avatar
     * dates are null, and isAppealingOrganization and organizationValidated are false.
     */
    public UserProfile(String name, String avatarUrl, Gender gender, String description, OrganizationV2 organizationV2,
                       Crowd crowd, int numFriends, Date canUpdateOrganizationTime, Date canUpdateCrowdTime,
                       List<Circle> subscribedCirclesV2, List<Circle> joinedCircles) {
        // Delegates to the two-argument constructor, so name and avatarUrl are set the same way in
        // both constructors.
        this(name, avatarUrl);
        this.gender = gender;
        this.organizationV2 = organizationV2;
        this.description = description;
        this.crowd = crowd;
        this.numFriends = numFriends;
        this.canUpdateOrganizationTime = canUpdateOrganizationTime;
        this.canUpdateCrowdTime = canUpdateCrowdTime;
        this.subscribedCirclesV2 = subscribedCirclesV2;
        this.joinedCircles = joinedCircles;
    }

    public String getName() {
        return name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Public accessor named appCrowd for the crowd field. setDumpCrowd writes the same field.
     */
    public Crowd getAppCrowd() {
        return crowd;
    }

    public void setAppCrowd(Crowd appCrowd) {
        this.crowd = appCrowd;
    }

    public int getNumFriends() {
        return numFriends;
    }

    public void setNumFriends(int numFriends) {
        this.numFriends = numFriends;
    }

    /**
     * Exposes organizationV2 under the appOrganizationV2 name, which is the same field
     * setDumpOrganizationV2 writes.
     */
    public OrganizationV2 getAppOrganizationV2() {
        return organizationV2;
    }

    public void setAppOrganizationV2(OrganizationV2 appOrganizationV2) {
        this.organizationV2 = appOrganizationV2;
    }

    public List<Circle> getSubscribedCircles() {
        return subscribedCirclesV2;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getCanUpdateOrganizationTime() {
        return canUpdateOrganizationTime;
    }

    public Date getCanUpdateCrowdTime() {
        return canUpdateCrowdTime;
    }

    public boolean isAppealingOrganization() {
        return isAppealingOrganization;
    }

    public void setSubscribedCircles(List<Circle> subscribedCirclesV2) {
        this.subscribedCirclesV2 = subscribedCirclesV2;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Date getAvatarLastUpdateTime() {
        return avatarLastUpdateTime;
    }

    public void setAvatarLastUpdateTime(Date avatarLastUpdateTime) {
        this.avatarLastUpdateTime = avatarLastUpdateTime;
    }

    public Date getCanUpdateAvatarTime() {
        return canUpdateAvatarTime;
    }

    public void setCanUpdateAvatarTime(Date canUpdateAvatarTime) {
        this.canUpdateAvatarTime = canUpdateAvatarTime;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public void setNamedUser(NamedUser namedUser) {
        this.namedUser = namedUser;
    }

    public Date getCanUpdateNicknameTime() {
        return canUpdateNicknameTime;
    }

    public void setCanUpdateNicknameTime(Date canUpdateNicknameTime) {
        this.canUpdateNicknameTime = canUpdateNicknameTime;
    }

    public Date getNicknameLastUpdateTime() {
        return nicknameLastUpdateTime;
    }

    public void setNicknameLastUpdateTime(Date nicknameLastUpdateTime) {
        this.nicknameLastUpdateTime = nicknameLastUpdateTime;
    }

    public boolean isOrganizationValidated() {
        return organizationValidated;
    }

    public void setOrganizationValidated(boolean organizationValidated) {
        this.organizationValidated = organizationValidated;
    }

    public List<Circle> getJoinedCircles() {
        return joinedCircles;
    }

    public void setJoinedCircles(List<Circle> joinedCircles) {
        this.joinedCircles = joinedCircles;
    }


    /**
     * JsonProperty ties the JSON key appOrganizationV2 to this method. A DumpCircle from that key
     * is converted by DumpCircle.parseToOrganizationV2 and overwrites organizationV2.
     */
    @JsonProperty("appOrganizationV2")
    @Deprecated
    public void setDumpOrganizationV2(DumpCircle dumpOrganizationV2) {
        this.organizationV2 = DumpCircle.parseToOrganizationV2(dumpOrganizationV2);
    }

    /**
     * The same pattern for the appCrowd key: the DumpCircle is converted with parseToCrowd and
     * replaces crowd.
     */
    @JsonProperty("appCrowd")
    @Deprecated
    public void setDumpCrowd(DumpCircle dumpCrowd) {
        this.crowd = DumpCircle.parseToCrowd(dumpCrowd);
    }

    /**
     * For the subscribedCircles key, the list of DumpCircle is converted by parseToCircles into
     * subscribedCirclesV2.
     */
    @JsonProperty("subscribedCircles")
    @Deprecated
    public void setDumpSubscribedCircles(List<DumpCircle> dumpSubscribedCircles) {
        this.subscribedCirclesV2 = DumpCircle.parseToCircles(dumpSubscribedCircles);
    }

    /**
     * Returns null for null input. Fields are assigned directly rather than through setters, which
     * is how isAppealingOrganization gets its value even though it has no setter.
     */
    public static UserProfile parseUserProfile(MobileUserProfile mobileUserProfile) {
        if (mobileUserProfile == null) {
            return null;
        }
        UserProfile userProfile = new UserProfile();
        userProfile.name = mobileUserProfile.getName();
        userProfile.avatarUrl = mobileUserProfile.getAvatarUrl();
        // Gender, organization, crowd and named user go through their own parse methods. Strings,
        // the friend count and dates are copied as they are.
        userProfile.gender = Gender.parseGender(mobileUserProfile.getGender());
        userProfile.organizationV2 = OrganizationV2.parseOrganizationV2(mobileUserProfile.getOrganizationV2());
        userProfile.crowd = Crowd.parseCrowd(mobileUserProfile.getCrowd());
        userProfile.description = mobileUserProfile.getDescription();
        userProfile.numFriends = mobileUserProfile.getNumFriends();
        userProfile.canUpdateCrowdTime = mobileUserProfile.getCanUpdateCrowdTime();
        userProfile.canUpdateOrganizationTime = mobileUserProfile.getCanUpdateOrganizationTime();
        // BooleanUtils.isTrue treats a null Boolean as false, so a missing value leaves the flag
        // false instead of failing on unboxing.
        userProfile.isAppealingOrganization = BooleanUtils.isTrue(mobileUserProfile.isAppealingOrganization());
        // Subscribed and joined circles are both converted with Circle.parseCircles, so both lists
        // follow its handling of null and empty input.
        userProfile.subscribedCirclesV2 = Circle.parseCircles(mobileUserProfile.getSubscribedCircles());
        userProfile.namedUser = NamedUser.parseNamedUser(mobileUserProfile.getNamedUser());
        userProfile.canUpdateNicknameTime = mobileUserProfile.getCanUpdateNicknameTime();
        userProfile.canUpdateAvatarTime = mobileUserProfile.getCanUpdateAvatarTime();
        userProfile.avatarLastUpdateTime = mobileUserProfile.getAvatarLastUpdateTime();
        userProfile.nicknameLastUpdateTime = mobileUserProfile.getNicknameLastUpdateTime();
        userProfile.organizationValidated = mobileUserProfile.isOrganizationValidated();
        userProfile.joinedCircles = Circle.parseCircles(mobileUserProfile.getJoinedCircles());
        return userProfile;
    }
}
