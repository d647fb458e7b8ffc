package com.qualeto.android.mimi.models;

import android.os.Message;

import com.qualeto.android.mimi.models.entities.chat.VoiceAudition;
import com.qualeto.android.mimi.ui.LoadCallback;
import com.qualeto.android.mimi.util.AppUtils;
import com.qualeto.android.soundtouch.AmrConverter;
import com.qualeto.android.soundtouch.Settings;
import com.qualeto.android.soundtouch.VoicePaths;
import com.qualeto.android.soundtouch.VoicePlayer;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditionSoundProcessor extends VoicePlayer {
	private final static Logger logger = LoggerFactory.getLogger(AuditionSoundProcessor.class);

	private String processedPath;

	@Override
	protected void onMessage(Message msg) {
		switch (msg.what) {
		// The code handed to startEncoding in processAudition; on it the encoded file is
		// converted and then played.
		case Settings.MSG_FILE_SAVE_AND_PLAY:
			AmrConverter.convert(processedPath);
			play(processedPath, callback);
			break;
		// The processed file could not be written.
		case Settings.MSG_FILE_EXCEPTION:
			callback.onFailure((Exception) msg.obj);
			break;
		}
	}

	/**
	 * Plays the voice with the given audition effect, encoding it first if the
	 * processed file does not exist yet.
	 *
	 * @param inputPath input file
	 * @param audition
	 * @param callback
	 * @return path of the processed file
	 */
	public String processAudition(String inputPath, VoiceAudition audition, LoadCallback callback) {
		// callback and processedPath are fields, so a second call before encoding finishes redirects
		// the pending playback.
		this.callback = callback;
		processedPath = insertSuffix(inputPath, audition.name());
		// An existing processed file is played directly without re-encoding.
		if (new File(processedPath).exists()) {
			play(processedPath, callback);
		} else {
			File input = new File(inputPath);
			try {
				short[] shorts = AppUtils.bytesToShorts(FileUtils.readFileToByteArray(input));
				LinkedList<byte[]> samples = processor.getEncodedChunks();
				// Clears samples left from an earlier run before the new input is fed in.
				samples.clear();
				processor.setPitch(audition.pitch());
				processor.setTempo(audition.tempo());
				processor.processSamples(samples, shorts);
				processor.writeFile(processedPath, Settings.MSG_FILE_SAVE_AND_PLAY);
			} catch (IOException e) {
				// On a read failure nothing plays and the callback is not called here, yet the
				// path is still returned.
				logger.warn(e.toString(), e);
			}
		}
		return processedPath;
	}

	private String insertSuffix(String input, String suffix) {
		// Turns name + AMR_SUFFIX into name-EFFECT + AMR_SUFFIX. An input without the suffix comes
		// back unchanged.
		return input.replace(VoicePaths.AMR_SUFFIX, "-" + suffix + VoicePaths.AMR_SUFFIX);
	}
}
