package com.qualeto.android.model.domain;

public class MeterTable {
	private float decibelResolution;
	private float scaleFactor;

	private float minDecibels;
	private int size;
	private float root;

	private float[] table;

	/**
	 * Example: minDecibels -80 and size 401 give a resolution of -0.2 dB per slot and a
	 * scaleFactor of -5. A level of -10 dB times scaleFactor then lands at index 50.
	 */
	public MeterTable(float minDecibels, int size, float root) {
		this.minDecibels = minDecibels;
		this.size = size;
		this.root = root;
		// A size of 1 divides by zero here, making the resolution infinite.
		decibelResolution = minDecibels / (size - 1);
		scaleFactor = 1.0f / decibelResolution;
		calculate();
	}

	/**
	 * Null when minDecibels is zero or more, because calculate then builds no table.
	 */
	public float[] getTable() {
		return table;
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	// sets up the table of amplitude level values
	private void calculate() {

		// Not the fastest code, but it only get run once.

		if (!(minDecibels >= 0)) {
			// The table() is calculated by
			// 1) finding the minimum amplitude value (a number between 0 and 1)
			// 2) scaling that minimum down to 0; everything less than that
			// becomes 0
			// 3) scaling the range from minimum..1 up to 0..1
			// 4) raising the scaled value to a "root()" power
			//
			// The root() causes the lower amplitude values to be boosted up so
			// they are more easily visible in the bitmap
			//

			// NOTE: we're not boosting the lowest amplitudes by using
			// "1 - root"
			// instead we're using a non-linear scale which has the most
			// discrimination amont the lower amplitude values. Since you may be
			// adjusting the spread (by changing the root) you wan't well
			// distributed values regardless of the root.

			table = new float[size];

			double minAmp = decibelToAmp(minDecibels);
			double ampRange = 1.0 - minAmp;
			double invAmpRange = 1.0 / ampRange;
			double rroot = 1.0f / root;
			float val = 0;
			for (int i = 0; i < size; i++) {
				double decibels = i * decibelResolution;
				double amp = decibelToAmp(decibels);
				// Slot 0 (0 dB, amplitude 1) maps to 1. The last slot (minDecibels) maps to 0.
				double adjAmp = (amp - minAmp) * invAmpRange;

				val = (float) (Math.pow(adjAmp, rroot));
				table[i] = val;
			}
		}
	}

	private double decibelToAmp(double db) {
		// Converts decibels to amplitude: -20 dB gives 0.1, and 0 dB gives 1.
		return Math.pow(10.0, 0.05 * db);
	}
}
