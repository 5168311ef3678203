package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (an ad service, not rebuilt): the one result code that the
 * ad SDK compares against.
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}
