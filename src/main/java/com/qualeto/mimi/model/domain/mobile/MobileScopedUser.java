package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;

/**
 * A user as seen in one scope (a secret, a chat): the name and avatar may be an anonymous alias.
 */
public class MobileScopedUser implements Serializable {
  private static final long serialVersionUID = 1L;
  private String id;
  private String avatar;
  private String name;
  private boolean anonymous;
  private boolean organizationValidated;

  MobileScopedUser() {}

  public MobileScopedUser(String id, String avatar) {
    this.id = id;
    this.avatar = avatar;
  }

  public MobileScopedUser(String id, String avatar, String name, boolean anonymous) {
    this(id, avatar);
    this.name = name;
    this.anonymous = anonymous;
  }

  public String getId() {
    return id;
  }

  public String getAvatar() {
    return avatar;
  }

  public String getName() {
    return name;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  public boolean isOrganizationValidated() {
    return organizationValidated;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }

  public void setOrganizationValidated(boolean organizationValidated) {
    this.organizationValidated = organizationValidated;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (anonymous ? 1231 : 1237);
    result = prime * result + ((avatar == null) ? 0 : avatar.hashCode());
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + (organizationValidated ? 1231 : 1237);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    MobileScopedUser other = (MobileScopedUser) obj;
    return anonymous == other.anonymous && organizationValidated == other.organizationValidated
        && (id == null ? other.id == null : id.equals(other.id))
        && (avatar == null ? other.avatar == null : avatar.equals(other.avatar))
        && (name == null ? other.name == null : name.equals(other.name));
  }

  @Override
  public String toString() {
    return "MobileScopedUser [id=" + id + ", avatar=" + avatar + ", name=" + name + ", anonymous=" + anonymous
        + ", organizationValidated=" + organizationValidated + "]";
  }
}
