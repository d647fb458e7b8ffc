/*
 * Gives screens the user's profile and privilege as held in the user service's settings, and
 * reloads them through UserProfileTask when they are missing. requireProfileAndPrivilege either
 * answers at once from the stored values or starts the task and answers from its result. It passes
 * on whatever the task reports on failure too. A single lazily created instance holds the user
 * service taken from AppModels.
 */
package com.qualeto.android.mimi.util;

import android.app.Activity;

import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.circle.Circle;
import com.qualeto.android.mimi.models.entities.profile.UserPrivilege;
import com.qualeto.android.mimi.models.entities.profile.UserProfile;
import com.qualeto.android.mimi.models.service.UserService;
import com.qualeto.android.mimi.task.UserProfileTask;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserProfileLoader {
    private static Logger logger = LoggerFactory.getLogger(UserProfileLoader.class);
    private static UserProfileLoader instance;
    private UserService userService;

    private UserProfileLoader() {
        userService = AppModels.getInstance().getUserService();
    }

    public static UserProfileLoader getInstance() {
        if (instance == null) {
            instance = new UserProfileLoader();
        }
        return instance;
    }

    public UserProfile getProfile() {
        return userService.getUserSettings().getProfile();
    }

    public UserPrivilege getPrivilege() {
        return userService.getUserSettings().getPrivilege();
    }

    public static interface UserProfileCallback {
        void onProfileReady(UserProfile profile, UserPrivilege privilege);
    }

    public void requireProfileAndPrivilege(Activity activity, final UserProfileCallback callback, boolean alwaysPrivilegeAlert) {
        UserProfile profile = userService.getUserSettings().getProfile();
        UserPrivilege privilege = userService.getUserSettings().getPrivilege();
        // Reloads when the privilege or the joined circles are null, or when the caller forces it;
        // the stored profile must be non-null here or getJoinedCircles throws.
        if (isPrivilegeMissing(privilege, userService.getUserSettings().getProfile().getJoinedCircles()) || alwaysPrivilegeAlert) {
            UserProfileTask task = new UserProfileTask(activity);
            // The true flag is passed on to the task, while reloadProfile passes false with no
            // listener.
            task.start(new UserProfileTask.UserProfileListener() {
                @Override
                public void onProfileLoaded(UserProfile profile, UserPrivilege privilege) {
                    if (callback != null) {
                        callback.onProfileReady(profile, privilege);
                    }
                }

                @Override
                public void onProfileFailed(UserProfile profile, UserPrivilege privilege) {
                    // On failure the callback still fires with whatever values the task supplies,
                    // so callers cannot tell failure from success.
                    if (callback != null) {
                        callback.onProfileReady(profile, privilege);
                    }
                }
            }, true);
        } else {
            // A null callback is allowed in every path and simply receives nothing.
            if (callback != null) {
                callback.onProfileReady(profile, privilege);
            }
        }
    }

    public boolean hasAppOrganization() {
        return userService.getUserSettings().getProfile().getAppOrganizationV2() != null;
    }

    private boolean isPrivilegeMissing(UserPrivilege privilege, List<Circle> joinedCircles) {
        return (privilege == null || joinedCircles == null);
    }

    public void reloadProfile(Activity activity) {
        UserProfileTask task = new UserProfileTask(activity);
        task.start(null, false);
    }
}
