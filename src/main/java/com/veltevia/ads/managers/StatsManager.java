package com.veltevia.ads.managers;

import android.content.Context;
import android.util.Log;

import com.veltevia.ads.enums.StatType;
import com.veltevia.ads.models.stats.AdObjectLoadStatEntry;
import com.veltevia.ads.models.stats.AdObjectStatEntry;
import com.veltevia.ads.models.stats.ApplicationRunStatEntry;
import com.veltevia.ads.models.stats.EngagementCanvasStatEntry;
import com.veltevia.ads.models.stats.EngagementFlowLoadStatEntry;
import com.veltevia.ads.models.stats.StatEntry;
import com.veltevia.ads.requests.StatsFlushRequest;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds stats until a flush request sends them; entries move to a separate vector while a flush is
 * in progress and return to the queue if it fails.
 */
public class StatsManager {
	private final int MAX_STATS_QUEUE_LENGTH = 1000;
	private static final String STATS_ARCHIVE_KEY = "statsArchive";
	private static final String STATS_FILE_NAME = "velteViaStats.json";
	
	/** Internal queue to add all stats to. */
	private Vector<StatEntry> _stats;
	
	/** The stats that are in the process of being flushed to the server. */
	private Vector<StatEntry> _flushingStats;
	
	private AdServerRequestManager _requestManager;
	private boolean _isExampleMode;
	private boolean _isUnitTestMode = false;
	
	
	public StatsManager(AdServerRequestManager requestManager,
				boolean exampleMode) {
		_stats = new Vector<StatEntry>();
		_requestManager = requestManager;
		this.setExampleMode(exampleMode);
		this.unArchive();
	}
	
	public void setExampleMode(boolean isExampleMode) {
		_isExampleMode = isExampleMode;
	}
	
	/** Call with true to enable unit testing mode.  Not intended for use outside unit testing. */
	public void setUnitTestMode__FOR_TEST(boolean isUnitTestMode) {
		_isUnitTestMode = isUnitTestMode;
	}
	
	public void onPause() {
		this.archive();
	}
	
	private void TrimStatsQueue(int maxLength) {
		if (maxLength < 0) maxLength = 0;
		// A negative limit is treated as zero, so the queue is emptied rather than left unbounded.
		if ((_stats == null) || (_stats.size() <= maxLength)) return;
		// Oldest entries sit at the front, so trimming drops the oldest stats first; with a limit
		// of 1000 and 1003 queued, the first three go.
		while (_stats.size() > maxLength)
			_stats.remove(0);
	}

	/**
	 * Writes only the queued stats, not those mid-flush, as one JSON object under
	 * STATS_ARCHIVE_KEY in the private "velteVia" directory; any failure is logged and the file
	 * may be left partly written.
	 */
	private void archive() {
		try {
			JSONObject archiveObj = new JSONObject();
			JSONArray allSerialized = new JSONArray();
			for (int i = 0; i < _stats.size(); i++) {
				JSONObject nextParamObj = new JSONObject(_stats.elementAt(i).GetParamsToSerializeForDisk());
				allSerialized.put(nextParamObj);
			}
			archiveObj.put(STATS_ARCHIVE_KEY, allSerialized);
			
            File file = new File(VelteViaImpl.applicationContext.getDir("velteVia", Context.MODE_PRIVATE), STATS_FILE_NAME);
            FileWriter writer = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(writer);
            try { out.write(archiveObj.toString()); } finally { out.close(); }
		} catch (Exception e) {
			Log.e("VelteVia","Error archiving stats", e);
		}
	}

	/**
	 * Any bad entry, including an unknown stat type, aborts the whole load and clears the queue,
	 * so a partial archive is never kept.
	 */
	private void unArchive() {
		JSONObject archiveObj = VelteViaImpl.getInstance().unarchiveJSON(STATS_FILE_NAME, "velteVia", true, false);
		if (archiveObj != null) {
			try {
				// De-serialize.
				JSONArray allStats = archiveObj.getJSONArray(STATS_ARCHIVE_KEY);
				for (int i = 0; i < allStats.length(); i++) {
					JSONObject statData = allStats.getJSONObject(i);
					
					String statTypeString = (String)statData.get("stattype");
					StatType nextType = StatType.valueOf(statTypeString);
					
					StatEntry nextStat;
					// Create appropriate type.
					switch (nextType) {
					case AD_OBJECT_STAT:
						nextStat = new AdObjectStatEntry();
						break;
					case ENGAGEMENT_CANVAS_STAT:
						nextStat = new EngagementCanvasStatEntry();
						break;
					case AD_OBJECT_LOAD_STAT:
						nextStat = new AdObjectLoadStatEntry();
						break;
					case ENGAGEMENT_FLOW_LOAD_STAT:
						nextStat = new EngagementFlowLoadStatEntry();
						break;
					case APPLICATION_RUN_STAT:
						nextStat = new ApplicationRunStatEntry();
						break;
					default:
						// Unknown stat type.
						throw new Exception("Unexpected stat type unarchived.  Type is: " + statTypeString);
					}
					
					nextStat.Deserialize(statData);
					// Going through QueueStat means each restored stat gets the current example
					// mode, is trimmed to the limit and may trigger a flush request.
					this.QueueStat(nextStat);
				}
			} catch (Exception e) {
				Log.e("VelteVia","Error unarchiving stats", e);
				if (_stats != null)
					_stats.clear();
			}
		}
	}
	
	/**
	 * Null input is logged and ignored. A flush request is queued for every stat while no flush is
	 * running, except in unit test mode.
	 */
	public void QueueStat(StatEntry statToQueue) {
		if (statToQueue == null) {
			Log.w("VelteVia","StatsManager.QueueStat was passed a null StatEntry");
		} else {
			statToQueue.setExampleMode(_isExampleMode);
			_stats.add(statToQueue);
			// Trim after adding so the queue never holds more than MAX_STATS_QUEUE_LENGTH entries.
			this.TrimStatsQueue(MAX_STATS_QUEUE_LENGTH);
			
			// Only do immediate send if we're not currently sending a bunch.
			if ((_flushingStats == null) && !_isUnitTestMode) {
				// Trigger a stats send request.
				_requestManager.queueRequest(new StatsFlushRequest(this));
			}
		}
	}
		
	/**
	 * Serializes the current queue for the server; after onFlushing the queue is the new, empty
	 * vector, so this must run before it to include the stats being sent.
	 */
	public JSONArray getParams() {
		JSONArray toReturn = new JSONArray();
		// Build list of serialized stats for server side.
		for (int i = 0; i < _stats.size(); i++) {
			HashMap<String, Object> nextStatParams = _stats.get(i).GetParamsToSerializeForServer();
			JSONObject nextStatJson = new JSONObject(nextStatParams);
			toReturn.put(nextStatJson);
		}
		return toReturn;
	}
	
	/**
	 * Swaps rather than copies, so stats queued during the flush land in the fresh vector and are
	 * not lost when the flushed set is discarded.
	 */
	public void onFlushing() {
		_flushingStats = _stats;
		_stats = new Vector<StatEntry>();
	}
	
	public void onFlushed() {
		_flushingStats = null;
	}
	
	/**
	 * Failed stats are appended after any queued during the flush, so they are no longer
	 * oldest-first and the queue is not trimmed here.
	 */
	public void onFlushError() {
		// Readd the stats that weren't sent to the queue.
		if (_flushingStats != null) {
			for (int i = 0; i < _flushingStats.size(); i++) {
				try {
					_stats.add(_flushingStats.get(i));
				} catch (Exception e) {
					Log.e("VelteVia","Error readding flushed stats",e);
				}
			}
						
			// Clear bookkeeping since we're done with it.
			_flushingStats = null;
		}
	}


	
	// ---------------------------------------------------------------------
	// UNIT TESTING FUNCTIONS
	// ---------------------------------------------------------------------
	
	/** Verifies that one set of stats matches the expected key/value pairs passed in.
	 * @throws JSONException */
	public boolean verifyStats__FOR_TEST(Map<String, String> expectedKeyValues) throws JSONException {
		JSONArray statsJSONArray = this.getParams();
		for (int idx = 0; idx < statsJSONArray.length(); idx++) {
			boolean JSONObjVerified = true;
			JSONObject thisStats = statsJSONArray.getJSONObject(idx);
			Iterator<Map.Entry<String, String>> expectedParamsIt = expectedKeyValues.entrySet().iterator();
			while(expectedParamsIt.hasNext())
			{
				Map.Entry<String, String> expectedParam = expectedParamsIt.next();
				String actualValue = thisStats.getString(expectedParam.getKey());
				if (!expectedParam.getValue().equals(actualValue)) {
					JSONObjVerified = false;
					break;
				}
			}
			
			if (JSONObjVerified) {
				return true;
			}
		}
		
		Log.d("DEBUG_TEST", "stats not as expected. actual: '" + statsJSONArray + "'");
		Log.d("DEBUG_TEST", "expected: '" + expectedKeyValues + "'");
		return false;
	}
}
