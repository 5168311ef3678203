/*
 * Callback set for the ad server's replies: the first batch of units, a reload batch, engagement
 * flows, and one permanent unit fetched by its ID.
 */
package com.veltevia.ads.interfaces;

import com.veltevia.ads.models.AdUnit;
import com.veltevia.ads.models.EngagementFlowData;

import java.util.ArrayList;

/**
 * Receives what the ad server requests load.
 */
public interface IAdUnitLoaderCallbacks {
	void getAdUnitsCallback(ArrayList<AdUnit> adUnits);

	void reloadAdUnitsCallback(ArrayList<AdUnit> adUnits);

	void getFlowsCallback(ArrayList<EngagementFlowData> flows);

	void getPermAdUnitCallback(AdUnit adUnit, String adUnitID);
}
