/*
 * Loads engagement flows and ad units together from one reply and delivers each list to the loader
 * callback. serverResponseHandler reads flows from "a" and ad units from "b" of the first reply
 * object. It parses each entry on its own, so one bad entry is only logged. The flows callback
 * fires first, then the ad-unit list goes to reloadAdUnitsCallback or getAdUnitsCallback depending
 * on the isReload flag set in the constructor. A failed call reports the error to VelteViaImpl and
 * replays an empty reply with both keys, so both callbacks still fire with empty lists.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.managers.AdServerRequestManager;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.AdUnit;
import com.veltevia.ads.models.EngagementFlowData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetExampleObjectsRequest extends ClientRequest 
{
	private IAdUnitLoaderCallbacks _callbackObj;
	/**
	 * Set at construction; picks which ad-unit callback a parsed reply reaches.
	 */
	private boolean _isReload;
	/**
	 * Each AdUnit in the reply is built with this manager.
	 */
	protected AdServerRequestManager _adServerRequestManager;
	
	public GetExampleObjectsRequest(AdServerRequestManager adServerRequestManager, IAdUnitLoaderCallbacks callback, boolean isReload)
	{
		super(adServerRequestManager, ClientRequestTypeAds.GET_EXAMPLE_OBJECTS, true);
		_adServerRequestManager = adServerRequestManager;
		_callbackObj = callback;
		_isReload = isReload;
	}

	@Override
	public void mergeIntoQueue(Vector<ClientRequest> clientRequests) 
	{
		clientRequests.add(this);
	}

	@Override
	public HashMap<String, Object> getParamsToSerialize() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		return params;
	}

	@Override
	public void serverFlushHandler() {
		
	}

	@Override
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb) 
	{
		ArrayList<EngagementFlowData> flows = new ArrayList<EngagementFlowData>();
		ArrayList<AdUnit> currentAdUnits = new ArrayList<AdUnit>();
		
		// Get response stuff:
		JSONObject respObj = rawResponse.optJSONObject(0);
		if(respObj == null)
		{
			// With no reply object, both callbacks get empty lists, and getAdUnitsCallback is
			// called directly here without checking _isReload.
			_callbackObj.getFlowsCallback(flows);
			_callbackObj.getAdUnitsCallback(currentAdUnits);
			return;
		}
		
		JSONArray flowObjects = respObj.optJSONArray("a");
		// A missing key counts as an empty array, so each callback below fires once with an
		// empty list.
		if(flowObjects == null)
		  	flowObjects = new JSONArray();
		
		JSONArray adObjects = respObj.optJSONArray("b");
		if(adObjects == null)
			adObjects = new JSONArray();
		
		//parse adobjects
		for(int i=0; i < adObjects.length(); i++)
		{
			try
			{
				// An entry that is not a JSON object fails the cast, and the catch turns that into
				// a logged skip.
				AdUnit currentAdUnit = new AdUnit(_adServerRequestManager, (JSONObject)adObjects.get(i));	
				currentAdUnits.add(currentAdUnit);
			}
			catch (Exception e) 
			{
				Log.e("VelteVia", "Error loading adunit", e);
			}	
		}	
		
		// Parse flow objects
		for(int i=0; i < flowObjects.length(); i++)
		{
			try
			{
				EngagementFlowData currentEF = new EngagementFlowData(flowObjects.getJSONObject(i));
				flows.add(currentEF);
			}
			catch (Exception e) 
			{
				Log.e("VelteVia", "Error loading engagement flow", e);
			}
		}
		
		// Ad units are parsed first, but the flows callback fires before the ad-unit callback.
		_callbackObj.getFlowsCallback(flows);
		if (_isReload)
			_callbackObj.reloadAdUnitsCallback(currentAdUnits);
		else
			_callbackObj.getAdUnitsCallback(currentAdUnits);
	}

	@Override
	public void serverErrorHandler() 
	{
		VelteViaImpl.getInstance().errorLoadingFlows();
		
		JSONObject jObj = new JSONObject();
		JSONArray jArray = new JSONArray();
		
		try
		{
			// Both keys are set so each parse loop runs over an empty array.
			jObj.put("a", new JSONArray());
			jObj.put("b", new JSONArray());
		}
		catch(JSONException e)
		{
		}
		
		jArray.put(jObj);
		
		serverResponseHandler(jArray, false);
	}

}
