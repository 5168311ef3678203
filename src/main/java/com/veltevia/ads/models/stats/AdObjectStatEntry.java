/*
 * Holds a count for one ad object within a supported placement, under a stat ID chosen by the
 * caller. It writes the count out, or reads it back, through the shared StatEntry keys plus its
 * own ad object ID and count keys.
 */
package com.veltevia.ads.models.stats;

import android.util.Log;

import com.veltevia.ads.enums.StatType;

import java.util.HashMap;

import org.json.JSONObject;

public class AdObjectStatEntry extends StatEntry {

	public static final String AD_OBJECT_ID_JSON_KEY = "a";
	public static final String COUNT_JSON_KEY = "c";

	private String supportedPlacementID;
	private String adObjectID;
	private long count;

	public AdObjectStatEntry(String statID, String adObjectID, String supportedPlacementID, long count) {
		super(StatType.AD_OBJECT_STAT);
		this._statID = statID;
		this.adObjectID = adObjectID;
		this.supportedPlacementID = supportedPlacementID;
		this.count = count;
	}

	public AdObjectStatEntry() {
		super(StatType.AD_OBJECT_STAT);
	}

	@Override
	public HashMap<String, Object> GetParamsToSerializeForServer() {

		HashMap<String, Object> toReturn = new HashMap<String, Object>();

		toReturn.put(STAT_ID_JSON_KEY, this._statID);
		toReturn.put(TIMESTAMP_UTC_JSON_KEY, this._timeStampUTC);
		// The ad object ID is left out when it is null or empty. Deserialize reads it with
		// optString, which returns an empty string for an absent key, so an omitted ID comes back
		// as empty rather than null.
		if (this.adObjectID != null && !this.adObjectID.equals("")) {
			toReturn.put(AD_OBJECT_ID_JSON_KEY, this.adObjectID);
		}
		toReturn.put(SUPPORTED_PLACEMENT_ID_JSON_KEY, this.supportedPlacementID);
		toReturn.put(COUNT_JSON_KEY, this.count);
		if(this._isExampleMode){
			toReturn.put(EXAMPLE_MODE_JSON_KEY, (long) 1);
		}

		return toReturn;
	}

	@Override
	public void Deserialize(JSONObject originalData) {
		// A missing key or a non-string ID stops parsing at that field. The exception is logged
		// and not rethrown, so the fields already read keep their new values.
		try {
			this._statID = (String) originalData.get(STAT_ID_JSON_KEY);
			this._timeStampUTC = originalData.getLong(TIMESTAMP_UTC_JSON_KEY);
			this.adObjectID = originalData.optString(AD_OBJECT_ID_JSON_KEY);
			this.supportedPlacementID = (String) originalData.get(SUPPORTED_PLACEMENT_ID_JSON_KEY);
			this.count = originalData.getLong(COUNT_JSON_KEY);
			if(originalData.has(EXAMPLE_MODE_JSON_KEY) && originalData.getLong(EXAMPLE_MODE_JSON_KEY) == 1){
				this._isExampleMode = true;
			}
		} catch (Exception e) {
			Log.e("VelteVia", "Error deserializing AdObjectStatEntry", e);
		}
	}
}
