/*
 * Keeps one shared wrapper around the system AudioManager that routes playback to the speaker, the
 * earpiece stream or a headset. Construction records the user's audio mode and speakerphone state.
 * reset() writes them back and drops the shared instance, so the next getInstance() captures the
 * state afresh. setHeadsetOn and setSpeakerphoneOn store flags and call updateAudioMode, which
 * sets the mode, the speakerphone and the stream type together; getAudioStreamType tells players
 * which stream to use.
 */
package com.qualeto.android.model.helper;

import android.content.Context;
import android.media.AudioManager;

import com.qualeto.android.config.MainApplication;

/**
 * <p>音频管理器的辅助类</p>
 */
public class AudioManagerHelper {

    /**
     * 不指定使用 {@link AudioManager#STREAM_MUSIC} 还是 {@link AudioManager#STREAM_VOICE_CALL}
     */
    private static final int NOT_SPECIFIED = -1;

    /**
     *
     * 耳机的插入和拔出有3种方式：FOR_MEDIA、FOR_RECORD、FOR_COMMUNICATION，是Android 4.2的新增内容，
     * 为MODE_IN_COMMUNICATION模式服务，
     * FOR_COMMUNICATION标记的耳机拔插时，会接收到MICROPHONE、SPEAKER_PHONE、HEARSET广播。
     * 对于模拟耳机的拔插，只会收到STATE_HEADSET_UNPLUGGED和STATE_HEADSET_PLUGGED Intent广播，
     * 此时耳机是作为插拔IOS耳机的唯一指标.
     */
    private boolean speakerphoneOn;
    private boolean headsetOn;

    private int audioStreamType = NOT_SPECIFIED;

    private AudioManager audioManager;
    private int userMode;
    private boolean userSpeakerphoneOn;

    private static AudioManagerHelper instance;

    /**
     * 构造方法的调用，一定要使用单例
     */
    private AudioManagerHelper() {
        this.audioManager = (AudioManager) MainApplication.context.getSystemService(Context.AUDIO_SERVICE);
        this.userMode = audioManager.getMode();
        this.userSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    }

    /**
     * <p>获取 音频管理器的辅助类</p>
     */
    public static AudioManagerHelper getInstance() {
        if (instance == null) {
            instance = new AudioManagerHelper();
        }

        return instance;
    }

    /**
     * <p>复原 {@link #audioManager} 的原始状态</p>
     * <p>使用完毕，一定要使用</p>
     */
    public void reset() {
        // After reset this object holds no AudioManager, so any later call that locks on or uses
        // it fails; callers must take a new object from getInstance().
        synchronized (audioManager) {
            audioManager.setMode(userMode);
            audioManager.setSpeakerphoneOn(userSpeakerphoneOn);

            this.audioManager = null;
            instance = null;
        }
    }

    public boolean isHeadsetOn() {
        return headsetOn;
    }

    public void setHeadsetOn(boolean headsetOn) {
        this.headsetOn = headsetOn;
        updateAudioMode();
    }

    public boolean isSpeakerphoneOn() {
        return speakerphoneOn;
    }

    public void setSpeakerphoneOn(boolean speakerphoneOn) {
        this.speakerphoneOn = speakerphoneOn;

        // With a headset plugged in, the speaker choice is stored but not applied; updateAudioMode
        // ignores it until the headset is removed.
        if (!headsetOn) {
            updateAudioMode();
        }
    }

    /**
     * <p>更新 audio mode</p>
     */
    public void updateAudioMode() {
        // The speaker counts only without a headset: with the headset on this passes false,
        // whatever speakerphoneOn holds.
        updateAudioMode(!headsetOn && speakerphoneOn);
    }

    public int getAudioStreamType() {
        if (audioStreamType == NOT_SPECIFIED) {
            setAudioStreamType(speakerphoneOn);
        }

        return audioStreamType;
    }

    public void setAudioStreamType(boolean isSpeakerphoneOn) {
        audioStreamType = (isSpeakerphoneOn || headsetOn) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }

    /**
     * <p>更新 speaker phone on or off</p>
     */
    public void updateAudioMode(boolean isSpeakerphoneOn) {
        synchronized (audioManager) {
            // Speaker or headset selects MODE_NORMAL with STREAM_MUSIC; otherwise the mode is
            // MODE_IN_COMMUNICATION with STREAM_VOICE_CALL.
            int mode = (isSpeakerphoneOn || headsetOn) ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;

            audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
            audioManager.setMode(mode);

            setAudioStreamType(isSpeakerphoneOn);

            // Sets the chosen stream to its own current volume, with a flag that keeps the change
            // from playing a sound or vibrating.
            audioManager.setStreamVolume(audioStreamType, audioManager.getStreamVolume(audioStreamType),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

}
