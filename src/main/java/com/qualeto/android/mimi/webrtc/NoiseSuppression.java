/*
 * Declares native noise-suppression calls on 16-bit PCM buffers, backed by the WebRTC_NS library
 * that loads when the class initializes.
 */
package com.qualeto.android.mimi.webrtc;

public class NoiseSuppression {
  public static native int setPolicy(int policy);
  public static native int init();
  public static native int create();
  public static native int free();
  public static native int process(short[] pcm, short[] pcmOut, int length);

  static {
      System.loadLibrary("WebRTC_NS");
  }

}
