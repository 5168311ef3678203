package com.veltevia.ads;

/**
 * Availability of a placement's ad data or engagement flow.
 */
public enum AssetAvailability {
	UNAVAILABLE,
	LOADING,
	/**
	 * Loaded, but its assets are not downloaded yet, as when autodownload is off.
	 */
	NOT_LOADED,
	READY
}
