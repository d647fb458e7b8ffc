/*
 * Holds the storage paths and the Handler message codes shared by the recording code; RecordThread
 * sends the RECORDING codes as message what values.
 */
package com.qualeto.android.soundtouch;

import android.os.Environment;

public class Settings {
	/**
	 * Read from external storage once when the class loads; the other paths build on it, so
	 * AMR_ENCODER_PATH ends in /chat_voice/amr_encoder.amr.
	 */
	public static String SDCARD_PATH = Environment
			.getExternalStorageDirectory().toString();
	public static String RECORDING_PATH = SDCARD_PATH + "/chat_voice/";
	public static String FILE_SUFFIX = ".amr";
	public static String AMR_ENCODER_PATH = RECORDING_PATH + "amr_encoder"
			+ FILE_SUFFIX;
	public static String NO_MEDIA_FILE_PATH = RECORDING_PATH + ".nomedia";

	public static final int MSG_RECORDING_START = 1;
	public static final int MSG_RECORDING_STOP = 2;
	public static final int MSG_RECORDING_STATE_ERROR = 3;
	public static final int MSG_RECORDING_EXCEPTION = 4;
	public static final int MSG_RECORDING_RELEASE = 5;
	public static final int MSG_FILE_SAVE_SUCCESS = 6;
	public static final int MSG_FILE_SAVE_AND_PLAY = 7;
	public static final int MSG_FILE_SAVE_CANCEL = 8;
	public static final int MSG_FILE_EXCEPTION = 9;
	public static final int MSG_PLAYER_COMPLETION = 10;
	public static final int MSG_RECORDING_VOLUME_DECIBEL = 11;
}
