/*
 * Reads and writes per-user and per-device settings through PreferenceStore, each under a fixed
 * string key with a default used when nothing is stored. Most values are user values; relogin, the
 * new-user flag and the app report events are device values. Some setters also push changes
 * elsewhere: the share-small-card flag is copied into the feed module cache, and group chat counts
 * notify this cache's observers with the feed type's name as the key.
 */
package com.qualeto.android.mimi.models.cache;

import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.core.type.TypeReference;
import com.qualeto.android.mimi.models.AppModels;
import com.qualeto.android.mimi.models.entities.secret.FeedModule;
import com.qualeto.android.mimi.models.entities.secret.FeedType;
import com.qualeto.android.mimi.models.support.PreferenceStore;
import com.qualeto.android.mimi.network.domain.Event;

import java.util.ArrayList;
import java.util.List;

public class UserSettingsCache extends ObservableCache {

    private PreferenceStore prefs;

    public UserSettingsCache(SQLiteDatabase db) {
        prefs = AppModels.getInstance().getPreferenceStore();
    }

    public boolean isShareSmallCircle() {
        return prefs.getUserValue(Boolean.TYPE, "shareSmallCircle", Boolean.TRUE);
    }

    /**
     * The flag is saved first. Then the FeedModule for this feed type, fetched with an empty
     * second argument, is changed and saved back through the feed module cache.
     */
    public void setShareSmallCard(boolean isShareSmallCircle, FeedType feedType) {
        prefs.saveUserValue(isShareSmallCircle, "shareSmallCircle");
        FeedModule feedModule = AppModels.getInstance().getFeedModuleCache().getFeedModule(feedType, "");
        feedModule.getHomeExtra().setShowShareSmallCard(isShareSmallCircle);
        AppModels.getInstance().getFeedModuleCache().saveFeedModule(feedModule);
    }

    public int getFriendCount() {
        return prefs.getUserValue(Integer.TYPE, "friendCount", 0);
    }

    public void setFriendCount(int friendCount) {
        prefs.saveUserValue(friendCount, "friendCount");
    }

    public long getFeedTypeGroupChatCount(FeedType feedType) {
        // The key is the resolved feed type's string form followed by a fixed suffix, so a HOTEST
        // type and its base type share one count.
        return prefs.getUserValue(Long.TYPE, resolveFeedType(feedType) + "feedTypeGroupChatCount", 0L);
    }

    public void setFeedTypeGroupChatCount(FeedType feedType, long count) {
        prefs.saveUserValue(count, resolveFeedType(feedType) + "feedTypeGroupChatCount");
        // Observers get the unresolved type's name, so saving for FRIEND_HOTEST stores under
        // FRIEND's key but reports FRIEND_HOTEST.
        notifyObservers(ChangeType.UPDATE, feedType.name());
    }

    public void setFeedTypeGroupChatTodayMsgCount(FeedType feedType, long count) {
        prefs.saveUserValue(count, resolveFeedType(feedType) + "feedTypeGroupChatTodayMsgCount");
        notifyObservers(ChangeType.UPDATE, feedType.name());
    }

    private boolean[] getGuidanceMask() {
        // When nothing is stored, the mask is nine false entries.
        boolean[] defaultMask = new boolean[9];
        return prefs.getUserValue(boolean[].class, "mask_guidance", defaultMask);
    }

    public boolean isGuidanceShown(int guidanceIndex) {
        // guidanceIndex must be below the stored array's length, which is nine for the default
        // mask, or the array access throws.
        return getGuidanceMask()[guidanceIndex];
    }

    public void setGuidanceShown(int guidanceIndex) {
        // The whole array is read, one entry is set and the whole array is written back, so
        // earlier flags are kept.
        boolean[] result = getGuidanceMask();
        result[guidanceIndex] = true;
        prefs.saveUserValue(result, "mask_guidance");
    }

    public boolean isFirstMCommentPrompt() {
        // Defaults to true, so the prompt counts as first until dismissFirstMCommentPrompt stores
        // false; the chat activity flags below work the same way.
        return prefs.getUserValue(Boolean.TYPE, "first_m_comment_prompt", true);
    }

    public void dismissFirstMCommentPrompt() {
        prefs.saveUserValue(false, "first_m_comment_prompt");
    }

    public boolean isFirstEnterSingleChatActivity() {
        return prefs.getUserValue(Boolean.TYPE, "first_enter_single_chat_activity", true);
    }

    public void dismissFirstEnterSingleChatActivity() {
        prefs.saveUserValue(false, "first_enter_single_chat_activity");
    }

    public boolean isFirstEnterGroupChatActivity() {
        return prefs.getUserValue(Boolean.TYPE, "first_enter_group_chat_activity", true);
    }

    public void dismissFirstEnterGroupChatActivity() {
        prefs.saveUserValue(false, "first_enter_group_chat_activity");
    }

    public long getLastRequestVerificationCodeTimestamp() {
        return prefs.getUserValue(Long.TYPE, "last_request_verification_code_timestamp", 0L);
    }

    public void updateLastRequestVerificationCodeTimestamp() {
        // Saves the current time in milliseconds from System.currentTimeMillis().
        prefs.saveUserValue(System.currentTimeMillis(), "last_request_verification_code_timestamp");
    }

    public boolean isNotifyUploadContacts() {
        return prefs.getUserValue(Boolean.TYPE, "notify_upload_contacts", false);
    }

    public void setNotifyUploadContacts(boolean notifyUploadContacts) {
        prefs.saveUserValue(notifyUploadContacts, "notify_upload_contacts");
    }

    public boolean isRelogin() {
        return prefs.getDeviceValue(Boolean.TYPE, "relogin", Boolean.FALSE);
    }

    public void setRelogin(boolean value) {
        prefs.saveDeviceValue(value, "relogin");
    }

    public boolean isNewUser() {
        return prefs.getDeviceValue(Boolean.TYPE, "isNewUser", Boolean.FALSE);
    }

    public void setNewUser(boolean value) {
        prefs.saveDeviceValue(value, "isNewUser");
    }

    public int getGuideContactUploadMode() {
        // Defaults to 1 rather than 0 when no mode is stored.
        return prefs.getUserValue(Integer.TYPE, "guide_contact_upload_mode", 1);
    }

    public void setGuideContactUploadMode(int guideContactUploadMode) {
        prefs.saveUserValue(guideContactUploadMode, "guide_contact_upload_mode");
    }

    public boolean isContactPrePermissionDialogShownInGuide() {
        return prefs.getUserValue(Boolean.TYPE, "is_shown_contact_pre_permission_dialog_in_guide", false);
    }

    public void setContactPrePermissionDialogShownInGuide(boolean shown) {
        prefs.saveUserValue(shown, "is_shown_contact_pre_permission_dialog_in_guide");
    }

    private FeedType resolveFeedType(FeedType feedType) {
        // Maps each of the three HOTEST types to its base type and returns any other type
        // unchanged; for example, CROWD_HOTEST becomes CROWD.
        if (feedType == FeedType.FRIEND_HOTEST)
            feedType = FeedType.FRIEND;
        else if (feedType == FeedType.CROWD_HOTEST)
            feedType = FeedType.CROWD;
        else if (feedType == FeedType.ORGANIZATION_HOTEST)
            feedType = FeedType.ORGANIZATION;
        return feedType;
    }

    public boolean isContactUnauthorized() {
        // Defaults to true, so contacts count as unauthorized until false is stored.
        return prefs.getUserValue(Boolean.TYPE, "contact_unauthorized", Boolean.TRUE);
    }

    public void setContactUnauthorized(boolean contactUnauthorized) {
        prefs.saveUserValue(contactUnauthorized, "contact_unauthorized");
    }

    public boolean isCompleteUserGuide() {
        return prefs.getUserValue(Boolean.TYPE, "complete_user_guide", Boolean.FALSE);
    }

    public void setCompleteUserGuide(boolean isCompleteUserGuide) {
        prefs.saveUserValue(isCompleteUserGuide, "complete_user_guide");
    }

    public boolean isSkipEnableFriendCircleActivity() {
        return prefs.getUserValue(Boolean.TYPE, "skip_enable_friend_circle_activity", Boolean.FALSE);
    }

    public void setSkipEnableFriendCircleActivity(boolean value) {
        prefs.saveUserValue(value, "skip_enable_friend_circle_activity");
    }

    public boolean isFollowCircleActivity() {
        return prefs.getUserValue(Boolean.TYPE, "follow_circle_activity", Boolean.FALSE);
    }

    public void setFollowCircleActivity(boolean value) {
        prefs.saveUserValue(value, "follow_circle_activity");
    }

    public boolean isSkipSetOrgAfterRegisterActivity() {
        return prefs.getUserValue(Boolean.TYPE, "skip_set_org_after_register_activity", Boolean.FALSE);
    }

    public void setSkipSetOrgAfterRegisterActivity(boolean value) {
        prefs.saveUserValue(value, "skip_set_org_after_register_activity");
    }

    public void setAppReportEvents(List<Event> appReportEvents) {
        prefs.saveDeviceValue(appReportEvents,"app_report_events");
    }

    public List<Event> getAppReportEvents() {
        // The anonymous TypeReference carries the List<Event> element type for reading, and an
        // empty list is returned when nothing is stored.
        return prefs.getDeviceValue(new TypeReference<List<Event>>(){},"app_report_events",new ArrayList<Event>());
    }

}
