// Stand-in for the native SoundTouch library's Java binding (JNISoundTouch, libsoundtouch), which no
// registry serves for this machine: it takes the pitch and tempo settings but changes nothing, handing
// the samples back as they came.
package com.qualeto.android.soundtouch;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNISoundTouch {
	private static final Logger LOG = LoggerFactory.getLogger(JNISoundTouch.class);

	private short[] pending = new short[0];

	public void setSampleRate(int sampleRate) {
	}

	public void setChannels(int channels) {
	}

	public void setPitchOctaves(float pitch) {
		LOG.debug("pitch {} octaves asked for; the sound is kept as it is", pitch);
	}

	public void setTempo(float tempo) {
		LOG.debug("tempo {} asked for; the sound is kept as it is", tempo);
	}

	public void setRateChange(float rateChange) {
	}

	public synchronized void putSamples(short[] samples, int count) {
		int old = pending.length;
		pending = Arrays.copyOf(pending, old + count);
		System.arraycopy(samples, 0, pending, old, count);
	}

	/** All the samples put in since the last call; an empty array when there are none. */
	public synchronized short[] receiveSamples() {
		short[] out = pending;
		pending = new short[0];
		return out;
	}
}
