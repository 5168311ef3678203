/*
 * Records whether an engagement flow was present for a supported placement, under the fixed stat
 * ID -2. It uses the same layout as AdObjectLoadStatEntry: the shared StatEntry keys plus the flag
 * under key "h" as a 0/1 long.
 */
package com.veltevia.ads.models.stats;

import android.util.Log;

import com.veltevia.ads.enums.StatType;

import java.util.HashMap;

import org.json.JSONObject;

public class EngagementFlowLoadStatEntry extends StatEntry {
	
	public static final String STAT_ID = "-2";
	
	public static final String HAS_ENGAGEMENT_FLOW_JSON_KEY = "h";

	// The flag is stored as 1 or 0.
	private long getHasEngagementFlowLong() {
		return (hasEngagementFlow) ? 1 : 0;
	}

	/**
	 * Rejects anything but 0 or 1. For example, a stored 5 throws, Deserialize logs it, and the
	 * flag keeps its prior value, which is false on a fresh entry.
	 */
	private void setHasEngagementFlowLong(long hasEngagementFlowLong) throws Exception {
		if(hasEngagementFlowLong == 0){
			this.hasEngagementFlow = false;
		} else if(hasEngagementFlowLong == 1) {
			this.hasEngagementFlow = true;
		} else{
			throw new Exception("Cannot cast long " + hasEngagementFlowLong + " to bool");
		}
	}
	private boolean hasEngagementFlow;

	private String supportedPlacementID;

	/**
	 * Stamps the fixed ID, so every load record of this type shares one stat ID. The timestamp
	 * comes from the StatEntry constructor.
	 */
	public EngagementFlowLoadStatEntry(String supportedPlacementID, boolean hasEngagementFlow){
		super(StatType.ENGAGEMENT_FLOW_LOAD_STAT);
		this._statID = STAT_ID;
		this.supportedPlacementID = supportedPlacementID;
		this.hasEngagementFlow = hasEngagementFlow;
	}

	public EngagementFlowLoadStatEntry(){
		super(StatType.ENGAGEMENT_FLOW_LOAD_STAT);
	}

	@Override
	public HashMap<String, Object> GetParamsToSerializeForServer() {
		HashMap<String, Object> toReturn = new HashMap<String, Object>();

		toReturn.put(STAT_ID_JSON_KEY, this._statID);
		toReturn.put(TIMESTAMP_UTC_JSON_KEY, this._timeStampUTC);

		toReturn.put(SUPPORTED_PLACEMENT_ID_JSON_KEY, this.supportedPlacementID);
		toReturn.put(HAS_ENGAGEMENT_FLOW_JSON_KEY, this.getHasEngagementFlowLong());
		if(this._isExampleMode){
			toReturn.put(EXAMPLE_MODE_JSON_KEY, (long) 1);
		}

		return toReturn;
	}
	
	@Override
	public void Deserialize(JSONObject originalData) {
		// The example-mode flag is only ever set to true here and never cleared. Calling this on
		// an entry already in example mode leaves it on, even when the key is absent.
		try {
			this._statID = (String) originalData.get(STAT_ID_JSON_KEY);
			this._timeStampUTC = originalData.getLong(TIMESTAMP_UTC_JSON_KEY);
			this.supportedPlacementID = (String) originalData.get(SUPPORTED_PLACEMENT_ID_JSON_KEY);
			this.setHasEngagementFlowLong(originalData.getLong(HAS_ENGAGEMENT_FLOW_JSON_KEY));
			if(originalData.has(EXAMPLE_MODE_JSON_KEY) && originalData.getLong(EXAMPLE_MODE_JSON_KEY) == 1){
				this._isExampleMode = true;
			}
		} catch (Exception e) {
			Log.e("VelteVia", "Error deserializing EngagementFlowLoadStatEntry", e);
		}
	}
}
