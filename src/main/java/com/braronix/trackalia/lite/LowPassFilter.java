/*
 * One exponential smoothing step for sensor readings: the result lies between the previous value
 * and the new reading, ALPHA of the way toward the reading.
 */
package com.braronix.trackalia.lite;

/**
 * Smooths the compass sensor values: each reading moves the previous value a fraction ALPHA
 * towards the new one.
 */
public class LowPassFilter {

	private static final float ALPHA = 0.2f;

	/**
	 * Returns prev + ALPHA * (input - prev) for each value; prev is left as it is.
	 */
	public static float[] filter(float[] input, float[] prev) {
		// prev must be at least as long as input or prev[i] throws. e.g. prev 10 and input 20 give
		// 10 + 0.2 * 10 = 12.
		float[] output = new float[input.length];
		for (int i = 0; i < input.length; i++) {
			output[i] = prev[i] + ALPHA * (input[i] - prev[i]);
		}
		return output;
	}
}
