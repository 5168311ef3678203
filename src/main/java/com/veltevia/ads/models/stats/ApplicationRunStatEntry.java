/*
 * Describes one application run, as a start timestamp and a run time, under the fixed stat ID
 * 20000. It maps the run to and from the shared StatEntry key-value form. Live entries come from
 * the two-argument constructor, and the no-argument constructor exists for Deserialize to fill.
 */
package com.veltevia.ads.models.stats;

import android.util.Log;

import com.veltevia.ads.enums.StatType;

import java.util.HashMap;

import org.json.JSONObject;

public class ApplicationRunStatEntry extends StatEntry {

	public static final String STAT_ID = "20000";

	public static final String START_TIMESTAMP_JSON_KEY = "s";
	public static final String RUNTIME_JSON_KEY = "r";

	private long startTimeStamp;
	private long runTime;

	/**
	 * Both values are stored as given. This class neither checks nor converts their units.
	 */
	public ApplicationRunStatEntry(long startTimestamp, long runTime) {
		super(StatType.APPLICATION_RUN_STAT);
		this._statID = STAT_ID;

		this.startTimeStamp = startTimestamp;
		this.runTime = runTime;
	}

	public ApplicationRunStatEntry() {
		super(StatType.APPLICATION_RUN_STAT);
	}

	@Override
	public HashMap<String, Object> GetParamsToSerializeForServer() {
		HashMap<String, Object> toReturn = new HashMap<String, Object>();

		toReturn.put(STAT_ID_JSON_KEY, this._statID);
		toReturn.put(TIMESTAMP_UTC_JSON_KEY, this._timeStampUTC);

		toReturn.put(START_TIMESTAMP_JSON_KEY, this.startTimeStamp);
		toReturn.put(RUNTIME_JSON_KEY, this.runTime);

		if(this._isExampleMode){
			toReturn.put(EXAMPLE_MODE_JSON_KEY, (long) 1);
		}

		return toReturn;
	}

	@Override
	public void Deserialize(JSONObject originalData) {
		// A missing or mistyped key is logged and not rethrown. Earlier fields stay updated, and
		// later ones keep their previous values.
		try {
			this._statID = (String) originalData.get(STAT_ID_JSON_KEY);
			this._timeStampUTC = originalData.getLong(TIMESTAMP_UTC_JSON_KEY);
			this.startTimeStamp = originalData.getLong(START_TIMESTAMP_JSON_KEY);
			this.runTime = originalData.getLong(RUNTIME_JSON_KEY);
			if(originalData.has(EXAMPLE_MODE_JSON_KEY) && originalData.getLong(EXAMPLE_MODE_JSON_KEY) == 1){
				this._isExampleMode = true;
			}
		} catch (Exception e) {
			Log.e("VelteVia", "Error deserializing ApplicationRunStatEntry", e);
		}
	}
}
