/*
 * Consumes blocks of 8 kHz mono PCM from a queue filled by another thread, runs each through
 * SoundTouch to change pitch and tempo, and keeps the output as a list of byte chunks. finish sets
 * the stop flag, yet run goes on until the queue is empty. It then either writes every chunk, as
 * raw PCM bytes, to the output path and posts MSG_FILE_SAVE_SUCCESS, or posts MSG_FILE_SAVE_CANCEL
 * without writing. setOutputName must be called before run ends, since the path is built from it.
 */
package com.qualeto.android.soundtouch;

import android.os.Handler;

import com.qualeto.android.mimi.util.AppUtils;

import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceEffectThread extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(VoiceEffectThread.class);

    private String outputName;
    private Handler handler;
    private BlockingQueue<short[]> sampleQueue;

    private JNISoundTouch soundTouch;
    private LinkedList<byte[]> encodedChunks;
    /**
     * volatile so the loop in run sees a stop set by finish from another thread.
     */
    private volatile boolean stopRequested = false;

    /**
     * Not volatile, but finish writes it before the volatile stopRequested, so once run sees the
     * stop it also sees this value.
     */
    private boolean saveOnStop = false;

    public VoiceEffectThread(Handler handler, BlockingQueue<short[]> sampleQueue) {
        encodedChunks = new LinkedList<byte[]>();
        this.handler = handler;
        this.sampleQueue = sampleQueue;
        soundTouch = new JNISoundTouch();
        // Matches the recorder's 8 kHz mono input; 0 octaves, tempo 1.0 and rate change 0 leave
        // the sound unchanged until setPitch or setTempo.
        soundTouch.setSampleRate(8000);
        soundTouch.setChannels(1);
        soundTouch.setPitchOctaves(0.0f);
        soundTouch.setTempo(1.0f);
        soundTouch.setRateChange(0.0f);
    }

    public void finish(boolean save) {
        saveOnStop = save;
        stopRequested = true;
    }

    public void setPitch(float pitch) {
        soundTouch.setPitchOctaves(pitch);
    }

    public void setTempo(float tempo) {
        soundTouch.setTempo(tempo);
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getOutputPath() {
        // A name of "123" gives the voice folder plus "123.amr"; with no name set the file becomes
        // "null.amr".
        return VoicePaths.getVoiceDir() + outputName + VoicePaths.AMR_SUFFIX;
    }

    /**
     * Returns the live list that run fills, not a copy.
     */
    public LinkedList<byte[]> getEncodedChunks() {
        return encodedChunks;
    }

    public void processSamples(LinkedList<byte[]> chunkList, short[] samples) {
        soundTouch.putSamples(samples, samples.length);
        short[] returnedSamples;
        // Drains SoundTouch after each block; the last, empty result is still added as a
        // zero-length chunk, which writes nothing.
        do {
            returnedSamples = soundTouch.receiveSamples();
            byte[] sampleBytes = AppUtils.shortsToBytes(returnedSamples);
            chunkList.add(sampleBytes);
        } while (returnedSamples.length > 0);
    }

    public void writeFile(String file, int what) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            for (byte[] chunk : encodedChunks) {
                fos.write(chunk);
            }
            org.apache.commons.io.IOUtils.closeQuietly(fos);
            handler.sendEmptyMessage(what);
        } catch (Exception ex) {
            logger.warn(ex.toString(), ex);
            org.apache.commons.io.IOUtils.closeQuietly(fos);
            // A recording that could not be saved is reported as discarded, which the recording
            // screens take; any other failed write as MSG_FILE_EXCEPTION with the exception.
            handler.sendMessage(handler.obtainMessage(what == Settings.MSG_FILE_SAVE_SUCCESS
                    ? Settings.MSG_FILE_SAVE_CANCEL : Settings.MSG_FILE_EXCEPTION, ex));
        }
    }

    @Override
    public void run() {
        encodedChunks.clear();
        do {
            try {
                // The 100 ms timeout lets the loop recheck the stop flag when no samples arrive.
                short[] samples = sampleQueue.poll(100, TimeUnit.MILLISECONDS);
                if (samples != null) {
                    processSamples(encodedChunks, samples);
                }
            } catch (Exception e) {
                logger.warn(e.toString(), e);
            }
        } while (!stopRequested || sampleQueue.size() != 0);
        if (saveOnStop) {
            writeFile(getOutputPath(), Settings.MSG_FILE_SAVE_SUCCESS);
        } else {
            handler.sendEmptyMessage(Settings.MSG_FILE_SAVE_CANCEL);
        }
    }
}
