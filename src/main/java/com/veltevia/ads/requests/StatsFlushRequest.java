/*
 * Sends collected stats to the log server and reports each stage of the flush back to
 * StatsManager. getParamsToSerialize reads the pending stats as a JSON string under "a" and then
 * calls onFlushing. A reply calls onFlushed and a failure calls onFlushError. At most one such
 * request sits in the queue.
 */
package com.veltevia.ads.requests;

import com.veltevia.ads.enums.ClientRequestTypeAds;
import com.veltevia.ads.managers.StatsManager;

import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;

public class StatsFlushRequest extends ClientRequest 
{
	private StatsManager _statsManager;

	public StatsFlushRequest (StatsManager statsManager) {
		// No request manager is passed to the base class.
		super(null, ClientRequestTypeAds.STAT_FLUSH, false);
		_statsManager = statsManager;
	}
	
	@Override
	public boolean isLogServerRequest() {
		return true;
	};
	
	@Override
	public void mergeIntoQueue(Vector<ClientRequest> clientRequests) 
	{
		// Only one stats flush request may be queued at a time
		for (int i=0; i < clientRequests.size(); i++){
			// Compares by request type, so any queued flush, not just this instance, blocks the
			// add.
			if(clientRequests.get(i).getClientRequestType() == getClientRequestType()) { 
				return;
			}
		} 
		clientRequests.add(this);
	}

	@Override
	public void serverFlushHandler() {
		
	}

	@Override
	public HashMap<String, Object> getParamsToSerialize() 
	{
		// Stats are read before onFlushing is called, and every call of this method calls
		// onFlushing again.
		JSONArray rawParams = _statsManager.getParams();
		HashMap<String, Object> toReturn = new HashMap<String, Object>();
		toReturn.put("a", rawParams.toString());
		
		// Notify the stats manager that a flush is starting
		_statsManager.onFlushing();
		
		return toReturn;
	}

	@Override
	public void serverResponseHandler(JSONArray rawResponse, boolean loadedFromWeb) 
	{
		_statsManager.onFlushed();
	}

	@Override
	public void serverErrorHandler() {
		_statsManager.onFlushError();
	}

}
