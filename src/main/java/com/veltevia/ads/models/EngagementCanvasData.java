package com.veltevia.ads.models;

import android.util.Log;

import com.veltevia.ads.enums.EngagementCanvasType;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EngagementCanvasData {
	private EngagementCanvasType _canvasType;
	private ArrayList<String> _assetUrls;
	private String _canvasID;
	private boolean _autoPlay;
	private boolean _autoClose;
	private boolean _webClicksExternal;
	private long _closeDelay = 0;
	private String _clickThroughURL;
	private String _version;
		
	/**
	 * Constructs an EngagementCanvasData.
	 * 
	 * @param rawObj
	 *            JSONObject to create data from.
	 * @throws Exception 
	 */
	public EngagementCanvasData(JSONObject rawObj) throws Exception {
		String type = rawObj.getString("t");
		_canvasType = EngagementCanvasType.GetCanvasTypeFromString(type);
		if (_canvasType == null) throw new Exception("Cannot create Engagement Flow canvas with null/unknown type");
		
		// Get asset URLs.
		_assetUrls = new ArrayList<String>();
		JSONArray urls = rawObj.getJSONArray("a");
		if ((urls != null) && (urls.length() > 0)) {
			for (int i = 0; i < urls.length(); i++) {
				_assetUrls.add(urls.getString(i));
			}
		} else {
			throw new Exception("Cannot create Engagement Flow canvas with no asset URLs");
		}
		
		_canvasID = rawObj.getString("i");
		
		_autoPlay = rawObj.optBoolean("p");
		_autoClose = rawObj.optBoolean("c");
		_webClicksExternal = rawObj.optBoolean("w");
		// Optional fields fall back to false, zero or an empty string when absent.
		_closeDelay = rawObj.optLong("d");
		_clickThroughURL = rawObj.optString("u");
		_version = (rawObj.has("v") ? rawObj.optString("v") : "");
	}
	
	/** Gets the URLs of all assets for this Canvas. */
	public ArrayList<String> getAssetUrls() {
		return _assetUrls;
	}
	
	/** Gets the type of this canvas. */
	public EngagementCanvasType getCanvasType() {
		return _canvasType;
	}
	
	/** Gets the unique ID of this canvas. */
	public String getCanvasID() {
		return _canvasID;
	}
	
	/** Whether or not the canvas plays automatically. */
	public boolean getAutoPlay() {
		return _autoPlay;
	}
	
	/** Returns a bool representing whether or not the canvas closes automatically. */
	public boolean getAutoClose() {
		return _autoClose;
	}
	
	/** Whether or not we open clicks on web assets externally from the app. */
	public boolean getWebClicksExternal() {
		return _webClicksExternal;
	}
	
	/** Gets the delay after which to auto-close the ad if autoclose is enabled. */
	public long getCloseDelay() {
		return _closeDelay;
	}
	
	/** Gets the clickthrough URL for the asset, if any. */
	public String getClickThroughURL() {
		return _clickThroughURL;
	}


	public String getVersion() {
		return _version;
	}
	
	/** Returns the JSONObject representation of this data. */
	public JSONObject getCanvasData() {
		try {
			JSONObject ret = new JSONObject();
			ret.put("i", _canvasID);
			ret.put("t", _canvasType.getValue());
			JSONArray urlData = new JSONArray();
			for (String url : _assetUrls) {
				urlData.put(url);
			}
			ret.put("a", urlData);
			ret.put("p", _autoPlay);
			ret.put("c", _autoClose);
			ret.put("d", _closeDelay);
			ret.put("w", _webClicksExternal);
			ret.put("u", _clickThroughURL);
			ret.put("v", _version);
			
			return ret;
		} catch (Exception e) {
			Log.e("VelteVia","Error seralizing data for engagement canvas with id" + _canvasID, e);
		}
		
		return null;
	}
	
	// ---------------------------------------------------------------------
	// UNIT TESTING FUNCTIONS
	// ---------------------------------------------------------------------
	public void setVersionIncrement__FOR_TEST(int increment) {
		if ((_version != null) && (!_version.equals(""))) {
			int v = Integer.parseInt(_version);
			_version = Integer.toString(v + increment);
		} else {
			_version = Integer.toString(increment);
		}
	}
}
