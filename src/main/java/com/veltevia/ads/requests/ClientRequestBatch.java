package com.veltevia.ads.requests;

import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;

import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.managers.ServerRequestManagerBase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects client requests into one POST; sends when a flush is requested, the queue reaches its
 * size limit, or a timer runs out, and retries up to MAX_RETRY_ATTEMPTS times in total.
 */
public class ClientRequestBatch
{
	/************************
	 * Declarations and Initializations-----
	 */
	private Vector<ClientRequest> _clientRequests = new Vector<ClientRequest>();
	private SendData _request;
	protected ServerRequestManagerBase _serverRequestManagerBase;
	private int requestAttempts = 0;
	private final int MAX_RETRY_ATTEMPTS = 3;
	protected long _maxQueueSize;  //number of requests to send at once
	private long _defaultDelaySeconds;  //amount of time to wait since last event before sending off events
	/**
	 * When non-zero, size-based sends are turned off and a flush request only sets
	 * _shouldFlushAfterForceDelay until this delay ends.
	 */
	private long _forceDelaySeconds; //amount of time since first event added, before sending off events
	
	private boolean _shouldFlushAfterForceDelay;
	
	private boolean _sentToServer = false;  //false until this batch's events have been sent
	
	private MyCounter _forceDelayTimer;
	private boolean _isLogServerBatch;
	
	private boolean _isTimerRunning = false;
	private MyCounter _timer;
	
	private String _postData;

	/**
	 * Delays are in seconds and become milliseconds for the timers; for example, forceDelayTime 5
	 * gives a 5000 ms countdown with 1000 ms ticks.
	 */
	public ClientRequestBatch(ServerRequestManagerBase serverRequestManagerBase, int maxQueueSize, int defaultQueueTimerLength, boolean isLogServerBatch, int forceDelayTime)
	{
		this._serverRequestManagerBase = serverRequestManagerBase;
		this._maxQueueSize = maxQueueSize;
		this._defaultDelaySeconds = defaultQueueTimerLength;
		this._forceDelaySeconds = forceDelayTime;
		
		// A force delay of zero or less creates no force timer, so forceDelayFinished is never
		// reached from a timer.
		if(_forceDelaySeconds > 0)
		{
			_forceDelayTimer = new MyCounter(_forceDelaySeconds * 1000, 1000, true);
		}
		
		this._timer = new MyCounter(_defaultDelaySeconds * 1000, 1000, false);
		
		_isLogServerBatch = isLogServerBatch;
	}// ::END:: ClientRequestBatch
	
	
	public boolean isSentToServer()
	{
		return _sentToServer;
	}
	
	public Vector<ClientRequest> getClientRequests()
	{
		return this._clientRequests;
	}// ::END:: getClientRequests
	
	

	public void queueRequest(ClientRequest clientRequest)
	{

		if (this._sentToServer) 
		{
			Log.e("VelteVia", "batch already sent!");
		}
		else
		{
			// Each request decides how it joins the queue; the subclasses shown simply append
			// themselves.
			clientRequest.mergeIntoQueue(this._clientRequests);
			
			this.flushQueueCheck(clientRequest.isFlushNow());
		}
	}// ::END:: queueRequest
	

	protected void flushQueueCheck(boolean flushRequested)
	{
		// With a force delay, neither flushNow nor a full queue sends at once; only the default
		// timer or the force timer can trigger a send.
		if(_forceDelaySeconds != 0)
		{
			if(flushRequested)
			{
				_shouldFlushAfterForceDelay = true;
			}
		}
		else
		{
			// With no force delay, a queue at _maxQueueSize sends at once; for example, with a
			// maximum of 3 the third queued request triggers the send.
			if (flushRequested || this._clientRequests.size() >= this._maxQueueSize)
			{
				this.sendToServer();
				return;
			}
		}
	
		//if we are not flushing request, restart timer
		if(_isTimerRunning == false)
		{
			// After sendToServer has run, _timer is null, but _sentToServer also makes
			// queueRequest stop before reaching this point.
			this._timer.start();
			if(_forceDelayTimer != null)
			{
				_forceDelayTimer.start();
			}
		}
		
	}// ::END:: flushQueueCheck
	
	
	public void sendToServer()
	{
	    // An empty batch is never marked as sent, so it keeps accepting requests.
	    if(_clientRequests.size() < 1)
	    {
	    	return;
	    }
	    
	    // The post body is built once and kept for retries, so a retry sends exactly the same
	    // payload even if requests change afterwards.
	    if(_postData == null)
	    {
	    	_postData = this.buildPostData();
	    }
		
	    //kill timer
	    if (this._timer != null) 
	    {
	        this._timer.cancel();
	        this._timer = null;
	    }
	    
	    // From here on, queueRequest rejects new requests, so every response maps onto a fixed
	    // list.
	    _sentToServer = true;
	    
	    // The attempt count rises before each send; responseErrorHandler compares it with
	    // MAX_RETRY_ATTEMPTS, so there are 3 sends at most.
	    requestAttempts++;
	    
	    _request = new SendData();
	    _request.execute(new String[0]);
	    
	}// ::END:: sendToServer
	
	
	public void forceDelayFinished() 
	{
		// A flush request only takes effect here when the batch has not already gone out through
		// the default timer.
		if(_sentToServer == false)
		{
			if(this._shouldFlushAfterForceDelay)
			{
				this.sendToServer();
			}
		}
		
		if(_forceDelayTimer != null)
		{
			_forceDelayTimer.cancel();
			_forceDelayTimer = null;		
		}
    
	}// ::END:: forceDelayFinished
	
	
	public class MyCounter extends CountDownTimer
	{
		private boolean _isForceDelay;
		
		public MyCounter(long millisInFuture, long countDownInterval, boolean isForceDelay) 
		{
			super(millisInFuture, countDownInterval);
			_isForceDelay = isForceDelay;
		}

		@Override
		public void onFinish() 
		{
			if(_isForceDelay)
			{
				forceDelayFinished();
			}
			else
			{
				sendToServer();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
			// This only turns on and is never reset, so after the first tick flushQueueCheck no
			// longer restarts the timers.
			_isTimerRunning = true;			
		}
	}// ::END:: MyCounter
	
	
	protected String getHTTPGetRequest()
	{
		if(_isLogServerBatch)
			return _serverRequestManagerBase.getLogServerBatchRequestURL();
		else
			return _serverRequestManagerBase.getBatchRequestURL();
		
	}// ::END:: getHTTPGetRequest
	

	protected String buildPostData()
	{
		String postData = "";
		
		for (int i = 0; i < this.getClientRequests().size(); i++) 
		{
			ClientRequest clientRequest = this.getClientRequests().get(i);
			// One serialized request per line; the order must match the order of results in the
			// server's "r" array.
			postData += clientRequest.serialize() + "\n";
		}
		
		return _serverRequestManagerBase.processPostData(postData);
		
	}// ::END:: buildPostData

	
	public boolean verifyPostData__FOR_TEST(String requestMethod, Map<String, String> keyValueMap) throws JSONException, UnsupportedEncodingException
	{		
		if(_clientRequests.size() < 1 || _postData == null)
		{
			Log.i("DEBUG_TEST", "post data not present");
			return false;
		}
				
		String decodedPostData = URLDecoder.decode(_postData, "UTF-8");
		
		// strip off (potentially multiple) events in braces in the payload, so we can check just the portion we're interested in
		int jsonStart = decodedPostData.indexOf('[');
		// Only the first bracketed array is checked; the index arithmetic assumes the decoded
		// payload contains one.
		int jsonEnd = decodedPostData.indexOf(']') + 1;
		String postDataJSON = decodedPostData.substring(jsonStart, jsonEnd);
		
		JSONArray jsonPostData = new JSONArray(postDataJSON); 
		
		for(int i = 0; i< jsonPostData.length(); i++)
		{
			boolean isMatch = true;
			
			JSONObject eventStats = jsonPostData.getJSONObject(i);
			Iterator<Map.Entry<String, String>> it = keyValueMap.entrySet().iterator();
			while (it.hasNext()) 
			{
		        Map.Entry<String, String> pairs = it.next();
		        
		        // getString throws when a key is missing, which ends the check with a
		        // JSONException instead of moving on to the next event.
		        String statsValue = eventStats.getString(pairs.getKey());
		        if(pairs.getValue().equals(statsValue) == false)
		        {
		        	isMatch = false;
		        	break;
		        }	    
		    }
			
			if(isMatch)
			{
				return true;
			}
		}
		
		Log.d("DEBUG_TEST", "post data not as expected: '" + decodedPostData + "'");
		Log.d("DEBUG_TEST", "expected: '" + keyValueMap + "'");
		
		
		return false;				
			
	}// ::END:: verifyPostData__FOR_TEST
	
	
	protected void completeEventHandler(String response) 
	{
	    if (response != null) 
		{
	        /*** Response Format
	            {"t":1382029191,"r":[ true,true ]}
	            OR MULTIPLE POSTS
	            {"t":1382029191,"r":[ [true, true], [true, true] ]}
	         */
	
	        try 
	        {
	        	// Any parse failure, including a shorter "r" array, goes through the retry path. The
	        	// length is checked before any request's handler runs, so none is answered twice.
	        	JSONObject responseObject = new JSONObject(response);
	        	
		        int serverTime = responseObject.getInt("t");
		        
		        _serverRequestManagerBase.getServerTimeStamp().updateDeltaFromServerTime(serverTime);
		        
				JSONArray responseArray = responseObject.getJSONArray("r");
				if(responseArray.length() < _clientRequests.size())
					throw new JSONException("Expected " + _clientRequests.size() + " results, got " + responseArray.length());
				
				/*	 For posts containing multiple requests, the returned key "r"
				 *	 contains an array of arrays, each sub-array containing the results
				 *	 for the events  within a request (in the order the requests were posted),
				 *	 for example:		  
				 *	
				 *		{"t":1382029191,"r":[ 
				 *									[true, true], 
				 *									[true, true] 
				 *								]
				 *		}
				 */		
				
				int currentIndex = 0;
				for (ClientRequest currentRequest : _clientRequests)
				{
					// get this request's response, either an array for a request containing several events, or a single event
					Object reqResponse = responseArray.get(currentIndex);
					
					// currentRequestResponse needs to contain the responses for the specific one request, and always be an array, even for single-event requests
					JSONArray currentRequestResponse = null;
					
					// Any other element type leaves the array null for that request's handler.
					if(reqResponse instanceof JSONObject)
					{
						//rebuild single request response to be array style, i.e. [{"ht":true}]
						JSONArray reBuild = new JSONArray();
						reBuild.put((JSONObject)reqResponse);
						currentRequestResponse = reBuild;
					}
					else if (reqResponse instanceof JSONArray)
					{	
						currentRequestResponse = (JSONArray) reqResponse;
					}
					
					//fire callbacks on ads that were serialized
					currentRequest.serverResponseHandler(currentRequestResponse, true);
					currentIndex++;
				}
					
			} 
	        catch (Exception ex) 
	        {
	        	Log.e("VelteVia", "Error parsing server response", ex);
	        	// A retry keeps the batch queued; after the last attempt the error handler has
	        	// already removed it.
	        	this.responseErrorHandler();
	        	return;
			}
	
		    // Removal from the manager's queue happens here only on success.
		    _request = null;
		    
		    //clean up		
		    this._serverRequestManagerBase.removeBatchFromQueue(this);
	
	    }// ::END:: response != null
	    
	}// ::END:: completeEventHandler
	
	
	private void ioErrorEventHandler(String errorStr) 
	{
		this.responseErrorHandler();
	}// ::END:: ioErrorEventHandler
	

	private void responseErrorHandler() 
	{
	    // After the last attempt every request gets its error handler and the batch is dropped;
	    // before that, the same post data is sent again.
	    if (this.requestAttempts >= MAX_RETRY_ATTEMPTS) 
	    {
	    	if(_clientRequests != null)
			{
		    	for (ClientRequest currentRequest : _clientRequests)
				{
					if(currentRequest != null)
					{
						currentRequest.serverErrorHandler();
					}
				}
		    	
		    	if(this._serverRequestManagerBase != null)
		    	{
		    		this._serverRequestManagerBase.removeBatchFromQueue(this);	
		    	}
				
			}
			
	    } 
	    else 
	    {
			this.sendToServer();
		}
	    
	}// ::END:: responseErrorHandler
	
	
	class SendData extends AsyncTask<String, Void, Integer> 
	{
		String response;
		
		@Override
		protected void onPostExecute(Integer result)
		{
			// 0 means a response was read, 1 means no network or an exception; the result is
			// handled on the UI thread.
			switch(result)
			{
				case 0:
				{
					completeEventHandler(response);
					break;
				}
				case 1:
				{
					ioErrorEventHandler("Unable to Connect Server, Please check Network Connection");
					break;
				}
			}
			
		}

		@Override
		protected Integer doInBackground(String... params) 
		{
			if(VelteViaImpl.deviceStatus.isNetworkAvaliable())
			{
				HttpURLConnection connection = null;
				try 
				{
					// Flush handlers run once, on the first attempt only, and on the background
					// thread.
					if(requestAttempts == 1)
					{
						for(ClientRequest currentRequest : _clientRequests)
						{
							currentRequest.serverFlushHandler();
						}	
					}
					
					String httpGetRequest = getHTTPGetRequest();
			        URL url = new URL(httpGetRequest);
			        connection = (HttpURLConnection) url.openConnection();
			        connection.setRequestMethod("POST");
			        
			        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			        
			        // The length is the byte count in the platform default charset, which matches
			        // writeBytes only for single-byte characters.
			        connection.setRequestProperty("Content-Length", Integer.toString(_postData.getBytes().length));
			        
			        connection.setRequestProperty("Content-Language", "en-US");  
			        
			        connection.setUseCaches(false);
			        connection.setDoInput(true);
			        connection.setDoOutput(true);
			        
			        //Send request
			        DataOutputStream wr = new DataOutputStream (connection.getOutputStream ());
			        wr.writeBytes (_postData);
			        wr.flush ();
			        wr.close ();
			
			        //Get Response	
			        InputStream is = connection.getInputStream();
			        BufferedReader rd = new BufferedReader(new InputStreamReader(is)); 
			        String line;
			        StringBuilder stringBuilder = new StringBuilder();   
			         
			        while((line = rd.readLine()) != null) 
			        {
			          // Each line ends with a newline, including the last one.
			          stringBuilder.append(line).append("\n");
			        }
			        
			        rd.close();
			
			        response = stringBuilder.toString();
			
					response = _serverRequestManagerBase.processResponse(response);
			        
				} 
				
				catch  (Exception e) 
				{
					// the error is handled once in onPostExecute
					Log.e("VelteVia", "Error getting data from server: connection error: ", e);
					return 1;
				}
				
				finally 
				{
			        // Disconnect runs on both success and failure.
			        if (connection != null) 
			        {// REALY IMPORTANT TO CALL THIS
			            connection.disconnect();
			        }
			    }
				
				return 0;
			}
			else
			{
				return 1;
			}

		}// ::END:: doInBackground
		
	} // ::END:: SendData
	
	
}// ::END:: ClientRequestBatch
