package com.qualeto.android.soundtouch;

import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.qualeto.android.controller.MediaPlayCallback;
import com.qualeto.android.model.domain.VoiceAudition;
import com.qualeto.android.model.helper.AudioManagerHelper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The older generation's recorder and player, as the newer VoicePlayer: a RecordThread feeds a
 * VoiceEffectThread through a shared queue, and finished files play through MediaPlayer. Files
 * are kept under Settings.RECORDING_PATH, where the older chat code reads them.
 */
public class RecordClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	private static final Logger logger = LoggerFactory.getLogger(RecordClient.class);

	private boolean playing;
	private MediaPlayer mediaPlayer;
	private RecordThread recordThread;
	protected VoiceEffectThread soundTouchThread;
	private Handler callbackHandler;
	private String recFilePath;
	protected MediaPlayCallback callback;

	protected BlockingQueue<short[]> recordQueue = new LinkedBlockingQueue<short[]>();

	/**
	 * A copy of each thread message goes to the callback handler before the subclass hook runs.
	 */
	protected Handler threadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (callbackHandler != null) {
				callbackHandler.sendMessage(callbackHandler.obtainMessage(msg.what, msg.obj));
			}
			handleThreadMessage(msg);
		}
	};

	public RecordClient() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = new File(Settings.RECORDING_PATH);
			if (!dir.isDirectory()) {
				dir.mkdirs();
			}
			File nomedia = new File(Settings.NO_MEDIA_FILE_PATH);
			if (!nomedia.exists()) {
				try {
					nomedia.createNewFile();
				} catch (IOException e) {
					logger.warn("Fail to create file : " + Settings.NO_MEDIA_FILE_PATH, e);
				}
			}
		}
		soundTouchThread = new VoiceEffectThread(threadHandler, recordQueue);
	}

	// Hook for subclasses; called for every message from the record and sound touch threads.
	protected void handleThreadMessage(Message msg) {

	}

	public void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	public void start(VoiceAudition voiceAudition) {
		recFilePath = Settings.RECORDING_PATH + System.currentTimeMillis() + Settings.FILE_SUFFIX;
		recordThread = new RecordThread(threadHandler, recordQueue);
		recordThread.start();
		final String outputPath = recFilePath;
		soundTouchThread = new VoiceEffectThread(threadHandler, recordQueue) {
			@Override
			public String getOutputPath() {
				return outputPath;
			}
		};
		soundTouchThread.setPitch(voiceAudition.pitch());
		soundTouchThread.setTempo(voiceAudition.tempo());
		soundTouchThread.start();
	}

	public void stop(boolean save) {
		recordThread.stopRecording();
		soundTouchThread.finish(save);
	}

	public boolean isRecording() {
		return recordThread != null && !recordThread.isStopped();
	}

	public String getRecFilePath() {
		return recFilePath;
	}

	public void play(String path, MediaPlayCallback callback) {
		stopPlay();
		this.callback = callback;
		playing = true;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManagerHelper.getInstance().getAudioStreamType());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			logger.warn(e.toString(), e);
			stopPlay();
			callback.onException(e);
		}
	}

	/**
	 * A stop is reported once, as onStop; a finished file reports onFinish instead.
	 */
	public void stopPlay() {
		if (mediaPlayer != null) {
			releasePlayer(mediaPlayer);
			if (callback != null) {
				callback.onStop();
				callback = null;
			}
		}
	}

	public boolean isPlaying() {
		return playing || (mediaPlayer != null && mediaPlayer.isPlaying());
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

	private void releasePlayer(MediaPlayer mp) {
		if (callbackHandler != null) {
			callbackHandler.sendEmptyMessage(Settings.MSG_PLAYER_COMPLETION);
		}
		if (mp.isPlaying()) {
			mp.stop();
		}
		mp.release();
		mediaPlayer = null;
		playing = false;
	}
}
