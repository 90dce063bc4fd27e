/*
 * Holds one process-wide bearing value, read and written under a shared lock so threads see the
 * latest value set.
 */
package com.braronix.trackalia.lite;

public  abstract class GlobalData  {
	private static final Object lock = new Object();
	private static float bearing = 0;

	public static void setBearing(float b){
		synchronized(lock){
			bearing = b;
		}
	}

	public static float getBearing(){
		synchronized(lock){
			return bearing;
		}
	}
}
