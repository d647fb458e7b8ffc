/*
 * Picks the chat mapper for a MobileChat by testing its runtime type against nine mobile chat
 * types in a fixed order. It returns the matching mapper, or null when no test passes. Each mapper
 * is created lazily on first request and then held in a field, so one factory instance hands out
 * the same mapper object for every chat of that type. A null result must be checked before toChat
 * is called on it.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.mimi.model.domain.mobile.MobileAnonymousLetterChat;
import com.qualeto.mimi.model.domain.mobile.MobileChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendImpressionChat;
import com.qualeto.mimi.model.domain.mobile.MobileFriendRegChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupApplicationChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChat;
import com.qualeto.mimi.model.domain.mobile.MobileGroupSingleChat;
import com.qualeto.mimi.model.domain.mobile.MobileNearbyChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretChat;
import com.qualeto.mimi.model.domain.mobile.MobileSecretInvitationChat;

public class ChatMapperFactory {
    /**
     * These fields start null and are filled only by their matching private accessor below;
     * mapperFor reads them only through those accessors.
     */
    private GroupChatConverter groupChatMapper;
    private SecretSingleChatConverter secretChatMapper;
    private NearbySingleChatConverter nearbyChatMapper;
    private GroupSingleChatConverter groupSingleChatMapper;
    private GroupApplicationChatConverter groupApplicationChatMapper;
    private SecretInvitationSingleChatConverter secretInvitationChatMapper;
    private AnonymousLetterChatMapper anonymousLetterChatMapper;
    private FriendImpressionChatMapper friendImpressionChatMapper;
    private FriendRegChatConverter friendRegChatMapper;

    public ChatMapper mapperFor(MobileChat mobileChat) {
        // The first instanceof test that passes wins, so if one listed type were a subtype of
        // another, its position here would decide which mapper is used. A null mobileChat fails
        // every test and yields null. For example, a MobileNearbyChat fails the group,
        // group-single and secret tests and matches the fourth, giving nearbyChatMapper().
        return mobileChat instanceof MobileGroupChat ? groupChatMapper() :
                mobileChat instanceof MobileGroupSingleChat ? groupSingleChatMapper() :
                        mobileChat instanceof MobileSecretChat ? secretChatMapper() :
                            mobileChat instanceof MobileNearbyChat ? nearbyChatMapper() :
                                    mobileChat instanceof MobileGroupApplicationChat ? groupApplicationChatMapper() :
                                            mobileChat instanceof MobileSecretInvitationChat ? secretInvitationChatMapper() :
                                                    mobileChat instanceof MobileAnonymousLetterChat ? anonymousLetterChatMapper() :
                                                            mobileChat instanceof MobileFriendImpressionChat ? friendImpressionChatMapper() :
                                                                mobileChat instanceof MobileFriendRegChat ? friendRegChatMapper() : null;
    }

    /**
     * Lazy accessor: it builds the converter on the first call and returns that same instance on
     * every later call. Every accessor below repeats this pattern for its own field.
     */
    private GroupChatConverter groupChatMapper() {
        if (null == groupChatMapper) {
            groupChatMapper = new GroupChatConverter();
        }
        return groupChatMapper;
    }

    private GroupSingleChatConverter groupSingleChatMapper() {
        if (null == groupSingleChatMapper) {
            groupSingleChatMapper = new GroupSingleChatConverter();
        }
        return groupSingleChatMapper;
    }

    private SecretSingleChatConverter secretChatMapper() {
        if (null == secretChatMapper) {
            secretChatMapper = new SecretSingleChatConverter();
        }
        return secretChatMapper;
    }

    private NearbySingleChatConverter nearbyChatMapper() {
        if (null == nearbyChatMapper) {
            nearbyChatMapper = new NearbySingleChatConverter();
        }
        return nearbyChatMapper;
    }

    private GroupApplicationChatConverter groupApplicationChatMapper() {
        if (groupApplicationChatMapper == null) {
            groupApplicationChatMapper = new GroupApplicationChatConverter();
        }
        return groupApplicationChatMapper;
    }

    /**
     * The mapper built here accepts only MobileAnonymousLetterChat; mapperFor routes just that
     * type to it.
     */
    private AnonymousLetterChatMapper anonymousLetterChatMapper() {
        if (anonymousLetterChatMapper == null) {
            anonymousLetterChatMapper = new AnonymousLetterChatMapper();
        }
        return anonymousLetterChatMapper;
    }

    private SecretInvitationSingleChatConverter secretInvitationChatMapper() {
        if (secretInvitationChatMapper == null) {
            secretInvitationChatMapper = new SecretInvitationSingleChatConverter();
        }
        return secretInvitationChatMapper;
    }

    private FriendImpressionChatMapper friendImpressionChatMapper() {
        if (friendImpressionChatMapper == null) {
            friendImpressionChatMapper = new FriendImpressionChatMapper();
        }
        return friendImpressionChatMapper;
    }

    /**
     * Reached only after all eight earlier type tests in mapperFor fail.
     */
    private FriendRegChatConverter friendRegChatMapper() {
        if (friendRegChatMapper == null) {
            friendRegChatMapper = new FriendRegChatConverter();
        }
        return friendRegChatMapper;
    }
}
