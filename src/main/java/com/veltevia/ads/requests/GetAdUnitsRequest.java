/*
 * Fetches the active ad units and keeps only those whose time window covers the current server
 * time. It then passes the kept units to the asset provider's cleanup and reports them through the
 * loader callbacks. On the normal path the batch hands in the server's reply. When the batch gives
 * up after its retries, serverErrorHandler feeds archived ad units through the same filter
 * instead. If no archive exists, it reports the error and delivers an empty list.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.managers.AdServerRequestManager;
import com.veltevia.ads.managers.VelteViaAssetProvider;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.AdUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetAdUnitsRequest 
extends ClientRequest
{
	/***********************
	 * Declarations and Initializations-----
	 */
	protected AdServerRequestManager _adServerRequestManager;
	private IAdUnitLoaderCallbacks _callbackObj;
	
	private boolean _isReload;
	
	public GetAdUnitsRequest(AdServerRequestManager adServerRequestManager, IAdUnitLoaderCallbacks callbackObj, boolean isReload)
	{
		super(adServerRequestManager, ClientRequestTypeAds.GET_ACTIVE_ADUNITS, true);
		this._adServerRequestManager = adServerRequestManager;
		this._callbackObj = callbackObj;
		this._isReload = isReload;
	}// ::END:: GetAdUnitsRequest
	
	
	public void mergeIntoQueue(Vector<ClientRequest> clientRequests)
	{
		clientRequests.add(this);
	}// ::END:: mergeIntoQueue
	
	
	public HashMap<String, Object> getParamsToSerialize() 
	{
        // An empty map: this request sends no parameters of its own.
        HashMap<String, Object> params = new HashMap<String, Object>();
        
        return params;
    }// ::END:: getParamsToSerialize
	
	
	public void serverFlushHandler()
	{
		//no action needed
	}// ::END:: serverFlushHandler
	
	
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb)
	{	
		ArrayList<AdUnit> currentAdUnits = new ArrayList<AdUnit>();
		
		// loop through all adunits that came back from server, and filter out the ones
		// that are not within the valid time range
		long currentTimestamp = this._adServerRequestManager.getServerTimeStamp().getCurrentServerTime();
		
		for (int i = 0; i < rawResponse.length(); i++) 
		{	
			try 
			{
				// An element that is not a JSON object fails the cast and is caught below. Only
				// that element is skipped, and the loop goes on.
				AdUnit currentAdUnit = new AdUnit(this._adServerRequestManager, (JSONObject) rawResponse.get(i));
			
				// Example: start 100, end 200, now 250 is dropped unless its inventory is single
				// use, which ignores the end time. Start 300 with now 250 is always dropped.
				if((currentAdUnit.getStartTimestamp() <= currentTimestamp) && 
						((currentAdUnit.getEndTimestamp() >= currentTimestamp) || currentAdUnit.getSupportedInventoryIsSingleUse()))
				{
					currentAdUnits.add(currentAdUnit);
				}
			} 
			catch (Exception e) 
			{
				Log.e("VelteVia", "Error loading adunit", e);
			}
		}// ::END:: for loop
		
		// Runs before the callback and receives only the units that passed the filter.
		VelteViaAssetProvider.getInstance().cleanOldFiles(currentAdUnits);
		
		if(this._isReload)
		{	
			this._callbackObj.reloadAdUnitsCallback(currentAdUnits);
		}
		else
		{
			this._callbackObj.getAdUnitsCallback(currentAdUnits);
		}

		
	}// ::END:: serverResponseHandler

	
	public void serverErrorHandler()
	{	
		// Falls back to the archived units, passing loadedFromWeb as false. The same time filter
		// and callback still apply.
		JSONArray archivedAdUnits = VelteViaImpl.getInstance().unarchiveAdUnits();
		
		if(archivedAdUnits != null)
		{
			this.serverResponseHandler(archivedAdUnits, false);
		}
		else
		{
			VelteViaImpl.getInstance().errorLoadingAUs();
			this.serverResponseHandler(new JSONArray(), false);	
		}
		
	}// ::END:: serverErrorHandler
	

}// ::END:: GetAdUnitsRequest
