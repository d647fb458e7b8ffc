/*
 * Plays a recorded voice file with an audition's pitch and tempo applied, keeping each variant as
 * a file next to the source. playSample plays an existing variant at once; otherwise it feeds the
 * source samples to the inherited soundTouchThread and asks it to write the result, and
 * handleThreadMessage converts and plays that file when message 7 arrives.
 */
package com.qualeto.android.model.domain;

import android.os.Message;

import com.qualeto.android.controller.MediaPlayCallback;
import com.qualeto.android.soundtouch.AmrConverter;
import com.qualeto.android.soundtouch.RecordClient;
import com.qualeto.android.soundtouch.Settings;
import com.qualeto.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditionRecordClient extends RecordClient {
    private static final Logger logger = LoggerFactory.getLogger(AuditionRecordClient.class);
    /**
     * Path of the variant being produced, read again when the completion message arrives.
     */
    private String sampleFilePath;

    @Override
    protected void handleThreadMessage(Message msg) {
        switch (msg.what) {
            // Must stay equal to the value passed to writeFile in playSample.
            case 7:
                AmrConverter.convert(this.sampleFilePath, Settings.AMR_ENCODER_PATH);
                this.play(this.sampleFilePath, this.callback);
                break;
        }
    }

    public String playSample(String filePath, VoiceAudition voiceAudition, MediaPlayCallback callback) {
        this.callback = callback;
        this.sampleFilePath = convertFilePath(filePath, voiceAudition.name());
        File sampleFile = new File(sampleFilePath);
        if (sampleFile.exists()) {
            this.play(this.sampleFilePath, callback);
            return this.sampleFilePath;
        }

        File f = new File(filePath);
        try {// apply the audition's pitch and tempo, then save; playback starts once saving reports back
            byte[] bytes = FileUtils.readFileToByteArray(f);
            short[] buf = Utils.byteToShortSmall(bytes);
            LinkedList<byte[]> wavDatas = soundTouchThread.getEncodedChunks();
            // The shared chunk list is cleared so data from an earlier run is not written into
            // this file.
            wavDatas.clear();
            soundTouchThread.setPitch(voiceAudition.pitch());
            soundTouchThread.setTempo(voiceAudition.tempo());
            soundTouchThread.processSamples(wavDatas, buf);
            soundTouchThread.writeFile(this.sampleFilePath, 7);
        } catch (IOException e) {
            logger.warn(e.toString(), e);
        }
        return this.sampleFilePath;
    }

    /**
     * Inserts "-" and the given name before every occurrence of the suffix; a path without the
     * suffix comes back unchanged, so playSample then finds the source file itself and plays it as
     * is.
     */
    private String convertFilePath(String filePath, String replaceName) {
        return filePath.replace(Settings.FILE_SUFFIX, "-" + replaceName + Settings.FILE_SUFFIX);
    }
}
