/*
 * Base for stat records. It holds the type, ID, timestamp and example-mode flag that every
 * subclass writes under the same short keys, and it builds the disk form by extending the
 * subclass's server map.
 */
package com.veltevia.ads.models.stats;

import com.veltevia.ads.enums.StatType;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class StatEntry {
	
	public static final String STAT_TYPE_KEY = "stattype";
	
	public static final String STAT_ID_JSON_KEY = "i";
	public static final String TIMESTAMP_UTC_JSON_KEY = "t";
	public static final String EXAMPLE_MODE_JSON_KEY = "e";
	public static final String SUPPORTED_PLACEMENT_ID_JSON_KEY = "m";

	protected StatType _statType = StatType.UNDEFINED;

	public StatType GetStatType(){
		return this._statType;
	}

	protected String _statID;

	// Seconds since the epoch.
	protected long _timeStampUTC;

	protected boolean _isExampleMode;

	public void setExampleMode(boolean mode) {
		this._isExampleMode = mode;
	}

	public StatEntry(StatType statType) {
		this._statType = statType;
		// Integer division truncates to whole seconds, e.g. 1700000123456 ms becomes 1700000123.
		_timeStampUTC = System.currentTimeMillis()/1000;
	}

	public abstract HashMap<String, Object> GetParamsToSerializeForServer();

	public HashMap<String, Object> GetParamsToSerializeForDisk() {
		HashMap<String, Object> diskObj = GetParamsToSerializeForServer();
		// The server map carries no type, so the stat type name is added here for disk copies.
		diskObj.put(STAT_TYPE_KEY, GetStatType().toString());
		return diskObj;
	}

	public abstract void Deserialize(JSONObject originalData);
}
