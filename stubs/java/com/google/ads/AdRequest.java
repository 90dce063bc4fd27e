/*
 * Stand-in for the old AdMob SDK's AdRequest, which can't be had here: it asks for no ad.
 */
package com.google.ads;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Ignores the device here, while the AdMob SDK records it so that test ads are served to it.
	 */
	public void addTestDevice(String device) {
	}
}
