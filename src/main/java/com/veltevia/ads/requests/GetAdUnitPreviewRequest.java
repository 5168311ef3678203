/*
 * Requests a preview of a single ad unit by its key and reports the result through the loader
 * callbacks. The batch appends the request to its queue through mergeIntoQueue. When the server
 * answers, the batch passes this request's slice of the reply to serverResponseHandler, which
 * builds an AdUnit in preview mode from the first element only. If the batch gives up after its
 * retries, serverErrorHandler reports the failure and sends an empty list down the same path, so
 * the callback still fires.
 */
package com.veltevia.ads.requests;

import android.util.Log;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.managers.AdServerRequestManager;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.AdUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;

//request to preview an adunit by its key
public class GetAdUnitPreviewRequest
                extends ClientRequest
{
	/***********************
	 * Declarations and Initializations-----
	 */
	protected AdServerRequestManager _adServerRequestManager;
	protected String _adUnitKey;
	private IAdUnitLoaderCallbacks _callbackObj;
	/**
	 * Selects which callback gets the result: reloadAdUnitsCallback when true, getAdUnitsCallback
	 * otherwise.
	 */
	private boolean _isReload;

	public GetAdUnitPreviewRequest(String adUnitKey, AdServerRequestManager adServerRequestManager, IAdUnitLoaderCallbacks callback, boolean isReload)
	{
		super(adServerRequestManager, ClientRequestTypeAds.PREVIEW_ADUNIT, true);
		this._adServerRequestManager = adServerRequestManager;
		this._callbackObj = callback;
		this._adUnitKey = adUnitKey;
		this._isReload = isReload;
	}// ::END:: GetAdUnitPreviewRequest
	
	
	public void mergeIntoQueue(Vector<ClientRequest> clientRequests)
	{
		// Appends without checking for duplicates, so two previews of the same key in one batch
		// are both sent and each gets its own answer.
		clientRequests.add(this);
	}// ::END:: mergeIntoQueue
	
	
	public HashMap<String, Object> getParamsToSerialize() 
	{
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("i", _adUnitKey);
        
        return params;
    }// ::END:: getParamsToSerialize
	
	
	public void serverFlushHandler()
	{
		//no action needed
	}// ::END:: serverFlushHandler
	
	
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb)
	{
		ArrayList<AdUnit> ret = new ArrayList<AdUnit>();
		
		try 
		{
			// Elements after the first are ignored. A null array throws here and is caught below,
			// which ends in an empty list.
			if(rawResponse.length() != 0)
			{
				AdUnit currentAdUnit = new AdUnit(this._adServerRequestManager, rawResponse.getJSONObject(0));
				currentAdUnit.setPreviewMode(true);
				ret.add(currentAdUnit);
			}
			
		} 
		catch (Exception e) 
		{
			Log.e("VelteVia", "Error loading AdUnit preview with ID:" + _adUnitKey, e);
			// Any failure delivers an empty list instead of skipping the callback.
			ret = new ArrayList<AdUnit>();
		}
		
		if(_isReload)
		{
			this._callbackObj.reloadAdUnitsCallback(ret);
		}
		else
		{
			this._callbackObj.getAdUnitsCallback(ret);
		}
		
	}// ::END:: serverResponseHandler
	
	
	public void serverErrorHandler()
	{
		// Reports the load error first, then answers the caller through the normal handler with an
		// empty array.
		VelteViaImpl.getInstance().errorLoadingAUs();
		this.serverResponseHandler(new JSONArray(), false);
	}// ::END:: serverErrorHandler
	

}// ::END:: GetAdUnitPreviewRequest
