package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * The signed-in user's profile as the server sends it. The can-update times say from when each
 * item may be changed again.
 */
public class MobileUserProfile implements Serializable {
  private static final long serialVersionUID = 1L;
  private String name;
  private String avatarUrl;
  private MobileGender gender;
  private MobileOrganization organization;
  private MobileOrganizationV2 organizationV2;
  private MobileCrowd crowd;
  private String description;
  private int numFriends;
  private Date canUpdateOrganizationTime;
  private Date canUpdateCrowdTime;
  private Boolean appealingOrganization;
  private List<MobileCircle> subscribedCircles;
  private List<MobileCircle> joinedCircles;
  private MobileScopedUser namedUser;
  private Date canUpdateNicknameTime;
  private Date canUpdateAvatarTime;
  private Date avatarLastUpdateTime;
  private Date nicknameLastUpdateTime;
  private boolean organizationValidated;

  MobileUserProfile() {}

  public String getName() {
    return name;
  }

  public String getAvatarUrl() {
    return avatarUrl;
  }

  public MobileGender getGender() {
    return gender;
  }

  public MobileOrganization getOrganization() {
    return organization;
  }

  public void setOrganization(MobileOrganization organization) {
    this.organization = organization;
  }

  public MobileOrganizationV2 getOrganizationV2() {
    return organizationV2;
  }

  public MobileCrowd getCrowd() {
    return crowd;
  }

  public String getDescription() {
    return description;
  }

  public int getNumFriends() {
    return numFriends;
  }

  public Date getCanUpdateOrganizationTime() {
    return canUpdateOrganizationTime;
  }

  public Date getCanUpdateCrowdTime() {
    return canUpdateCrowdTime;
  }

  public Boolean isAppealingOrganization() {
    return appealingOrganization;
  }

  public List<MobileCircle> getSubscribedCircles() {
    return subscribedCircles;
  }

  public List<MobileCircle> getJoinedCircles() {
    return joinedCircles;
  }

  public MobileScopedUser getNamedUser() {
    return namedUser;
  }

  public Date getCanUpdateNicknameTime() {
    return canUpdateNicknameTime;
  }

  public Date getCanUpdateAvatarTime() {
    return canUpdateAvatarTime;
  }

  public Date getAvatarLastUpdateTime() {
    return avatarLastUpdateTime;
  }

  public Date getNicknameLastUpdateTime() {
    return nicknameLastUpdateTime;
  }

  public boolean isOrganizationValidated() {
    return organizationValidated;
  }

  @Override
  public String toString() {
    return "MobileUserProfile [name=" + name + ", avatarUrl=" + avatarUrl + ", gender=" + gender + ", organization=" + organization
        + ", organizationV2=" + organizationV2 + ", crowd=" + crowd + ", description=" + description + ", numFriends=" + numFriends
        + ", appealingOrganization=" + appealingOrganization + ", namedUser=" + namedUser + ", organizationValidated=" + organizationValidated + "]";
  }
}
