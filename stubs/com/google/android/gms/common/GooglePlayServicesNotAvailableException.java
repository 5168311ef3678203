package com.google.android.gms.common;

/**
 * Stand-in for Google Play services (an ad service, not rebuilt): thrown when the services are missing.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
