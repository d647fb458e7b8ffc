/*
 * Builds paths under the app cache root: the chat voice folder, its .nomedia marker and the AMR
 * encoder's temp file; each call recomputes them.
 */
package com.qualeto.android.soundtouch;

import com.qualeto.android.mimi.app.MainApplication;
import com.qualeto.android.mimi.models.support.FileCache;

public class VoicePaths {
    public static String AMR_SUFFIX = ".amr";
    public static String NOMEDIA_NAME = ".nomedia";

    /**
     * Ends with a slash so file names can be appended directly.
     */
    public static String getVoiceDir() {
        return FileCache.getCacheRoot(MainApplication.getInstance()) + "/chat_voice/";
    }

    public static String getNoMediaFile() {
        return getVoiceDir() + NOMEDIA_NAME;
    }

    public static String getEncoderTempFile() {
        return getVoiceDir() + "amr_encoder.amr";
    }
}
