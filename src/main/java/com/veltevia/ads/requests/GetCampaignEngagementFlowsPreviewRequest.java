/*
 * Requests the engagement flows of a campaign for preview and delivers them through
 * getFlowsCallback. The reply slice should be an array whose first element is an object with an
 * "a" array of flow objects. Each flow object becomes EngagementFlowData marked as a preview, and
 * entries that fail to parse are skipped. A missing object, a missing array and the error handler
 * all end in one getFlowsCallback call, possibly with an empty list.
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

public class GetCampaignEngagementFlowsPreviewRequest
extends ClientRequest
{
	/***********************
	 * Declarations and Initializations-----
	 */
	protected String _campaignID;
	private IAdUnitLoaderCallbacks _callbackObj;

	public GetCampaignEngagementFlowsPreviewRequest(String campaignID,
			AdServerRequestManager adServerRequestManager,
			IAdUnitLoaderCallbacks callback) 
	{
		// Unlike the other preview requests, it passes false as the last constructor argument and
		// keeps no manager reference.
		super(adServerRequestManager, ClientRequestTypeAds.GET_CAMPAIGN_PREVIEW_ENGAGEMENT_FLOWS, false); 
		
		this._callbackObj = callback;
		this._campaignID = campaignID;

	}// ::END:: GetCampaignEngagementFlowsPreviewRequest
	
	
	public void mergeIntoQueue(Vector<ClientRequest> clientRequests)
	{
		clientRequests.add(this);
	}// ::END:: mergeIntoQueue
	
	
	public HashMap<String, Object> getParamsToSerialize() 
	{
        HashMap<String, Object> params = new HashMap<String, Object>();
        // The campaign ID goes under key "b", the same key GetCampaignPreviewRequest uses.
        params.put("b", this._campaignID);
        
        return params;
    }// ::END:: getParamsToSerialize
	
	
	public void serverFlushHandler()
	{
		//no action needed
	}// ::END:: serverFlushHandler
	
	
	@Override
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb)
	{	
		ArrayList<EngagementFlowData> previewFlows = new ArrayList<EngagementFlowData>();
		
		// optJSONObject gives null when index 0 is missing or is not an object, for example for an
		// empty array.
		JSONObject respObj = rawResponse.optJSONObject(0);
		
		if(respObj==null)
		{
			Log.e("VelteVia", "Could not get JSON object from array in GetCampaignEngagementFlowPreviewRequest");
			this._callbackObj.getFlowsCallback(previewFlows);
			return;
		}
		
		// Null when "a" is absent or not an array. The caller still gets an empty list.
		JSONArray flowObjects = respObj.optJSONArray("a");
		
		if(flowObjects==null)
		{
			Log.e("VelteVia", "Could not get flow array from JSON object in GetCampaignEngagementFlowPreviewRequest");
			this._callbackObj.getFlowsCallback(previewFlows);
			return;
		}
		
		
		for (int i = 0; i < flowObjects.length(); i++) 
		{	
			try 
			{
				EngagementFlowData currentEF = new EngagementFlowData(flowObjects.getJSONObject(i));
				// Marked directly on the field so consumers can tell preview flows from live ones.
				currentEF.isPreview = true;
				
				previewFlows.add(currentEF);
			} 
			catch (Exception e) 
			{
				// A bad flow is skipped and the others are still delivered. For example, three
				// flows with the second malformed give a list of two.
				Log.e("VelteVia", "Error loading campaign preview flow", e);
			}
		}
		
		this._callbackObj.getFlowsCallback(previewFlows);
		
	}// ::END:: serverResponseHandler

	
	public void serverErrorHandler()
	{	
		VelteViaImpl.getInstance().errorLoadingFlows();

		// here we simulate an empty response to produce an empty array
		JSONObject jObj = new JSONObject();
		JSONArray jArray = new JSONArray();
		
		try {
			jObj.put("a", new JSONArray());
		} catch (JSONException e) {}
		jArray.put(jObj);
		
		this.serverResponseHandler(jArray, false);
		
	}// ::END:: serverErrorHandler
	

}// ::END:: GetCampaignEngagementFlowsPreviewRequest
