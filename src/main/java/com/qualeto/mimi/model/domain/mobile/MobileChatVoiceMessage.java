/*
 * Represents a user chat message that carries one voice clip, with the sender data passed to the
 * parent user-message class. The clip can be replaced later through setVoice.
 */
package com.qualeto.mimi.model.domain.mobile;

import java.util.Date;

public class MobileChatVoiceMessage  extends MobileChatUserMessage{
    private static final long serialVersionUID = 7067834182061001699L;
    private MobileVoice voice;

    public MobileChatVoiceMessage() {
    }

    /**
     * The last argument, epicOn, is passed into the parent's vip flag.
     */
    public MobileChatVoiceMessage(String messageKey, MobileVoice voice, MobileScopedUser user, Date createTime, boolean fromLoginUser, String localId,boolean epicOn) {
        super(messageKey, user, createTime, fromLoginUser, localId,epicOn);
        this.voice = voice;
    }

    public MobileVoice getVoice() {
        return voice;
    }

    public void setVoice(MobileVoice voice) {
        this.voice = voice;
    }

    @Override
    public String toString() {
        return "MobileChatVoiceMessage [voice=" + voice + ", super="
                + super.toString() + "]";
    }

}
