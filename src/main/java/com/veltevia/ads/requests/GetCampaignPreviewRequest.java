/*
 * Requests every ad unit of a campaign for preview by campaign ID. Each element of the response
 * slice becomes an AdUnit in preview mode, and elements that fail are skipped. Unlike
 * GetAdUnitsRequest, there is no time-window filter and no file cleanup. _isReload chooses
 * reloadAdUnitsCallback or getAdUnitsCallback. On final failure, serverErrorHandler reports the
 * error and delivers an empty list.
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

//request to preview all adunits in a campaign by the campaign's id
public class GetCampaignPreviewRequest
                extends ClientRequest
{

	/*******************
	 * Declarations and Initializations-----
	 */
	protected AdServerRequestManager _adServerRequestManager;
	protected String _campaignID;
	private IAdUnitLoaderCallbacks _callbackObj;
	private boolean _isReload;

	public GetCampaignPreviewRequest(String campaignID, AdServerRequestManager adServerRequestManager,
	                IAdUnitLoaderCallbacks callback, boolean isReload)
	{
		super(adServerRequestManager, ClientRequestTypeAds.PREVIEW_CAMPAIGN, true);
		this._adServerRequestManager = adServerRequestManager;
		this._callbackObj = callback;
		this._campaignID = campaignID;
		this._isReload = isReload;
	}// ::END:: GetCampaignPreviewRequest

	public void mergeIntoQueue(Vector<ClientRequest> clientRequests)
	{
		clientRequests.add(this);
	}// ::END:: mergeIntoQueue

	public HashMap<String, Object> getParamsToSerialize()
	{
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Same "b" key that the engagement-flow preview request uses for the campaign ID.
		params.put("b", this._campaignID);

		return params;
	}// ::END:: getParamsToSerialize

	
	public void serverFlushHandler()
	{
		// no action needed
	}// ::END:: serverFlushHandler

	
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb)
	{
		ArrayList<AdUnit> previewUnits = new ArrayList<AdUnit>();

		// Reads every element, whereas the single ad unit preview reads only the first.
		for (int i = 0; i < rawResponse.length(); i++)
		{
			try
			{

				AdUnit currentAdUnit = new AdUnit(this._adServerRequestManager, rawResponse.getJSONObject(i));

				currentAdUnit.setPreviewMode(true);

				previewUnits.add(currentAdUnit);
			}
			catch (Exception e)
			{
				// Only the failing element is dropped. For example, three elements with the second
				// malformed give two units.
				Log.e("VelteVia", "Error loading campaign preview adunit", e);
			}
		}// ::END:: for loop

		if (_isReload)
		{
			_callbackObj.reloadAdUnitsCallback(previewUnits);
		}
		else
		{
			_callbackObj.getAdUnitsCallback(previewUnits);
		}

	}// ::END:: serverResponseHandler

	
	public void serverErrorHandler()
	{
		// Reports the failure, then answers the caller with an empty list through the normal
		// handler.
		VelteViaImpl.getInstance().errorLoadingAUs();
		this.serverResponseHandler(new JSONArray(), false);
	}// ::END:: serverErrorHandler

}// ::END:: GetCampaignPreviewRequest
