package com.qualeto.android.model.domain;

import com.qualeto.mimi.model.domain.mobile.MobileGender;

import java.io.Serializable;

/**
 * Holds the settings for creating or editing a group chat, and it can be serialized. Besides name,
 * description, password and its hint, it keeps an image file path and gender and organization
 * limits. hashCode uses only description, name and password.
 */
public class GroupChatInfo implements Serializable {

    /**
     * Fixed so that serialized instances keep the same class version identity.
     */
    private static final long serialVersionUID = 3930152388944727058L;
    private String name;
    private String description;
    private String password;
    private String passwordHint;
    private String filePath;
    /**
     * Stored and returned as given; nothing in this class compares it with hashCode.
     */
    private int lastCheckedHashCode; 
    private MobileGender genderLimit;
    private boolean organizationLimit;

    public MobileGender getGenderLimit() {
        return genderLimit;
    }

    public void setGenderLimit(MobileGender genderLimit) {
        this.genderLimit = genderLimit;
    }

    public boolean isOrganizationLimit() {
        return organizationLimit;
    }

    public void setOrganizationLimit(boolean organizationLimit) {
        this.organizationLimit = organizationLimit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordHint(String passwordHint) {
        this.passwordHint = passwordHint;
    }

    public String getPasswordHint() {
        return passwordHint;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getLastCheckedHashCode() {
        return lastCheckedHashCode;
    }
    
    public void setLastCheckedHashCode(int lastCheckedHashCode) {
        this.lastCheckedHashCode = lastCheckedHashCode;
    }

    /**
     * Changes only when description, name or password change. With all three null: 31*1=31,
     * 31*31=961, 31*961=29791.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((password == null) ? 0 : password.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ChatGroupInfo [name=" + name + ", description=" + description + ", password="
                + password + ", filePath=" + filePath + ", genderLimit=" + genderLimit
                + ", orgaizationLimit=" + organizationLimit + "]";
    }

}
