/*
 * Adds one user profile to the base result; getProfile returns null until setProfile stores one.
 */
package com.qualeto.android.mimi.models.result;

import com.qualeto.android.mimi.models.entities.profile.UserProfile;

public class ProfileResult extends ApiResult {
    private UserProfile profile;

    public ProfileResult(int code, String message) {
        super(code, message);
    }

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }
}
