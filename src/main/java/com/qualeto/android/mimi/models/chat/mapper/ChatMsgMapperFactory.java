/*
 * Picks the ChatMessageMapper for a MobileChatMessage by testing its runtime type against twelve
 * mobile message types in a fixed order, and returns null when none matches. Mappers are built
 * lazily on first request and kept in fields, so one factory instance reuses a single mapper
 * object per message type across all calls. The caller then uses that mapper's toChatMessage,
 * which fills the common fields and takes the payload from the same mapper's toChatItem.
 */
package com.qualeto.android.mimi.models.chat.mapper;

import com.qualeto.mimi.model.domain.mobile.MobileChatGroupApplicationStatusMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupMemberMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatImageMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSecretMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSummonsMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysRetractedMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTextMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTransientImageMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatVoiceMessage;
import com.qualeto.mimi.model.domain.mobile.MobileGroupChatMemberBanMessage;

public class ChatMsgMapperFactory {
    /**
     * Each field stays null until its accessor is first called; after that it holds the one mapper
     * this factory returns for that type.
     */
    private TextMsgMapper textMapper;
    private ImageMsgMapper imageMapper;
    private SummonsMsgMapper summonsMapper;
    private VoiceMsgMapper voiceMapper;
    private SysMsgMapper sysMapper;
    private GroupMemberMsgMapper groupMemberMapper;
    private GroupChatMsgMapper groupChatMapper;
    private SecretMsgMapper secretMapper;
    private SysRetractedMsgMapper sysRetractedMapper;
    private TransientImageMsgMapper transientImageMapper;
    private GroupApplicationMsgMapper groupApplicationMapper;
    private GroupBannedMsgMapper groupBannedMapper;

    public ChatMessageMapper mapperFor(MobileChatMessage mobileChatMessage) {
        // The first matching instanceof wins, so order matters if any listed type extends another.
        // For instance, MobileChatSysRetractedMessage is tested after MobileChatSysMessage, so if
        // it were a subtype of it, sysMapper() would be chosen. A null message fails every test
        // and returns null. For example, a MobileChatVoiceMessage fails the first five tests and
        // matches the sixth, giving voiceMapper().
        return mobileChatMessage instanceof MobileChatTextMessage ? textMapper() :
                mobileChatMessage instanceof MobileChatSysMessage ? sysMapper() :
                        mobileChatMessage instanceof MobileChatImageMessage ? imageMapper() :
                                mobileChatMessage instanceof MobileChatGroupChatMessage ? groupChatMapper() :
                                        mobileChatMessage instanceof MobileChatSummonsMessage ? summonsMapper() :
                                                mobileChatMessage instanceof MobileChatVoiceMessage ? voiceMapper() :
                                                        mobileChatMessage instanceof MobileChatGroupMemberMessage ? groupMemberMapper() :
                                                                mobileChatMessage instanceof MobileChatSecretMessage ? secretMapper() :
                                                                        mobileChatMessage instanceof MobileChatTransientImageMessage ? transientImageMapper() :
                                                                                mobileChatMessage instanceof MobileChatGroupApplicationStatusMessage ? groupApplicationMapper() :
                                                                                        mobileChatMessage instanceof MobileGroupChatMemberBanMessage ? groupBannedMapper() :
                                                                                                mobileChatMessage instanceof MobileChatSysRetractedMessage ? sysRetractedMapper() : null;
    }

    /**
     * Lazy accessor: it creates the mapper on first use and returns the same instance afterwards.
     * Every accessor below repeats this pattern for its own field.
     */
    private TextMsgMapper textMapper(){
        if (null == textMapper) {
            textMapper = new TextMsgMapper();
        }
        return textMapper;
    }

    private SysMsgMapper sysMapper() {
        if (null == sysMapper) {
            sysMapper = new SysMsgMapper();
        }
        return sysMapper;
    }

    private ImageMsgMapper imageMapper() {
        if (null == imageMapper) {
            imageMapper = new ImageMsgMapper();
        }
        return imageMapper;
    }

    private GroupChatMsgMapper groupChatMapper() {
        if (null == groupChatMapper) {
            groupChatMapper = new GroupChatMsgMapper();
        }
        return groupChatMapper;
    }

    private SummonsMsgMapper summonsMapper() {
        if (null == summonsMapper) {
            summonsMapper = new SummonsMsgMapper();
        }
        return summonsMapper;
    }

    private VoiceMsgMapper voiceMapper() {
        if (null == voiceMapper) {
            voiceMapper = new VoiceMsgMapper();
        }
        return voiceMapper;
    }

    private GroupMemberMsgMapper groupMemberMapper() {
        if (null == groupMemberMapper) {
            groupMemberMapper = new GroupMemberMsgMapper();
        }
        return groupMemberMapper;
    }

    /**
     * SecretMsgMapper casts without an instanceof check; mapperFor hands it only
     * MobileChatSecretMessage instances.
     */
    private SecretMsgMapper secretMapper() {
        if (null == secretMapper) {
            secretMapper = new SecretMsgMapper();
        }
        return secretMapper;
    }

    /**
     * TransientImageMsgMapper also casts without a type check; mapperFor routes only
     * MobileChatTransientImageMessage here.
     */
    private TransientImageMsgMapper transientImageMapper() {
        if (null == transientImageMapper) {
            transientImageMapper = new TransientImageMsgMapper();
        }
        return transientImageMapper;
    }

    private GroupApplicationMsgMapper groupApplicationMapper() {
        if (null == groupApplicationMapper) {
            groupApplicationMapper = new GroupApplicationMsgMapper();
        }
        return groupApplicationMapper;
    }

    private GroupBannedMsgMapper groupBannedMapper() {
        if (null == groupBannedMapper) {
            groupBannedMapper = new GroupBannedMsgMapper();
        }
        return groupBannedMapper;
    }

    /**
     * Reached only after all eleven earlier type tests in mapperFor fail.
     */
    private SysRetractedMsgMapper sysRetractedMapper() {
        if (sysRetractedMapper == null) {
            sysRetractedMapper = new SysRetractedMsgMapper();
        }
        return sysRetractedMapper;
    }
}
