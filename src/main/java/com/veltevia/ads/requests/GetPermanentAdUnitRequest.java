/*
 * Fetches one permanent ad unit by key, hands it to the loader callback, and archives its raw
 * JSON. getParamsToSerialize sends the key under "i". serverResponseHandler builds an AdUnit from
 * the first reply object, calls getPermAdUnitCallback, then stores that object as "<key>.json" in
 * "velteVia_static". A failed call reaches the same handler with a null reply, so the callback
 * gets null along with the key.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.managers.AdServerRequestManager;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.AdUnit;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;

public class GetPermanentAdUnitRequest extends ClientRequest 
{
	private IAdUnitLoaderCallbacks _callbackObj;
	protected String _adUnitKey;
	protected AdServerRequestManager _adServerRequestManager;
	
	public GetPermanentAdUnitRequest(String adUnitKey, AdServerRequestManager adServerRequestManager, IAdUnitLoaderCallbacks callback)
	{
		super(adServerRequestManager, ClientRequestTypeAds.GET_PERMANENT_ADUNIT, true);
		_adServerRequestManager = adServerRequestManager;
		_callbackObj = callback;
		_adUnitKey = adUnitKey;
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
		
		params.put("i", _adUnitKey);
		
		return params;
	};

	@Override
	public void serverFlushHandler() 
	{
		
	}

	@Override
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb) 
	{
		// Only serverErrorHandler passes null here.
		if(rawResponse == null)
		{
			Log.e("VelteVia", "Error loading perm ad data, couldn't reach server");
			_callbackObj.getPermAdUnitCallback(null, _adUnitKey);
			return;
		}
		
		AdUnit currentAdUnit = null;
		try 
		{
			// An empty reply array makes getJSONObject(0) throw, which ends in the null callback
			// in the catch below.
			currentAdUnit = new AdUnit(_adServerRequestManager, rawResponse.getJSONObject(0));		
			_callbackObj.getPermAdUnitCallback(currentAdUnit, _adUnitKey);
			
			// Runs after the callback, so an archive failure cannot stop the ad unit from being
			// delivered.
			VelteViaImpl.getInstance().archiveJSON(_adUnitKey + ".json", 
					"velteVia_static", rawResponse.getJSONObject(0).toString(), true);
		}
		catch(Exception e)
		{
			// A parse failure gets the same null callback as a failed call.
			Log.e("VelteVia", "Error loading perm ad data:", e);	
			// If the unit was already built and delivered, an archive failure is only logged, so
			// the callback still fires just once.
			if(currentAdUnit == null)
				_callbackObj.getPermAdUnitCallback(null, _adUnitKey);
		}
	}

	@Override
	public void serverErrorHandler() 
	{
		serverResponseHandler(null, false);
	}
	
}
