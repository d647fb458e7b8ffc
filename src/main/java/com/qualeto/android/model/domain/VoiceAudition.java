/*
 * Voice effect presets, each with a label, a background color resource, a pitch shift and a tempo
 * factor, read through plain accessors.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.mimi.R;

public enum VoiceAudition {

    /**
     * DEFAULT uses 0 in place of a color resource, with pitch 0 and tempo 1. FAST is the only
     * entry with a tempo other than 1.
     */
    DEFAULT("原声", 0, 0f, 1f),
    TIANMEI("甜美", R.color.voice_audition_bg_tianmei, 0.6f, 1f),
    MINGLIANG("明亮", R.color.voice_audition_bg_mingliang, 0.3f, 1f), // 比甜美轻
    HUNHOU("浑厚", R.color.voice_audition_bg_hunhou, -0.3f, 1f), 
    FAST("快语速", R.color.voice_audition_bg_fast, 0.6f, 1.6f);
    
    private String desc;
    private int colorResId;
    private float pitch;
    private float tempo;
    
    VoiceAudition(String desc, int colorResId, float pitch, float tempo) {
        this.desc = desc;
        this.colorResId = colorResId;
        this.pitch = pitch;
        this.tempo = tempo;
    }

    public String desc() {
        return desc;
    }
    
    public int colorResId() {
        return this.colorResId;
    }

    public float pitch() {
        return pitch;
    }
    
    public float tempo() {
        return tempo;
    }
}
