/*
 * Serializable profile of a nearby user: id, gender, description, last active time, distance as
 * text, and whether a knock is needed along with its question. All fields come from the public
 * constructor and are exposed only through getters.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.io.Serializable;
import java.util.Date;

public class MobileNearbyUser implements Serializable {
  
  /**
   * Fixed serialization id; changing it breaks reading instances serialized under the old value.
   */
  private static final long serialVersionUID = -7064791223647645005L;
  
  private String id;
  private String gender;
  private String description;
  private Date lastActiveTime;
  private String distance;
  /**
   * Boxed, so getKnockNeeded may return null as well as true or false.
   */
  private Boolean knockNeeded;
  private String knockQuestion;
  
  
  /**
   * Package-private no-arg constructor leaves every field null.
   */
  MobileNearbyUser() {
  }

  public MobileNearbyUser(String id, String gender, String description, Date lastActiveTime, String distance, Boolean knockNeeded, String knockQuestion) {
    this.id = id;
    this.gender = gender;
    this.description = description;
    this.lastActiveTime = lastActiveTime;
    this.distance = distance;
    this.knockNeeded = knockNeeded;
    this.knockQuestion = knockQuestion;
  }

  public String getId() {
    return id;
  }

  public String getGender() {
    return gender;
  }

  public String getDescription() {
    return description;
  }

  public Date getLastActiveTime() {
    return lastActiveTime;
  }

  public String getDistance() {
    return distance;
  }

  public Boolean getKnockNeeded() {
    return knockNeeded;
  }

  public String getKnockQuestion() {
    return knockQuestion;
  }

  @Override
  public String toString() {
    return "MobileNearbyUser [id=" + id + ", gender=" + gender + ", description=" + description + ", lastActiveTime=" + lastActiveTime + ", distance=" + distance + ", knockNeeded=" + knockNeeded
        + ", knockQuestion=" + knockQuestion + "]";
  }
  
}
