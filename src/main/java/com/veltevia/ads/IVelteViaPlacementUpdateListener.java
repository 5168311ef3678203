package com.veltevia.ads;

/**
 * Told when a placement's ad data changes on a reload; adData is null when the placement is gone.
 */
public interface IVelteViaPlacementUpdateListener {
	/**
	 * Listeners are kept per placement and host hash; removal needs the same pair.
	 */
	void placementUpdated(String placementID, VelteViaAdData adData);
}
