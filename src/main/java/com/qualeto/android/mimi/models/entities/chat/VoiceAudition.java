/*
 * Lists the voice presets for audition. Each one pairs a label with a background color resource, a
 * pitch shift and a tempo factor.
 */
package com.qualeto.android.mimi.models.entities.chat;

import com.qualeto.android.mimi.R;

/**
 * 语音试听
 *
 */
public enum VoiceAudition {

    /**
     * DEFAULT passes 0 where the other constants pass an R.color resource, and it has pitch 0.0
     * and tempo 1.0. FAST combines a pitch of 0.6 with a tempo of 1.6.
     */
    DEFAULT("原声",0, 0.0f, 1.0f), //原声
    TIANMEI("甜美",R.color.voice_audition_bg_tianmei, 0.6f, 1.0f), //甜美
    MINGLIANG("明亮",R.color.voice_audition_bg_mingliang, 0.3f, 1.0f), //明亮
    HUNHOU("浑厚",R.color.voice_audition_bg_hunhou, -0.3f, 1.0f), //浑厚
    FAST("快语速",R.color.voice_audition_bg_fast, 0.6f, 1.6f); //快语速
    private String desc;
    
    private int colorResId;
    
    private float pitch;
    
    private float tempo;
    
    VoiceAudition(String desc, int colorResId, float pitch, float tempo)
    {
    	this.desc = desc;
    	this.colorResId = colorResId;
        this.pitch = pitch;
        this.tempo = tempo;
    }
    
    public String desc()
    {
        return desc;
    }
    
    public int colorResId()
    {
    	return colorResId;
    }
    
    public float pitch(){
        return pitch;
    }
    
    public float tempo(){
        return tempo;
    }
}
