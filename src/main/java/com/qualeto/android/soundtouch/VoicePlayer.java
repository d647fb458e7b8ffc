/*
 * Runs voice recording with an effect and plays voice files. startAudition starts a VoiceRecorder
 * and a VoiceEffectThread sharing one sample queue and messageHandler, which passes each of their
 * messages on to the handler given to setHandler and then to onMessage; stopRecording asks both to
 * stop. Playback uses one MediaPlayer at a time: play releases any earlier one, prepares the new
 * one asynchronously and starts it once prepared. Each release goes through releasePlayer, which
 * posts MSG_PLAYER_COMPLETION; the callback gets onSuccess on stop, onFinish on completion or
 * onFailure when setup fails.
 */
package com.qualeto.android.soundtouch;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.models.support.AudioRouteManager;
import com.qualeto.android.mimi.ui.LoadCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoicePlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    private static final Logger logger = LoggerFactory.getLogger(VoicePlayer.class);
    /**
     * Set from play until release, covering the asynchronous prepare, when MediaPlayer.isPlaying
     * is still false.
     */
    private boolean playing;
    private MediaPlayer mediaPlayer;
    private VoiceRecorder recorder;
    protected VoiceEffectThread processor;
    private Handler handler;
    private String outputPath;
    protected LoadCallback callback;

    /**
     * One queue per player, reused by every audition it starts.
     */
    protected BlockingQueue<short[]> sampleQueue = new LinkedBlockingQueue<short[]>();
    /**
     * The no-argument Handler binds to the Looper of the thread building this player, so it must
     * be built on a thread that has one, and messages are handled there.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (handler != null) {
                // A copy with the same what and obj is sent, because the message being handled
                // cannot be sent again.
                Message message = handler.obtainMessage(msg.what, msg.obj);
                handler.sendMessage(message);
            }
            onMessage(msg);
        }
    };

    public VoicePlayer() {
        String status = Environment.getExternalStorageState();

        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(VoicePaths.getVoiceDir());
            // mkdir creates only the last folder, so the cache root must already exist.
            if (!dir.isDirectory()) {
                dir.mkdir();
            }
            File nomedia = new File(VoicePaths.getNoMediaFile());
            if (!nomedia.exists()) {
                try {
                    // The empty .nomedia file keeps the media scanner out of this folder.
                    nomedia.createNewFile();
                } catch (IOException e) {
                    logger.warn("Fail to create file : " + VoicePaths.getNoMediaFile(), e);
                }
            }
        }
    }

    // Hook for subclasses; called for every message from the recorder and processor threads.
    protected void onMessage(Message msg) {

    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startAudition(VoiceAudition audition) {
        // New threads on each call, since a Thread can be started only once.
        recorder = new VoiceRecorder(messageHandler, sampleQueue);
        recorder.start();
        processor = new VoiceEffectThread(messageHandler, sampleQueue);
        processor.setPitch(audition.pitch());
        processor.setTempo(audition.tempo());
        processor.setOutputName(String.valueOf(System.currentTimeMillis()));
        processor.start();
        outputPath = processor.getOutputPath();
    }

    /**
     * Needs a prior startAudition; before that recorder is null and this throws
     * NullPointerException.
     */
    public void stopRecording(boolean save) {
        recorder.requestStop();
        processor.finish(save);
    }

    public boolean isRecording() {
        return recorder != null && !recorder.isStopRequested();
    }

    public void play(String path, LoadCallback callback) {
        // An earlier playback is released first and its callback gets onSuccess.
        stop();
        this.callback = callback;
        playing = true;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioRouteManager.getInstance().getStreamType());
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            logger.warn(e.toString(), e);
            releasePlayer(mediaPlayer);
            callback.onFailure(e);
        }
    }

    public void stop() {
        if (mediaPlayer != null) {
            releasePlayer(mediaPlayer);
            if(callback != null) {
                callback.onSuccess();
                callback = null;
            }
        }
    }

    public boolean isPlaying() {
        return playing || (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    public String getOutputPath() {
        return outputPath;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer(mp);
        if (callback != null) {
            callback.onFinish();
            callback = null;
        }
    }

    // Release a MediaPlayer.
    private void releasePlayer(MediaPlayer mp) {
        // Sent on every release, whether by stop, completion or a failed setup.
        if (handler != null) {
            handler.sendEmptyMessage(Settings.MSG_PLAYER_COMPLETION);
        }
        if (mp.isPlaying()) {
            mp.stop();
        }
        mp.release();
        mediaPlayer = null;
        playing = false;
    }

}
