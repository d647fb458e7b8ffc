/*
 * Holds app configuration values: share prefixes and titles, feature switches, a default avatar
 * URL, two question lists and image-search hot words. The full constructor sets every field and
 * stores the two hot-word lists in one map keyed by ImageSearchHotsType, and the getters read them
 * back. isValid checks that each reference field was set, so an object from the no-argument
 * constructor fails it. Only freeSmsInvitationEnabled has a setter.
 */
package com.qualeto.android.model.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppConfigModule {
    private String guidanceSharePrefix;
    private String invitationShareUrl;
    private String secretSharePrefix;
    private String friendAddSharePrefix;
    private String groupChatSharePrefix;
    private String promotionSharePrefix;
    private boolean freeSmsInvitationEnabled;
    private boolean allContactsInvitationEnabled;
    private boolean mustShareInvitation;
    private String invitationFriendTitle;
    /**
     * Hot-word lists per search type; only SECRET and CHAT_ICON are put in, both by the full
     * constructor.
     */
    private Map<ImageSearchHotsType, List<String>> imageSearchWords = new HashMap<ImageSearchHotsType, List<String>>();
    private String invitationShareTitle;
    private String defaultUserProfileAvatarUrl;
    private boolean redEnvelopeEnabled;
    private boolean voiceChatMessageEnabled;
    private List<String> friendImpressionQuestions;
    private List<String> knockQuestions;

    public AppConfigModule() {
    }

    /**
     * Parameter order differs from the field order: redEnvelopeEnabled and voiceChatMessageEnabled
     * come right after mustShareInvitation, and chatGroupIconSearchHotWords sits between
     * invitationShareTitle and defaultUserProfileAvatarUrl, so positional callers must follow this
     * list.
     */
    public AppConfigModule(String guidanceSharePrefix, String invitationShareUrl, String secretSharePrefix,
                           String friendAddSharePrefix, String groupChatSharePrefix, String promotionSharePrefix,
                           boolean freeSmsInvitationEnabled, boolean allContactsInvitationEnabled,
                           boolean mustShareInvitation, boolean redEnvelopeEnabled, boolean voiceChatMessageEnabled,
                           String invitationFriendTitle, List<String> imageSearchHotWords, String invitationShareTitle,
                           List<String> chatGroupIconSearchHotWords, String defaultUserProfileAvatarUrl,
                           List<String> friendImpressionQuestions, List<String> knockQuestions) {

        this.guidanceSharePrefix = guidanceSharePrefix;
        this.invitationShareUrl = invitationShareUrl;
        this.secretSharePrefix = secretSharePrefix;
        this.friendAddSharePrefix = friendAddSharePrefix;
        this.groupChatSharePrefix = groupChatSharePrefix;
        this.promotionSharePrefix = promotionSharePrefix;
        this.freeSmsInvitationEnabled = freeSmsInvitationEnabled;
        this.allContactsInvitationEnabled = allContactsInvitationEnabled;
        this.mustShareInvitation = mustShareInvitation;
        this.invitationFriendTitle = invitationFriendTitle;
        this.invitationShareTitle = invitationShareTitle;
        this.redEnvelopeEnabled = redEnvelopeEnabled;
        this.voiceChatMessageEnabled = voiceChatMessageEnabled;
        // Both keys are put even when the list passed is null, and a key mapped to null still
        // counts as present for isValid.
        this.imageSearchWords.put(ImageSearchHotsType.SECRET, imageSearchHotWords);
        this.imageSearchWords.put(ImageSearchHotsType.CHAT_ICON, chatGroupIconSearchHotWords);
        this.defaultUserProfileAvatarUrl=defaultUserProfileAvatarUrl;
        this.friendImpressionQuestions=friendImpressionQuestions;
        this.knockQuestions=knockQuestions;
    }

    public List<String> getFriendImpressionQuestions() {
        return friendImpressionQuestions;
    }

    public String getGuidanceSharePrefix() {
        return guidanceSharePrefix;
    }

    public String getInvitationShareUrl() {
        return invitationShareUrl;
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

    public String getInvitationShareTitle() {
        return invitationShareTitle;
    }

    public String getPromotionSharePrefix() {
        return promotionSharePrefix;
    }

    public boolean isAllContactsInvitationEnabled() {
        return allContactsInvitationEnabled;
    }

    public boolean isFreeSmsInvitationEnabled() {
        return freeSmsInvitationEnabled;
    }

    public void setFreeSmsInvitationEnabled(boolean freeSmsInvitationEnabled) {
        this.freeSmsInvitationEnabled = freeSmsInvitationEnabled;
    }

    public boolean isVoiceChatMessageEnabled() {
        return voiceChatMessageEnabled;
    }

    public boolean isMustShareInvitation() {
        return mustShareInvitation;
    }

    public String getInvitationFriendTitle() {
        return this.invitationFriendTitle;
    }

    /**
     * Returns null for a type with no entry, which is every type on an object built with the
     * no-argument constructor.
     */
    public List<String> getImageSearchWords(ImageSearchHotsType imageSearchType) {
        return this.imageSearchWords.get(imageSearchType);
    }

    public String getDefaultUserProfileAvatarUrl() {
        return defaultUserProfileAvatarUrl;
    }

    public List<String> getKnockQuestions() {
        return knockQuestions;
    }

    public boolean isRedEnvelopeEnabled() {
        return redEnvelopeEnabled;
    }

    /**
     * True only when every reference field is non-null and both hot-word keys exist; boolean
     * fields are not checked. For example an object from the full constructor with a null
     * knockQuestions fails, but one with a null imageSearchHotWords passes, since only the key is
     * tested.
     */
    public boolean isValid() {
        return this.guidanceSharePrefix != null && this.invitationShareUrl != null
                && this.secretSharePrefix != null && this.friendAddSharePrefix != null
                && this.groupChatSharePrefix != null && this.promotionSharePrefix != null
                && this.invitationFriendTitle != null && this.invitationShareTitle != null
                && this.imageSearchWords.containsKey(ImageSearchHotsType.SECRET)
                && this.imageSearchWords.containsKey(ImageSearchHotsType.CHAT_ICON)
                && this.defaultUserProfileAvatarUrl != null
                && this.friendImpressionQuestions != null && this.knockQuestions != null;
    }

    @Override
    public String toString() {
        // Prints the two hot-word entries under the labels hotWords and chatGroupIconHotWords, and
        // the last two lists without an equals sign.
        return "AppConfigModule [guidanceSharePrefix=" + guidanceSharePrefix + ", invitationShareUrl="
                + invitationShareUrl + ", secretSharePrefix=" + secretSharePrefix + ", friendAddSharePrefix="
                + friendAddSharePrefix + ", groupChatSharePrefix=" + groupChatSharePrefix + ", promotionSharePrefix="
                + promotionSharePrefix + ", freeSmsInvitationEnabled=" + freeSmsInvitationEnabled
                + ", allContactsInvitationEnabled=" + allContactsInvitationEnabled + ", mustShareInvitation="
                + mustShareInvitation + ", redEnvelopeEnabled=" + redEnvelopeEnabled + ", voiceChatMessageEnabled="
                + voiceChatMessageEnabled + ", invitationFriendTitle=" + invitationFriendTitle + ", hotWords="
                + this.imageSearchWords.get(ImageSearchHotsType.SECRET) + ", invitationShareTitle=" + invitationShareTitle
                + ", chatGroupIconHotWords=" + this.imageSearchWords.get(ImageSearchHotsType.CHAT_ICON)
                + ", defaultUserProfileAvatarUrl=" + defaultUserProfileAvatarUrl
                + ", friendImpressionQuestions" + friendImpressionQuestions
                + ", knockQuestions" + knockQuestions + "]";
    }
}
