// Stand-in for the native AMR-NB encoder (com.hikvh.media.amr.AmrEncoder, an opencore-amr binding) that
// no registry serves: it can't compress speech, so each 20 ms frame of 160 samples comes out as a
// well-formed AMR "no data" frame (one byte, 0x7C). The file stays a valid AMR file of the recording's
// length, but its sound is silence.
package com.hikvh.media.amr;

public class AmrEncoder {
	/** The AMR-NB modes; the ordinal is the mode number (MR122: 7, 12.2 kbit/s). */
	public enum Mode {
		MR475, MR515, MR59, MR67, MR74, MR795, MR102, MR122
	}

	private static final byte NO_DATA_FRAME = 0x7C;
	private static boolean started;

	public static void init(int dtx) {
		started = true;
	}

	/**
	 * @return the number of bytes written to out
	 */
	public static int encode(int mode, short[] in, byte[] out) {
		if (!started) {
			throw new IllegalStateException("AmrEncoder.init was not called");
		}
		if (mode < 0 || mode >= Mode.values().length || in == null || in.length != 160 || out == null || out.length < 1) {
			throw new IllegalArgumentException("a frame is 160 samples, in one of the AMR-NB modes");
		}
		out[0] = NO_DATA_FRAME;
		return 1;
	}

	public static void exit() {
		started = false;
	}
}
