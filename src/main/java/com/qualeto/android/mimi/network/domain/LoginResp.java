/*
 * Bundles what a login returns: the profile, settings and privilege, a flag for organization setup
 * guidance and an integer mode for contact upload. Settings live in a nested static class of
 * twelve boolean flags, exposed only through getters. Neither class has setters, so field values
 * come from outside these methods, and any flag never assigned reads false.
 */
package com.qualeto.android.mimi.network.domain;

import com.qualeto.mimi.model.domain.mobile.MobileUserPrivilege;
import com.qualeto.mimi.model.domain.mobile.MobileUserProfile;

public class LoginResp {
    private MobileUserProfile profile;
    private MobileUserSettings settings;
    private MobileUserPrivilege privilege;
    private boolean guideSettingOrganization;
    /**
     * This is a plain int with no range check here; it reads 0 when never assigned.
     */
    private int guideContactUploadMode;

    public MobileUserProfile getProfile() {
        return profile;
    }

    public MobileUserSettings getSettings() {
        return settings;
    }

    public MobileUserPrivilege getPrivilege() {
        return privilege;
    }

    public boolean isGuideSettingOrganization() {
        return guideSettingOrganization;
    }

    public int getGuideContactUploadMode() {
        return guideContactUploadMode;
    }

    /**
     * Because this class is static, it can be created without an enclosing LoginResp instance.
     */
    public static class MobileUserSettings {
        private boolean pushEnabled;
        private boolean commentPushEnabled;
        private boolean circleSecretPushEnabled;
        private boolean detailTitlePushEnabled;
        private boolean chatPushSoundEnabled;
        private boolean chatPushVibrationEnabled;
        private boolean notifyGroupChatApplication;
        private boolean genderSetted;
        private boolean nearbyEnabled;
        private boolean transientImageReadEnabled;
        private boolean organizationSecretPushEnabled;
        private boolean crowdSecretPushEnabled;

        /**
         * This constructor is package-private, so code outside this package cannot create these
         * settings with new.
         */
        MobileUserSettings() {
        }

        public boolean isGenderSetted() {
            return genderSetted;
        }

        public boolean isNotifyGroupChatApplication() {
            return notifyGroupChatApplication;
        }

        public boolean isNearbyEnabled() {
            return nearbyEnabled;
        }

        public boolean isTransientImageReadEnabled() {
            return transientImageReadEnabled;
        }

        public boolean isCommentPushEnabled() {
            return commentPushEnabled;
        }

        public boolean isCircleSecretPushEnabled() {
            return circleSecretPushEnabled;
        }

        public boolean isPushEnabled() {
            return pushEnabled;
        }

        public boolean isDetailTitlePushEnabled() {
            return detailTitlePushEnabled;
        }

        public boolean isChatPushSoundEnabled() {
            return chatPushSoundEnabled;
        }

        public boolean isCrowdSecretPushEnabled() {
            return crowdSecretPushEnabled;
        }

        public boolean isChatPushVibrationEnabled() {
            return chatPushVibrationEnabled;
        }

        public boolean isOrganizationSecretPushEnabled() {
            return organizationSecretPushEnabled;
        }
    }
}
