/*
 * Holds one MobileOrganization paired with one MobileSecret. Both are set once by the public
 * constructor and then only read, and toString prints them together.
 */
package com.qualeto.mimi.model.domain.mobile;

@Deprecated
public class MobileOrganizationSecret {
  private MobileOrganization organization;
  private MobileSecret secret;

  /**
   * Package-private; leaves both references null.
   */
  MobileOrganizationSecret() {}

  public MobileOrganizationSecret(MobileOrganization organization, 
      MobileSecret secret) {
    this.organization = organization;
    this.secret = secret;
  }

  public MobileOrganization getOrganization() {
    return organization;
  }

  public MobileSecret getSecret() {
    return secret;
  }

  @Override
  public String toString() {
    return "MobileOrganizationSecret [organization=" + organization
        + ", secret=" + secret + "]";
  }
}
