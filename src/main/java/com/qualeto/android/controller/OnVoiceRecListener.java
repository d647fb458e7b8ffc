/*
 * Reports when a voice recording starts, is cancelled, or finishes with its file and duration.
 */
package com.qualeto.android.controller;

import com.qualeto.android.model.domain.VoiceAudition;

public interface OnVoiceRecListener
{
    void onStart();

    void onFinish(VoiceAudition voiceAudition, String filePath, long duration);

    void onCancel();
}
