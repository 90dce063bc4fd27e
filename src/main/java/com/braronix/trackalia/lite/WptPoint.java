package com.braronix.trackalia.lite;

/**
 * A waypoint found under a tap on the map. MyOverlaysOsm only declares a list of them.
 */
public class WptPoint {
}
