package com.veltevia.ads.models;

import android.content.Context;
import android.util.Log;

import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.managers.StatsManager;
import com.veltevia.ads.models.stats.ApplicationRunStatEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/** Used to manage application run stats. */
public class ApplicationRunStats {
	/**
	 * Pauses ending within this window before the next start are treated as the same run.
	 */
	public final static long MIN_SIGNIFICANT_PAUSE_IN_MILLIS = 5 * 1000; // 5 seconds.  If we see a pause less than this, ignore it.
	private static String STATS_FILE_NAME = "velteViaRunStats.json";
		
	private StatsManager _statsManager;
	/**
	 * Both times are whole seconds; zero means unset.
	 */
	private long _pauseTime;  // Stored as SECONDS, not milliseconds.
	private long _startTime; // Stored as SECONDS, not milliseconds.
	
	/** Constructor. */
	public ApplicationRunStats(StatsManager statsManager) {
		_statsManager = statsManager;
		_pauseTime = 0;
		_startTime = 0;
	}

	/** Called when we have an onStart event.  Will commit previous run if present. */
	public void onStart() {
		this.unArchive();
		
		if ((_startTime != 0) && (_pauseTime != 0)) {
			// We have a pause time.
			if (_pauseTime > ((System.currentTimeMillis() - MIN_SIGNIFICANT_PAUSE_IN_MILLIS) / 1000))
			{
				// This is close enough to original pause, ignore it.
				_pauseTime = 0;
				return;
			}
		}
		
		if ((_startTime != 0) && (_pauseTime != 0)) {
			try {
				long runtime = _pauseTime - _startTime;
				// Runtime covers start to last pause in seconds; started at 1000 and paused at
				// 1600 gives 600.
				_statsManager.QueueStat(new ApplicationRunStatEntry(_startTime, runtime));
			} catch (Exception e) {
				// Not critical
				Log.e("VelteVia","Error committing run stat",e);
			}
		}
			
		// Reset our times.
		_startTime = System.currentTimeMillis() / 1000;
		_pauseTime = 0;
	}
	
	/** Called when we have an onPause event.  Stores current stats. */
	public void onPause() {
		_pauseTime = System.currentTimeMillis() / 1000;
		this.archive();
	}


	private void archive() {
		try {
			JSONObject archiveObj = new JSONObject();
			archiveObj.put("currentStart", _startTime);
			archiveObj.put("currentPause", _pauseTime);
			
            File file = new File(VelteViaImpl.applicationContext.getDir("velteVia", Context.MODE_PRIVATE), STATS_FILE_NAME);
            FileWriter writer = new FileWriter(file);
            BufferedWriter out = new BufferedWriter(writer);
            try { out.write(archiveObj.toString()); } finally { out.close(); }
		} catch (Exception e) {
			Log.e("VelteVia","Error archiving run stats",e);
		}
	}

	/**
	 * If either key is missing the start is reset to zero, which stops a run stat from being
	 * committed, but the pause value may stay.
	 */
	public void unArchive() {
		JSONObject archiveObj = VelteViaImpl.getInstance().unarchiveJSON(STATS_FILE_NAME, "velteVia", true, false);
		if (archiveObj != null) {
			try {
				// De-serialize.
				_startTime = archiveObj.getLong("currentStart");
				_pauseTime = archiveObj.getLong("currentPause");
			} catch (Exception e) {
				Log.e("VelteVia","Error unarchiving run stats",e);
				_startTime = 0;
			}
		}
	}


}
