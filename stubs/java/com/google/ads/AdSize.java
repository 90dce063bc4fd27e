/*
 * Stand-in for the old AdMob SDK's AdSize, which can't be had here.
 */
package com.google.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	/**
	 * The SDK's AdSize exposes its size through getWidth and getHeight; this stub keeps it in
	 * package-private fields only.
	 */
	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
