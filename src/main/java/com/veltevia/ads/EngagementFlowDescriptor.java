/*
 * Read-only view of a started flow for the host, holding the flow ID, placement ID and custom-data
 * map taken from its EngagementFlowData when built.
 */
package com.veltevia.ads;

import com.veltevia.ads.models.EngagementFlowData;

import java.util.HashMap;

/**
 * Describes a started engagement flow to the host.
 */
public class EngagementFlowDescriptor {
	private String _flowID;
	private String _placementID;
	private HashMap<String, String> _customData;

	public EngagementFlowDescriptor(EngagementFlowData flowData) {
		_flowID = flowData.getFlowID();
		_placementID = flowData.getSupportedPlacementID();
		_customData = flowData.getCustomData();
	}

	public String getFlowID() {
		return _flowID;
	}

	public String getPlacementID() {
		return _placementID;
	}

	public HashMap<String, String> getCustomData() {
		return _customData;
	}
}
