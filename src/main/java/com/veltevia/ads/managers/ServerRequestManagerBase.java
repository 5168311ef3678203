package com.veltevia.ads.managers;

import android.util.Log;

import com.veltevia.ads.requests.ClientRequest;
import com.veltevia.ads.requests.ClientRequestBatch;
import com.veltevia.ads.util.ServerTimeStamp;

import java.util.Iterator;
import java.util.Vector;

/**
 * Groups client requests into batches, keeping log server batches and ad server batches apart, and
 * builds both request URLs.
 */
public class ServerRequestManagerBase
{
	protected String _batchRequestDomainURL;
	protected volatile String _batchRequestQueryString;
	protected String _logServerRequestDomainURL;
	
	/**
	 * Tracks the currently queued collection of Batch requests
	 */
    protected Vector<ClientRequestBatch> _clientRequestBatches = new Vector<ClientRequestBatch>();
    
	/**
	 * Current queued client request batch / will be sent to ams server
	 */
	protected ClientRequestBatch _currentClientRequestBatch = null;
	
	/**
	 * The log server requests go into their own batch, separate from the ad server batch.
	 */
	protected ClientRequestBatch _currentLogServerClientRequestBatch = null;
	

	/**
	 * The maximum number of requests before a batch will be uploaded to Ams server
	 */
	protected int _maxQueueSize = 10;
	
	/**
	 * Default queue timer length passed to each new batch
	 */
	protected int _defaultQueueTimerLength = 60;
	
	/**
	 * Every new batch is given this forced wait in its constructor; it becomes 0 once the ad ID
	 * arrives or any batch is removed.
	 */
	protected volatile int _forceWaitTime = 10;
	
	private ServerTimeStamp _serverTimeStamp = new ServerTimeStamp();

	// -------------------------------------------------------------------------
	// Convenience Properties
	// -------------------------------------------------------------------------	
	
	public String getBatchRequestURL()
	{
		// "w" is computed on every call, so each send reports the Wi-Fi state at that moment.
		return _batchRequestDomainURL + _batchRequestQueryString + "&w=" + (VelteViaImpl.isWifiConnected() ? "1" : "0");
	}
	
	public String getLogServerBatchRequestURL()
	{
		// Uses the ad server query string, so log requests also carry the "i" and "x" values once
		// they are set.
		return _logServerRequestDomainURL + _batchRequestQueryString + "&w=" + (VelteViaImpl.isWifiConnected() ? "1" : "0");
	}	
	
	public ServerTimeStamp getServerTimeStamp()
	{
		return _serverTimeStamp;
	}
	
	// -------------------------------------------------------------------------
	// Client Request Queue / Batch Control
	// -------------------------------------------------------------------------
	
	
	/**
	 * Add IClientRequest to respective batch for server request to AMS server
	 * 
	 * @param clientRequest
	 */
	public void queueRequest(ClientRequest clientRequest)
	{					
		  //0. Get current request batch
		  //1. If current request batch isn't null and not locked
		  //2. Commit
		  if(clientRequest.isLogServerRequest())
		  {
			  // A batch already sent to the server is never reused, and the next request starts a
			  // new batch.
			  if(_currentLogServerClientRequestBatch != null && !_currentLogServerClientRequestBatch.isSentToServer())
			  {			  			  
				  _currentLogServerClientRequestBatch.queueRequest(clientRequest);
			  }
			  else
			  {
				  ClientRequestBatch requestBatch = new ClientRequestBatch(this, _maxQueueSize, _defaultQueueTimerLength, true, _forceWaitTime);
				  
				  _clientRequestBatches.add(requestBatch);
				  
				  _currentLogServerClientRequestBatch = requestBatch;

				  _currentLogServerClientRequestBatch.queueRequest(clientRequest);
				  
			  }		  			  
		  }
		  else
		  {
			  if(_currentClientRequestBatch != null && !_currentClientRequestBatch.isSentToServer())
			  {
				  _currentClientRequestBatch.queueRequest(clientRequest);
			  }
			  else
			  {
				  ClientRequestBatch requestBatch = new ClientRequestBatch(this, _maxQueueSize, _defaultQueueTimerLength, false, _forceWaitTime);
				  
				  _clientRequestBatches.add(requestBatch);
				  
				  _currentClientRequestBatch = requestBatch;
				  _currentClientRequestBatch.queueRequest(clientRequest);
			  }		 
		  }						
	}
	
	/**
	 * Called when we know we have an ad id and can stop waiting. 
	 */
	protected void removeForcedWait()
	{		
		// Setting this first means batches created after this call don't wait, and the loop below
		// releases the ones already waiting.
		_forceWaitTime = 0;		
		
		// This runs on the ad ID task's thread: holding the Vector's lock keeps the main thread
		// from adding or removing batches during this loop.
		synchronized (_clientRequestBatches)
		{
			Iterator<ClientRequestBatch> iter=_clientRequestBatches.iterator();
			
			ClientRequestBatch currentBatch = null;
		
			while(iter.hasNext())
			{
				currentBatch = iter.next();
			
				if(!currentBatch.isSentToServer())
				{
					currentBatch.forceDelayFinished();
				}
			}			
		}
		
	}
	
	/**
	 * Sends all client request batches not yet sent to the AMS server.
	 */
	public void flushBatchQueue()
	{
		Iterator<ClientRequestBatch> iter=_clientRequestBatches.iterator();
			
		ClientRequestBatch currentBatch = null;
		
		while(iter.hasNext())
		{
			currentBatch = iter.next();
			
			if(!currentBatch.isSentToServer())
			{
				currentBatch.sendToServer();
			}
		}
	}
	
	/**
	 * Remove the specified batch from the collection
	 * 
	 * @param batch - ClientRequestBatch to remove
	 */
	public void removeBatchFromQueue(ClientRequestBatch batch)
	{		
		_forceWaitTime = 0;
		
		int batchIndex = _clientRequestBatches.indexOf(batch);
		
		if(batchIndex == -1)
		{
			Log.e("VelteVia", "Trying to remove client request that isn't in queue");
		}
		else
		{
			// The current pointers are cleared so that the next queueRequest creates a new batch
			// instead of using the removed one.
			_clientRequestBatches.remove(batchIndex);
			
			if(batch == _currentClientRequestBatch)
			{
				_currentClientRequestBatch = null;
			}
			
			if(batch == _currentLogServerClientRequestBatch)
			{
				_currentLogServerClientRequestBatch = null;
			}
		}
	}			
	
	/**
	 * Returns the outgoing JSON String unchanged; subclasses may override to modify it
	 */
	public String processPostData(String postData)
	{
		return postData;
	}
	
	public String processResponse(String response)
	{
		return response;
	}

}
