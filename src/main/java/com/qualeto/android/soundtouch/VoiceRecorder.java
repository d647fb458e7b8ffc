/*
 * Captures 8 kHz mono 16-bit PCM from the microphone on its own thread and feeds the effect thread
 * through the shared queue. Reads that sum to zero at the start are dropped; after that each read
 * is amplified by 1.2 with clamping and a copy of its samples is queued. A second thread started
 * by run samples the same buffer about every 66 ms, turns its power into a level from 0 to 1 and
 * posts it as MSG_RECORDING_VOLUME_DECIBEL. requestStop ends both loops; progress and errors reach
 * the handler as MSG_RECORDING_* messages.
 */
package com.qualeto.android.soundtouch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.qualeto.android.mimi.models.entities.AppConfigModule;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoiceRecorder extends Thread {
    private static final Logger logger = LoggerFactory.getLogger(VoiceRecorder.class);

    // Number of entries in the meter table.
    private static int METER_TABLE_SIZE = 8000 / 20;

    private volatile boolean stopRequested = false;

    private static int SAMPLE_RATE = 8000;
    private static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT);
    private static float MIN_DB = -80f;
    private AppConfigModule.MeterTable meterTable;
    /**
     * Shared with meterTask, which reads whatever the latest read left in buffer.
     */
    private int readCount;
    private short[] buffer;
    private BlockingQueue<short[]> sampleQueue;

    private Handler handler;

    public VoiceRecorder(Handler handler, BlockingQueue<short[]> sampleQueue) {
        this.handler = handler;
        this.sampleQueue = sampleQueue;
        meterTable = new AppConfigModule.MeterTable(MIN_DB, METER_TABLE_SIZE, (float) 2);
    }

    public void requestStop() {
        stopRequested = true;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    private Runnable meterTask = new Runnable() {
        @Override
        public void run() {
            while (!stopRequested) { // running meter display
                try {
                    Thread.sleep(66); // roughly 15 times / second
                    // Before the first read buffer is null and readCount 0: no sample is touched,
                    // power is 0/0 = NaN, and the NaN level falls through both checks to table
                    // index 0.
                    Float level = computeMeterLevel(buffer, readCount);
                    handler.sendMessage(handler.obtainMessage(Settings.MSG_RECORDING_VOLUME_DECIBEL, level));
                } catch (InterruptedException e) {
                    logger.warn(e.toString(), e);
                }
            }
        }
    };

    @Override
    public void run() {
        // The meter thread ends only on requestStop, even when recording fails below.
        new Thread(meterTask).start();
        AudioRecord recorder = null;
        try {
            buffer = new short[BUFFER_SIZE];
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT, BUFFER_SIZE);
            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.startRecording();
                // MSG_RECORDING_START is sent here and again when the first sound arrives.
                handler.obtainMessage(Settings.MSG_RECORDING_START).sendToTarget();
                boolean skippingSilence = true;
                while (!stopRequested) {
                    readCount = recorder.read(buffer, 0, buffer.length);
                    // skip leading silence until the first non-zero samples arrive
                    if (skippingSilence) {
                        // Signed samples are summed, so a read of 5 and -5 also counts as silent,
                        // as does a read that returns nothing.
                        double sum = 0;
                        for (int idx = 0; idx < readCount; idx++) {
                            sum += buffer[idx];
                        }
                        if (sum == 0) {
                            continue;
                        } else {
                            handler.obtainMessage(Settings.MSG_RECORDING_START).sendToTarget();
                            skippingSilence = false;
                        }
                    }
                    for (int idx = 0; idx < buffer.length; idx++) {
                        // This is a 1.2x gain clamped to the short range: 30000 becomes 36000,
                        // which is held at 32767.
                        buffer[idx] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, buffer[idx] * 1.2));
                    }
                    // A copy of readCount samples is queued because buffer is reused by the next
                    // read; a negative readCount makes this throw, which ends recording with
                    // MSG_RECORDING_EXCEPTION.
                    short[] samples = new short[readCount];
                    System.arraycopy(buffer, 0, samples, 0, readCount);
                    sampleQueue.add(samples);
                }
                // The stop message goes out before the AudioRecord is stopped and released.
                handler.sendEmptyMessage(Settings.MSG_RECORDING_STOP);
                recorder.stop();
            } else {
                handler.sendEmptyMessage(Settings.MSG_RECORDING_STATE_ERROR);
            }
        } catch (Exception e) {
            handler.sendEmptyMessage(Settings.MSG_RECORDING_EXCEPTION);
        } finally {
            try {
                // If the AudioRecord could not be built, recorder is null here, the exception is
                // swallowed and MSG_RECORDING_RELEASE is not sent.
                recorder.release();
                handler.sendEmptyMessage(Settings.MSG_RECORDING_RELEASE);
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Sums the readCount samples read and divides by readCount. Full-scale samples give about
     * 90.3 dB, and an all-zero buffer gives negative infinity.
     */
    private double computePowerDb(short[] buffer, int readCount) {
        // Adds the squares of the samples, so power is their mean square: samples all 100 give
        // 10000, which is 40 dB.
        long carry = 0;
        for (int idx = 0; idx < readCount; idx++) {
            double smpl = buffer[idx];
            carry += smpl * smpl;
        }
        double power = (double) carry / readCount;
        //currently we keep it downto -80db and forward up to 0db
        return 10d * Math.log10(power);
    }

    private float computeMeterLevel(short[] buf, int len) {
        float level = (float) computePowerDb(buf, len);
        // Shifting by -80 maps 40 dB to -40, which is looked up in the table; full scale (about
        // 90.3 dB) lands above 0 and gives 1.0, and silence (negative infinity) gives 0.
        level += MIN_DB;
        float ret;

        if (level < MIN_DB) {
            ret = 0;
        } else if (level >= 0) {
            ret = 1.0f;
        } else {
            int index = (int) (meterTable.getScaleFactor() * level);
            ret = meterTable.getTable()[index];
        }
        return ret;
    }
}
