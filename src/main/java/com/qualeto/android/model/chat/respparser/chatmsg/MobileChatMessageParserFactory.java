/*
 * Picks the message parser that matches the runtime type of a MobileChatMessage. getParser walks
 * an instanceof chain over nine message types. Each parser is created on first use and then cached
 * in this factory, so repeated calls for the same type reuse one instance. The caller then invokes
 * parse on the returned parser; the factory itself does no parsing.
 */
package com.qualeto.android.model.chat.respparser.chatmsg;

import com.qualeto.mimi.model.domain.mobile.MobileChatGroupChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatGroupMemberMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatImageMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSecretMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSummonsMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatSysMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTextMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatTransientImageMessage;
import com.qualeto.mimi.model.domain.mobile.MobileChatVoiceMessage;

public class MobileChatMessageParserFactory {

  /**
   * One cached parser per supported message type; each stays null until its getter first runs.
   */
  private MobileChatTextMessageParser textMessageParser;
  private MobileChatSysMessageParser sysMessageParser;
  private MobileChatImgMessageParser imgMessageParser;
  private MobileChatGroupChatMessageParser groupChatMessageParser;
  private MobileChatSummonsMessageParser summonsMessageParser;
  private MobileChatSecretMessageParser secretMessageParser;
  private MobileChatVoiceMessageParser voiceMessageParser;
  private MobileChatGroupMemberMessageParser groupMemberMessageParser;
    private MobileChatTransientImageMessageParser transientImageMessageParser;

    /**
     * Returns null for a null message or for a type not in the chain, so callers must check the
     * result before calling parse.
     */
    public MobileChatMessageParserBase getParser(MobileChatMessage mobileChatMessage) {
        MobileChatMessageParserBase parser = null;
        // Branches are tested top to bottom and the first instanceof match wins. If one message
        // class extends another listed one, the branch placed earlier decides which parser is
        // used.
        if (mobileChatMessage instanceof MobileChatTextMessage) {
            parser = getTextMessageParser();
        } else if (mobileChatMessage instanceof MobileChatSysMessage) {
            parser = getSysMessageParser();
        } else if (mobileChatMessage instanceof MobileChatImageMessage) {
            parser = getImgMessageParser();
        } else if (mobileChatMessage instanceof MobileChatGroupChatMessage) {
            parser = getGroupChatMessageParser();
        } else if (mobileChatMessage instanceof MobileChatSummonsMessage) {
            parser = getSummonsMessageParser();
        } else if (mobileChatMessage instanceof MobileChatVoiceMessage) {
            parser = getVoiceMessageParser();
        } else if (mobileChatMessage instanceof MobileChatGroupMemberMessage) {
            parser = getGroupMemberMessageParser();
        } else if (mobileChatMessage instanceof MobileChatSecretMessage) {
            parser = getSecretMessageParser();
        } else if (mobileChatMessage instanceof MobileChatTransientImageMessage) {
            parser = getTransientImageMessageParser();
        }
        // Stays null when no branch matched.
        return parser;
    }

  /**
   * Each getter below follows the same pattern: create on the first call, store in the field, and
   * return the stored instance afterwards. For example, two text messages in a row get the same
   * MobileChatTextMessageParser object. The parsers shown keep no per-call fields, so reuse
   * carries no state from one message to the next.
   */
  private MobileChatTextMessageParser getTextMessageParser() {
    if (textMessageParser == null) textMessageParser = new MobileChatTextMessageParser();
    return textMessageParser;
  }

  private MobileChatSysMessageParser getSysMessageParser() {
    if (sysMessageParser == null) sysMessageParser = new MobileChatSysMessageParser();
    return sysMessageParser;
  }

  private MobileChatImgMessageParser getImgMessageParser() {
    if (imgMessageParser == null) imgMessageParser = new MobileChatImgMessageParser();
    return imgMessageParser;
  }

  private MobileChatGroupChatMessageParser getGroupChatMessageParser() {
    if (groupChatMessageParser == null) groupChatMessageParser = new MobileChatGroupChatMessageParser();
    return groupChatMessageParser;
  }

  private MobileChatSummonsMessageParser getSummonsMessageParser() {
    if (summonsMessageParser == null) summonsMessageParser = new MobileChatSummonsMessageParser();
    return summonsMessageParser;
  }

  private MobileChatVoiceMessageParser getVoiceMessageParser() {
    if (voiceMessageParser == null) voiceMessageParser = new MobileChatVoiceMessageParser();
    return voiceMessageParser;
  }

  private MobileChatGroupMemberMessageParser getGroupMemberMessageParser() {
    if (null == groupMemberMessageParser) {
      groupMemberMessageParser = new MobileChatGroupMemberMessageParser();
    }
    return groupMemberMessageParser;
  }

  private MobileChatSecretMessageParser getSecretMessageParser() {
    if (null == secretMessageParser) {
      secretMessageParser = new MobileChatSecretMessageParser();
    }
    return secretMessageParser;
  }

  private MobileChatTransientImageMessageParser getTransientImageMessageParser() {
      if (transientImageMessageParser == null) {
          transientImageMessageParser = new MobileChatTransientImageMessageParser();
      }
      return transientImageMessageParser;
  }

}
