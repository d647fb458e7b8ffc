/*
 * Captures 16-bit mono microphone audio at 8000 Hz on its own thread, scales each sample by 1.2
 * and puts a copy of every read into a shared queue. A second thread, started from run, samples
 * the same buffer and len every 66 ms and posts a 0 to 1 volume level to the handler. The handler
 * also gets start, stop, state-error, exception and release messages, and stopRecording ends both
 * loops through one volatile flag.
 */
package com.qualeto.android.soundtouch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.qualeto.android.model.domain.MeterTable;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordThread extends Thread {
	private static final Logger logger = LoggerFactory
			.getLogger(RecordThread.class);
	private static int FREQUENCY = 8000;
	private static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Computed once when the class loads and used both as the AudioRecord buffer size and as the
	 * sample count of buffer.
	 */
	private static int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY,
			CHANNEL, ENCODING);

	private static float MIN_DECIBEL = -80;
	private static int METER_TABLE_SIZE = 400;

	private Handler handler;

	// 可用于判断录音线程是否销毁
	private volatile boolean setToStopped = false;

	private BlockingQueue<short[]> recordQueue;

	private MeterTable meterTable;
	private short[] buffer;
	private int len;
	/**
	 * Reads buffer and len as the recording loop leaves them, so each reported level reflects the
	 * latest read; an interrupt is logged and the loop keeps going until setToStopped is set.
	 */
	private Runnable volumeDecibelRunnable = new Runnable() {

		@Override
		public void run() {
			while (!setToStopped) {
				try {
					// 66 ms gives about 15 volume updates a second.
					Thread.sleep(66);
					handler.sendMessage(handler.obtainMessage(
							Settings.MSG_RECORDING_VOLUME_DECIBEL,
							getVolumeValue(buffer, len)));
				} catch (InterruptedException e) {
					logger.warn(e.toString(), e);
				}
			}
		}
	};

	public RecordThread(Handler handler,
			BlockingQueue<short[]> recordQueue) {
		this.handler = handler;
		this.recordQueue = recordQueue;

		meterTable = new MeterTable(MIN_DECIBEL, METER_TABLE_SIZE, 2.0f);
	}

	public void stopRecording() {
		setToStopped = true;
	}

	public boolean isStopped() {
		return setToStopped;
	}

	@Override
	public void run() {
		// The volume thread checks the same setToStopped flag, so stopRecording ends it together
		// with this loop.
		new Thread(volumeDecibelRunnable).start();

		AudioRecord audioRecord = null;
		int state;
		boolean isFirst;
		try {
			buffer = new short[bufferSize];
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					FREQUENCY, CHANNEL, ENCODING, bufferSize);
			state = audioRecord.getState();

			if (state == AudioRecord.STATE_INITIALIZED) {
				// 开始录音
				audioRecord.startRecording();
				// Sent here and again after the first non-silent block, so the receiver gets
				// MSG_RECORDING_START twice.
				handler.obtainMessage(Settings.MSG_RECORDING_START)
						.sendToTarget();
				isFirst = true;
				while (!setToStopped) {
					len = audioRecord.read(buffer, 0, buffer.length);
					if (isFirst) {
						// Startup blocks whose samples sum to zero are dropped without queuing;
						// isFirst stays true until a block sums to something else.
						double sum = 0;
						for (int i = 0; i < len; i++) {
							sum += buffer[i];
						}
						if (sum == 0) {
							// 跳过开始录音时的空数据
							continue;
						}
						// 收到第一段非空数据后再次通知
						handler.obtainMessage(Settings.MSG_RECORDING_START)
								.sendToTarget();
						isFirst = false;
					}

					// 调整音量
					for (int i = 0; i < buffer.length; i++) {
						// Scaling then clamping keeps values in short range: 30000 becomes 36000,
						// clamped to 32767; -1000 becomes -1200.
						buffer[i] = (short) Math.max(Short.MIN_VALUE,
								Math.min(Short.MAX_VALUE, buffer[i] * 1.2));
					}

					// A new array of len samples is queued because the next read overwrites
					// buffer.
					short[] data = new short[len];
					System.arraycopy(buffer, 0, data, 0, len);
					recordQueue.add(data);
				}
				// Reached only after stopRecording; the stop message goes out before the recorder
				// is stopped.
				handler.sendEmptyMessage(Settings.MSG_RECORDING_STOP);
				// 录音结束
				audioRecord.stop();
			} else {
				// 错误有 AudioRecord.STATE_UNINITIALIZED
				handler.sendEmptyMessage(Settings.MSG_RECORDING_STATE_ERROR);
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(Settings.MSG_RECORDING_EXCEPTION);
		} finally {
			try {
				// Any exception from release is swallowed, and then MSG_RECORDING_RELEASE is not
				// sent.
				audioRecord.release();
				handler.sendEmptyMessage(Settings.MSG_RECORDING_RELEASE);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 分贝换算
	 */
	private double getVolumeDecibel(short[] buffer, int len) {
		// Mean square of the first len samples in dB: samples of magnitude 100 give a mean of
		// 10000 and 40 dB.
		long v = 0;
		for (int i = 0; i < len; i++) {
			v += Math.pow(buffer[i], 2);
		}

		double mean = (double) v / len;

		// 将均方值转换为分贝
		return 10 * Math.log10(mean);
	}

	/**
	 * 由缓冲区数据计算出的分贝值,凡是小于 <code>MIN_DECIBEL</code>
	 * 都会返回0;<br>
	 * 凡是大于等于<code>0</code>都会返回<code>1</code>;<br>
	 * 中间的会在互转矩阵中查找返回值;
	 */
	private float getVolumeValue(short[] buffer, int len) {
		// The raw dB is shifted by -80, so a raw value below 0 (mean square under 1) gives 0, 80
		// or more gives 1, and values between go through meterTable; 40 raw dB becomes -40 here.
		float decibel = MIN_DECIBEL
				+ (float) getVolumeDecibel(buffer, len);

		if (decibel < MIN_DECIBEL) {
			return 0.0f;
		} else if (decibel >= 0) {
			return 1.0f;
		} else {
			final int index = (int) (meterTable.getScaleFactor() * decibel);
			return meterTable.getTable()[index];
		}
	}
}
