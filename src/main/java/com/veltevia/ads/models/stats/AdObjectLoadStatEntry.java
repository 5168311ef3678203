/*
 * Records whether an ad object was available for a supported placement, under the fixed stat ID
 * -1, and converts that record to and from a flat key-value form. The two-argument constructor
 * builds a live entry, while the no-argument one leaves the fields empty for Deserialize to fill
 * from stored JSON. The boolean is carried as a 0/1 long in both directions.
 */
package com.veltevia.ads.models.stats;

import android.util.Log;

import com.veltevia.ads.enums.StatType;

import java.util.HashMap;

import org.json.JSONObject;

public class AdObjectLoadStatEntry extends StatEntry {
	
	public static final String STAT_ID = "-1";
	
	public static final String HAS_AD_OBJECT_JSON_KEY = "h";

	// The flag is stored as 1 or 0.
	private long getHasAdObjectLong() {
		return (hasAdObject) ? 1 : 0;
	}

	/**
	 * Accepts only 0 or 1. Any other value, such as 2, throws, and Deserialize catches that, so
	 * the flag keeps its previous value.
	 */
	private void setHasAdObjectLong(long hasAdObjectLong) throws Exception {
		if(hasAdObjectLong == 0){
			this.hasAdObject = false;
		} else if(hasAdObjectLong == 1) {
			this.hasAdObject = true;
		} else{
			throw new Exception("Cannot cast long " + hasAdObjectLong + " to bool");
		}
	}
	private boolean hasAdObject;

	private String supportedPlacementID;

	public AdObjectLoadStatEntry(String supportedPlacementID, boolean hasAdObject){
		super(StatType.AD_OBJECT_LOAD_STAT);
		this._statID = STAT_ID;
		this.supportedPlacementID = supportedPlacementID;
		this.hasAdObject = hasAdObject;
	}

	public AdObjectLoadStatEntry(){
		super(StatType.AD_OBJECT_LOAD_STAT);
	}

	@Override
	public HashMap<String, Object> GetParamsToSerializeForServer() {
		HashMap<String, Object> toReturn = new HashMap<String, Object>();

		toReturn.put(STAT_ID_JSON_KEY, this._statID);
		toReturn.put(TIMESTAMP_UTC_JSON_KEY, this._timeStampUTC);

		toReturn.put(SUPPORTED_PLACEMENT_ID_JSON_KEY, this.supportedPlacementID);
		toReturn.put(HAS_AD_OBJECT_JSON_KEY, this.getHasAdObjectLong());
		if(this._isExampleMode){
			toReturn.put(EXAMPLE_MODE_JSON_KEY, (long) 1);
		}

		return toReturn;
	}
	
	@Override
	public void Deserialize(JSONObject originalData) {
		// A missing or mistyped key raises an exception that is logged and not rethrown. Fields
		// read before it keep their new values, and the rest stay as they were.
		try {
			this._statID = (String) originalData.get(STAT_ID_JSON_KEY);
			this._timeStampUTC = originalData.getLong(TIMESTAMP_UTC_JSON_KEY);
			this.supportedPlacementID = originalData.getString(SUPPORTED_PLACEMENT_ID_JSON_KEY);
			this.setHasAdObjectLong(originalData.getLong(HAS_AD_OBJECT_JSON_KEY));
			if(originalData.has(EXAMPLE_MODE_JSON_KEY) && originalData.getLong(EXAMPLE_MODE_JSON_KEY) == 1){
				this._isExampleMode = true;
			}
		} catch (Exception e) {
			Log.e("VelteVia", "Error deserializing AdObjectLoadStatEntry", e);
		}
	}
}
