/*
 * Keeps one process-wide controller for speakerphone and audio mode. It records the device's mode
 * and speaker state when first created, so that release can restore them. Callers say whether a
 * call is active and whether the speaker is wanted. updateSpeaker combines the two, and
 * applySpeaker pushes the mode, the speaker state and the stream choice to the AudioManager. The
 * chosen stream is cached in streamType for playback code.
 */
package com.qualeto.android.mimi.models.support;

import android.content.Context;
import android.media.AudioManager;

import com.qualeto.android.mimi.app.MainApplication;

public class AudioRouteManager {
    private AudioManager audioManager;
    
    private int originalMode;
    private boolean originalSpeakerOn;
    
    private boolean inCall;
    private boolean speakerRequested;
    
    private int streamType = -1;
    
    private static AudioRouteManager instance;
    
    private AudioRouteManager() {
        audioManager = (AudioManager) MainApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        originalMode = audioManager.getMode();
        originalSpeakerOn = audioManager.isSpeakerphoneOn();
    }
    
    public static AudioRouteManager getInstance() {
        if (null == instance) {
            instance = new AudioRouteManager();
        }
        
        return instance;
    }
    
    /**
     * Restores the captured mode and speaker state. Nulling audioManager makes later applySpeaker
     * calls return without touching the device, and clearing instance lets the next getInstance
     * build a new manager that captures fresh originals.
     */
    public void release() {
        synchronized(this) {
            if (null != audioManager) {
                audioManager.setMode(originalMode);
                audioManager.setSpeakerphoneOn(originalSpeakerOn);
                audioManager = null;
                instance = null;
            }
        }
    }
    
    public boolean isInCall() {
        return inCall;
    }
    
    public void setInCall(boolean inCall) {
        this.inCall = inCall;
        updateSpeaker();
    }
    
    public boolean isSpeakerRequested() {
        return speakerRequested;
    }
    
    /**
     * While a call is active the request is only stored; a later setInCall(false) applies it
     * through updateSpeaker.
     */
    public void setSpeakerRequested(boolean speaker) {
        speakerRequested = speaker;
        if (!inCall) {
            updateSpeaker();
        }
    }
    
    /**
     * The speaker is turned on only outside a call and only when requested: inCall=false with
     * requested=true gives true, and inCall=true always gives false.
     */
    public void updateSpeaker() {
        applySpeaker(!inCall && speakerRequested);
    }
    
    public int getStreamType() {
        // -1 means no stream has been chosen yet, so the first read derives it from the current
        // speaker request.
        if (-1 == streamType) {
            updateStreamType(speakerRequested);
        }
        return streamType;
    }
    
    public void updateStreamType(boolean speaker) {
        streamType = (speaker || inCall) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    }
    
    public void applySpeaker(boolean speaker) {
        synchronized(this) {
            if (null == audioManager) {
                return;
            }
            // Speaker or call uses MODE_NORMAL with STREAM_MUSIC; earpiece playback outside a call
            // switches to MODE_IN_COMMUNICATION with STREAM_VOICE_CALL.
            int mode = (speaker || inCall) ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
            audioManager.setSpeakerphoneOn(speaker);
            audioManager.setMode(mode);
            updateStreamType(speaker);
            // Writes the current volume back to the newly chosen stream, with the flag that
            // suppresses sound and vibration feedback.
            int currentVolume = audioManager.getStreamVolume(streamType);
            audioManager.setStreamVolume(streamType, currentVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
}
