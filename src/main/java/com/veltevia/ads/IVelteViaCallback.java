package com.veltevia.ads;

/**
 * Receives the ad data of a placement, or null when there is none.
 */
public interface IVelteViaCallback {
	/**
	 * Unknown placements and failed loads are answered too, with null.
	 */
	void adDataCallback(VelteViaAdData adData, String placementID);
}
