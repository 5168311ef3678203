package com.veltevia.ads;

/**
 * Told when an engagement flow started by startEngagementFlow closes.
 */
public interface IVelteViaEngagementFlowCloseCallback {
	/**
	 * success is true after a click-through and false after the close button or a force close.
	 */
	void onFlowClose(EngagementFlowDescriptor descriptor, boolean success);
}
