package com.veltevia.ads;

import com.veltevia.ads.models.VelteViaEngagementFlow;

/**
 * Told when an engagement flow closes; returning true unregisters the callback.
 */
public interface IVelteViaFlowCloseCallback {
	/**
	 * Return false to keep receiving later closes.
	 */
	boolean onFlowClose(VelteViaEngagementFlow flow, boolean success);
}
