/*
 * Fetches engagement flows for one flow ID as previews and hands them to the loader callback. The
 * constructor stores the ID, which getParamsToSerialize sends under "i". serverResponseHandler
 * parses each flow in the reply, flags it as a preview and calls getFlowsCallback once. On
 * failure, serverErrorHandler reports the error to VelteViaImpl and replays a synthetic empty
 * reply through the same handler, so the callback still fires with an empty list.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.managers.AdServerRequestManager;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementFlowData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetEngagementFlowPreviewRequest extends ClientRequest
{
	/**
	 * Receives the parsed flows; each path through serverResponseHandler calls it exactly once.
	 */
	private IAdUnitLoaderCallbacks _callbackObj;
	protected String _flowID;
	
	public GetEngagementFlowPreviewRequest(String flowID, AdServerRequestManager adServerRequestManager, IAdUnitLoaderCallbacks callback)
	{
		super(adServerRequestManager, ClientRequestTypeAds.GET_PREVIEW_ENGAGEMENT_FLOWS, true);
		_callbackObj = callback;
		_flowID = flowID;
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
		
		params.put("i", _flowID);
		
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
		// Starts empty so the two malformed-reply branches can pass it to the callback unchanged.
		ArrayList<EngagementFlowData> previewFlows = new ArrayList<EngagementFlowData>();
				
		JSONObject respObj = rawResponse.optJSONObject(0);
		if(respObj == null)
		{
			Log.e("VelteVia", "Could not get JSON object from array in GetEngagementFlowPreviewRequest");
		  	_callbackObj.getFlowsCallback(previewFlows);
		}
		else
		{
			JSONArray flowObjects = respObj.optJSONArray("a");
			if(flowObjects == null)
			{
				Log.e("VelteVia", "Could not get flow array from JSON object in GetEngagementFlowPreviewRequest");
			  	_callbackObj.getFlowsCallback(previewFlows);
			}
			else
			{
				//parse flow objects
				for(int i=0; i < flowObjects.length(); i++)
				{
					// A bad entry is logged and skipped while the others still load, so a reply of
					// good, bad, good yields two flows.
					try
					{
						EngagementFlowData currentEF = new EngagementFlowData(flowObjects.getJSONObject(i));	
						currentEF.isPreview = true;
						previewFlows.add(currentEF);
					}
					catch (Exception e) 
					{
						Log.e("VelteVia", "Error loading preview flow", e);
					}
				}
				
				_callbackObj.getFlowsCallback(previewFlows);
			}
		}
	}

	@Override
	public void serverErrorHandler() 
	{
		VelteViaImpl.getInstance().errorLoadingFlows();

		// Builds [{"a": []}], which serverResponseHandler parses into an empty list for the
		// callback.
		JSONObject jObj = new JSONObject();
		JSONArray jArray = new JSONArray();
		
		try
		{
			jObj.put("a", new JSONArray());
		}
		catch(JSONException e)
		{
		}
		
		jArray.put(jObj);
		
		serverResponseHandler(jArray, false);
	
	}

}
