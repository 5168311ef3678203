package com.veltevia.ads.deprecated;

import com.veltevia.ads.models.VelteViaEngagementFlow;

/**
 * Receives engagement flows from the deprecated getEngagementFlow and restore calls.
 */
public interface IVelteViaCallback_Deprecated {
	void startEngagementFlowCallback(VelteViaEngagementFlow flow, String placementID);

	/**
	 * flow is null when a saved flow cannot be loaded again.
	 */
	void restoreEngagementFlowCallback(VelteViaEngagementFlow flow, String placementID);
}
