package com.qualeto.android.mimi.network.domain;

import java.util.List;

/**
 * Read-only: no setters are defined, and every field is null, false or unset until it is filled.
 */
public class AppConfigResp {
    private String secretSharePrefix;
    private String invitationSharePrefix;
    private String groupChatSharePrefix;
    private String promotionSharePrefix;
    private String guidanceSharePrefix;
    private String friendAddSharePrefix;
    private String pollSharePrefix;
    private String invitationFriendTitle;
    private String invitationShareTitle;
    private String circleSharePrefix;
    private String defaultUserProfileAvatarUrl;
    /**
     * Lists are returned as held, so callers share the same instance, which may be null.
     */
    private List<String> imageSearchHotWords;
    private List<String> chatGroupIconSearchHotWords;
    /**
     * Boxed, so a missing threshold is null, and unboxing it to int without a check throws.
     */
    private Integer minCommentVisibleScore;
    private Integer minSecretVisibleScore;
    private List<String> friendImpressionQuestions;
    private List<String> defaultKnockQuestions;

    private boolean freeSmsInvitationEnabled;
    private boolean allContactsInvitationEnabled;
    /**
     * Defaults to true, while every other boolean here defaults to false.
     */
    private boolean mustShareInvitation = true;
    private boolean redEnvelopeEnabled;
    private boolean voiceChatMessageEnabled;
    private boolean guideSettingOrganization;
    private boolean canPublishInCircleWithoutOrganization;

    public String getGuidanceSharePrefix() {
        return guidanceSharePrefix;
    }

    public String getInvitationSharePrefix() {
        return invitationSharePrefix;
    }

    public String getSecretSharePrefix() {
        return secretSharePrefix;
    }

    public String getFriendAddSharePrefix() {
        return friendAddSharePrefix;
    }

    public String getGroupChatSharePrefix() {
        return groupChatSharePrefix;
    }

    public String getPromotionSharePrefix() {
        return promotionSharePrefix;
    }

    public String getCircleSharePrefix() {
        return circleSharePrefix;
    }

    public String getPollSharePrefix() {
        return pollSharePrefix;
    }

    public boolean isFreeSmsInvitationEnabled() {
        return freeSmsInvitationEnabled;
    }

    public boolean isAllContactsInvitationEnabled() {
        return allContactsInvitationEnabled;
    }

    public boolean isMustShareInvitation() {
        return mustShareInvitation;
    }

    public boolean isRedEnvelopeEnabled() {
        return redEnvelopeEnabled;
    }

    public boolean isVoiceChatMessageEnabled() {
        return voiceChatMessageEnabled;
    }

    public boolean isGuideSettingOrganization() {
        return guideSettingOrganization;
    }

    public String getInvitationFriendTitle() {
        return invitationFriendTitle;
    }

    public String getInvitationShareTitle() {
        return invitationShareTitle;
    }

    public String getDefaultUserProfileAvatarUrl() {
        return defaultUserProfileAvatarUrl;
    }

    public List<String> getImageSearchHotWords() {
        return imageSearchHotWords;
    }

    public List<String> getFriendImpressionQuestions() {
        return friendImpressionQuestions;
    }

    public List<String> getDefaultKnockQuestions() {
        return defaultKnockQuestions;
    }

    public List<String> getChatGroupIconSearchHotWords() {
        return chatGroupIconSearchHotWords;
    }

    public Integer getMinCommentVisibleScore() {
        return minCommentVisibleScore;
    }

    public Integer getMinSecretVisibleScore() {
        return minSecretVisibleScore;
    }

    public boolean isCanPublishInCircleWithoutOrganization() {
        return canPublishInCircleWithoutOrganization;
    }
}
