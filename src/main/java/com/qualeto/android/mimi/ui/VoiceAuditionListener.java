package com.qualeto.android.mimi.ui;

import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;

/**
 * voice audition playback callbacks
 */
public interface VoiceAuditionListener {

  /**
   * trigger when voice audition has been stopped
   */
  void onStop();

  /**
   * trigger when voice audition start to play
   */
  void onAuditionPlay(VoiceAudition audition, String filePath, long duration);

  /**
   * trigger when voice audition has been paused
   */
  void onPause();
}
