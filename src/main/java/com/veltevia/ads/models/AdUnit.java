package com.veltevia.ads.models;

import android.util.Log;

import com.veltevia.ads.enums.AssetType;
import com.veltevia.ads.managers.AdServerRequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds data pertaining to a single ad, returned from the ad server.
 */
public class AdUnit
{
	private AssetType _assetType;
	private String _clickURL;
	private String _captionText;
	private String _assetURL;
	private String _supportedInventoryID;
	private String _symbolName;
	private long _startTimestamp;
	private long _endTimestamp;
	private boolean _supportedInventoryIsSingleUse;
	private String _uniqueID;
	private String _version;
	private HashMap<String, String> _customData;
	private boolean _previewMode = false;

	private String _remoteFilename;
	private int _remoteFilesize;


	/** Will create an AdUnit out of an inner JSON object (of the full object), as received from the server.
	 * @throws Exception */
	public AdUnit(AdServerRequestManager adServerRequestManager, JSONObject obj) throws Exception {
		_supportedInventoryIsSingleUse = false;
		
		if (obj == null)
			throw new Exception("Cannot create AdUnit with null data");

		
		if (obj.has("a")) {
			// Verify asset type.
			String type = obj.getString("a");
			if (type.equalsIgnoreCase(AssetType.PNG.getValue()))
				_assetType = AssetType.PNG;
			else if (type.equalsIgnoreCase(AssetType.MP3.getValue()))
				_assetType = AssetType.MP3;
			else if (type.equalsIgnoreCase(AssetType.SWF.getValue()))
				_assetType = AssetType.SWF;
			else if (type.equalsIgnoreCase(AssetType.YOUTUBE_VIDEO.getValue()))
				_assetType = AssetType.YOUTUBE_VIDEO;
			else if (type.equalsIgnoreCase(AssetType.BYTES.getValue()))
				_assetType = AssetType.BYTES;
			else
				throw new Exception("Unknown ad asset type: " + type);
		}
		

		_clickURL = (obj.has("c") ? obj.getString("c") : "");
		_captionText = (obj.has("t") ? obj.getString("t") : "");
		_uniqueID = obj.getString("i");
		_assetURL = obj.getString("u");
		_symbolName = (obj.has("s") ? obj.getString("s") : "");
		_startTimestamp = (obj.has("b") ? obj.getLong("b") : 0);
		_endTimestamp = (obj.has("e") ? obj.getLong("e") : 0);
		
		if (_assetURL != null && _assetURL.indexOf("www.youtube.com") >= 0) {
			// Appends the literal text including the single quotes to YouTube URLs.
			_assetURL = _assetURL + "'?version=3&rel=0'";
		}
		_supportedInventoryID = obj.getString("n");
		_supportedInventoryIsSingleUse = obj.has("p") ? obj.getBoolean("p") : false ;
		_version = obj.has("v") ? obj.getString("v") : "";
		// optString and optInt give an empty string and zero when "f" or "z" is missing.
		_remoteFilename = obj.optString("f");
		_remoteFilesize = obj.optInt("z");
		JSONObject custData = obj.optJSONObject("d");
		if (custData != null) {
			_customData = new HashMap<String, String>();
			Iterator<String> it = custData.keys();
			while (it.hasNext()) {
				String key = it.next();
				_customData.put(key, custData.getString(key));
			}
				
			
			// BEGIN UNIT TEST SETUP
			if ((placementsUnderVersioningTest != null) && (placementsUnderVersioningTest.contains(_supportedInventoryID))) {
				if ((_version != null) && (!_version.equals(""))) {
					// A non-numeric version throws NumberFormatException, which fails
					// construction.
					int v = Integer.parseInt(_version);
					_version = Integer.toString(v + incrementer__FOR_TEST);
				} else {
					_version = Integer.toString(incrementer__FOR_TEST);
				}
			}
			// END UNIT TEST SETUP
		}
		
		// BEGIN UNIT TEST SETUP
		if ((placementsUnderVersioningTest != null) && (placementsUnderVersioningTest.contains(_supportedInventoryID))) {
			if ((_version != null) && (!_version.equals(""))) {
				int v = Integer.parseInt(_version);
				_version = Integer.toString(v + incrementer__FOR_TEST);
			} else {
				_version = Integer.toString(incrementer__FOR_TEST);
			}
		}
		// END UNIT TEST SETUP
	}

	/** Gets a boolean representing whether or not we're in preview mode. */
	public boolean getPreviewMode() {
		return _previewMode;
	}

	/** Sets preview mode.  In preview mode, getAdUnitInfo returns null. */
	public void setPreviewMode(boolean previewMode) {
		this._previewMode = previewMode;
	}

	/** Gets the type of ad asset this is. */
	public AssetType getAssetType() { return _assetType; }
	
	/** Gets the click URL for the ad. */
	public String getClickURL() { return _clickURL; }

	/** Gets the text to use as a caption for the ad, if it needs one. */
	public String getCaptionText() { return _captionText; }

	/** Gets the URL for the actual binary asset of the ad, i.e. the PNG or MP3, etc. */
	public String getAssetURL() { return _assetURL; }

	/** Gets the ID of the supported ad inventory. */
	public String getSupportedInventoryID() { return _supportedInventoryID; }

	/** Gets the symbol name to use for this asset (optional). */
	public String getSymbolName() { return _symbolName; }

	/** Gets the timestamp when this ad is ready for display. */
	public long getStartTimestamp() { return _startTimestamp; }

	/** Gets the timestamp when this ad is no longer ready for display. */
	public long getEndTimestamp() { return _endTimestamp; }

	/** Gets the unique ID for this ad. */
	public String getUniqueID() { return _uniqueID; }
	
	/** Gets the version for the unit. */
	public String getVersion() { return _version; }
	
	/** Gets the custom data attached to the unit, if any. */
	public HashMap<String, String> getCustomData() { return _customData; }
	
	/** Whether or not the supported ad inventory is single-use. */
	public boolean getSupportedInventoryIsSingleUse() { return _supportedInventoryIsSingleUse; }
	

	public String getRemoteFilename() {
		return _remoteFilename;
	}
	
	public int getRemoteFilesize() {
		return _remoteFilesize;
	}
	
	/** Gets the JSON representation of this asset, unless in preview mode. */
	public JSONObject getAdUnitInfo() {
		
		if (_previewMode) return null;
		
		JSONObject adUnitInfo = null;

		try {
			adUnitInfo = new JSONObject();

			
			adUnitInfo.put("a", this.getAssetType().getValue());
			adUnitInfo.put("u", this.getAssetURL());
			adUnitInfo.put("c", this.getClickURL());
			adUnitInfo.put("n", this.getSupportedInventoryID());
			adUnitInfo.put("i", this.getUniqueID());
			adUnitInfo.put("b", this.getStartTimestamp());
			adUnitInfo.put("e", this.getEndTimestamp());
			adUnitInfo.put("p", _supportedInventoryIsSingleUse);
			adUnitInfo.put("v", _version);
			// A unit without custom data gets no "d" key, as it came.
			if (_customData != null) {
				JSONObject cdObj = new JSONObject();
				Iterator<Map.Entry<String, String>> it = _customData.entrySet().iterator(); 
			    while (it.hasNext()) {
			        Map.Entry<String, String> pairs = it.next();
			        cdObj.put(pairs.getKey(), pairs.getValue());
			    }
				adUnitInfo.put("d", cdObj);
			}
		} catch (Exception e) {
			Log.e("VelteVia","Error saving out AdUnit info",e);
			adUnitInfo = null;
		}

		return adUnitInfo;
	}
	
	
	// ---------------------------------------------------------------------
	// UNIT TESTING FUNCTIONS
	// ---------------------------------------------------------------------
	
	/** Amount added to the version of each unit under the versioning test when it is created.  Only for testing. */
	static int incrementer__FOR_TEST = 0;

	/** Only intended for use by testing framework. */
	static ArrayList<String> placementsUnderVersioningTest = null;

	/** Only intended for use by testing framework. */
	static public void setupVersioningUnitTest(ArrayList<String> placements, int increment) {
		AdUnit.incrementer__FOR_TEST = increment;
		AdUnit.placementsUnderVersioningTest = placements;
	}
}
