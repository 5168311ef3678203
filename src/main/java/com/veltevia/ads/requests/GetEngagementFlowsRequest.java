/*
 * Loads the current engagement flows, keeps the ones active at the server's current time, and
 * passes them to the loader callback. serverResponseHandler parses the "a" array of the first
 * reply object and filters it by start and end timestamps. It then asks VelteViaAssetProvider to
 * clean the files of flows it did not keep, and calls getFlowsCallback. When the server call
 * fails, serverErrorHandler replays archived flows from VelteViaImpl through the same handler, so
 * they get the same time filter and cleanup. Without an archive, it reports an error and the
 * callback receives an empty list.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.managers.AdServerRequestManager;
import com.veltevia.ads.managers.VelteViaAssetProvider;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementFlowData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEngagementFlowsRequest extends ClientRequest 
{
	private IAdUnitLoaderCallbacks _callbackObj;
	
	public GetEngagementFlowsRequest(AdServerRequestManager adServerRequestManager, IAdUnitLoaderCallbacks callback)
	{
		super(adServerRequestManager, ClientRequestTypeAds.GET_ENGAGEMENT_FLOWS, false);
		_callbackObj = callback;
	}

	@Override
	public void mergeIntoQueue(Vector<ClientRequest> clientRequests) 
	{
		clientRequests.add(this);
	}

	@Override
	public HashMap<String, Object> getParamsToSerialize() 
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		// No params are needed.
		
		return params;
	}

	@Override
	public void serverFlushHandler() 
	{
		
	}

	// Expects [{"a": [flow objects...]}]
	@Override
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb) 
	{
		ArrayList<EngagementFlowData> flows = new ArrayList<EngagementFlowData>();
		
		// Get response stuff:
		JSONObject respObj = rawResponse.optJSONObject(0);
		// A missing or non-object first element ends here with an empty list and skips file
		// cleanup.
		if(respObj == null)
		{
		  	_callbackObj.getFlowsCallback(flows);
		  	return;
		}
		
		JSONArray flowObjects = respObj.optJSONArray("a");
		if(flowObjects == null)
		{
		  	_callbackObj.getFlowsCallback(flows);
		  	return;
		}
		 		
		//parse flow objects, keeping only those active at the current server time
		long currentTimestamp = _serverRequestManagerBase.getServerTimeStamp().getCurrentServerTime();
		for(int i=0; i < flowObjects.length(); i++)
		{
			try
			{
				EngagementFlowData currentEF = new EngagementFlowData(flowObjects.getJSONObject(i));	
				// Both bounds are inclusive: with start 100 and end 200, a time of 200 keeps the
				// flow and a time of 201 drops it.
				if(currentEF.getStartTimestamp() <= currentTimestamp && currentEF.getEndTimestamp() >= currentTimestamp)
					flows.add(currentEF);
			}
			catch (Exception e) 
			{
				Log.e("VelteVia", "Error loading engagement flow", e);
			}
		}
		
		// Clean files of flows that are no longer active
		VelteViaAssetProvider.getInstance().cleanOldFlowFiles(flows);
		
	  	_callbackObj.getFlowsCallback(flows);
	}

	/**
	 * Falls back to archived flows when the server call fails. If nothing is archived, the flows
	 * are marked as errored and the callback gets an empty list.
	 */
	@Override
	public void serverErrorHandler() {
		JSONArray archivedFlows = VelteViaImpl.getInstance().unarchiveFlows();
		
		try
		{
			JSONObject jObjg = new JSONObject();
			JSONArray jArrayg = new JSONArray();
			
			if (archivedFlows != null) {
				jObjg.put("a", archivedFlows);
				jArrayg.put(jObjg);
				serverResponseHandler(jArrayg, false);
			}
			else
			{
				VelteViaImpl.getInstance().errorLoadingFlows();
				// An empty array makes optJSONObject(0) return null, so the handler gives the
				// callback an empty list and skips file cleanup.
				serverResponseHandler(new JSONArray(), false);
			}
		}
		catch (Exception e)
		{
			// Any exception in the archive path falls back to reporting the error and replaying an
			// empty [{"a": []}] reply.
			Log.e("VelteVia", "Error loading local Engagement Flows", e);
			VelteViaImpl.getInstance().errorLoadingFlows();
			
			JSONObject jObj = new JSONObject();
			JSONArray jArray = new JSONArray();
			
			try
			{
				jObj.put("a", new JSONArray());
			}
			catch(JSONException ee)
			{
			}
			
			jArray.put(jObj);
			
			serverResponseHandler(jArray, false);
		}
	}

}
