package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services (an ad service, not rebuilt): reports the services as available.
 */
public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS; Play services' check can report the services missing.
		return ConnectionResult.SUCCESS;
	}
}
