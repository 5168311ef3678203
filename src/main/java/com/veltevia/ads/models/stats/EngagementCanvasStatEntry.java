/*
 * Counts an event for one canvas in one flow at a supported placement, under a stat ID chosen by
 * the caller. Every ID is written with no null or emptiness check, and each one is required on
 * read.
 */
package com.veltevia.ads.models.stats;

import android.util.Log;

import com.veltevia.ads.enums.StatType;

import java.util.HashMap;

import org.json.JSONObject;

public class EngagementCanvasStatEntry extends StatEntry {

	/**
	 * Key letters are reused across entry types: "a" and "c" also appear in AdObjectStatEntry. A
	 * payload's keys alone therefore do not identify its class.
	 */
	public static final String CANVAS_ID_JSON_KEY = "a";
	public static final String FLOW_ID_JSON_KEY = "f";
	public static final String COUNT_JSON_KEY = "c";
	
	private String supportedPlacementID;
	private String canvasID;
	private String flowID;
	private long count;
	
	public EngagementCanvasStatEntry(String statID, String canvasID, String flowID, String supportedPlacementID, long count){
		super(StatType.ENGAGEMENT_CANVAS_STAT);
		this._statID = statID;
		this.canvasID = canvasID;
		this.flowID = flowID;
		this.supportedPlacementID = supportedPlacementID;
		this.count = count;
	}
	
	public EngagementCanvasStatEntry(){
		super(StatType.ENGAGEMENT_CANVAS_STAT);
	}
	
	@Override
	public HashMap<String, Object> GetParamsToSerializeForServer() {
		HashMap<String, Object> toReturn = new HashMap<String, Object>();

		toReturn.put(STAT_ID_JSON_KEY, this._statID);
		toReturn.put(TIMESTAMP_UTC_JSON_KEY, this._timeStampUTC);

		toReturn.put(CANVAS_ID_JSON_KEY, this.canvasID);
		toReturn.put(FLOW_ID_JSON_KEY, this.flowID);
		toReturn.put(SUPPORTED_PLACEMENT_ID_JSON_KEY, this.supportedPlacementID);
		toReturn.put(COUNT_JSON_KEY, this.count);
		if(this._isExampleMode){
			toReturn.put(EXAMPLE_MODE_JSON_KEY, (long) 1);
		}

		return toReturn;
	}
	
	@Override
	public void Deserialize(JSONObject originalData) {
		// Requires the stat ID, timestamp, canvas ID, flow ID, placement ID and count, in that
		// order. The first one that is absent or mistyped raises an exception that is logged and
		// not rethrown, which leaves the entry partly filled.
		try {
			this._statID = (String) originalData.get(STAT_ID_JSON_KEY);
			this._timeStampUTC = originalData.getLong(TIMESTAMP_UTC_JSON_KEY);
			this.canvasID = originalData.getString(CANVAS_ID_JSON_KEY);
			this.flowID = (String) originalData.get(FLOW_ID_JSON_KEY);
			this.supportedPlacementID = (String) originalData.get(SUPPORTED_PLACEMENT_ID_JSON_KEY);
			this.count = originalData.getLong(COUNT_JSON_KEY);
			if(originalData.has(EXAMPLE_MODE_JSON_KEY) && originalData.getLong(EXAMPLE_MODE_JSON_KEY) == 1){
				this._isExampleMode = true;
			}
		} catch (Exception e) {
			Log.e("VelteVia", "Error deserializing EngagementCanvasStatEntry", e);
		}
	}
}
