/*
 * Builds the query string that ServerRequestManagerBase appends to both the batch and log server
 * URLs, and picks the log domain. The constructor then starts GetAdIDTask, which reads the
 * advertising ID from Google Play Services on a background thread. On success, setAdInfo appends
 * the ID and a tracking flag to that shared string and calls removeForcedWait, so unsent batches
 * stop their forced delay.
 */
package com.veltevia.ads.managers;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.net.URLEncoder;

public class AdServerRequestManager extends ServerRequestManagerBase
{	
	protected final static String VERSION = "9.4.1.0";
	
	protected String  _appID;
	
	protected int    _usersAge;
	protected int    _usersGender;
	protected String _usersLanguage;
	
	  //Updater to get user's ad id
	protected GetAdIDTask _aidTask;
	
	public AdServerRequestManager(String appID, int usersAge, int usersGender, String usersLanguage, String msUrl, String cellCarrierName)
	{
		_appID = appID;
		_usersAge = usersAge;
		_usersGender = usersGender;
		_usersLanguage = usersLanguage;
		
		String batchQueryString = "/batch?v="+VERSION+"&a=" +appID +"&d=" +usersGender;
		if(usersAge != 0)
			batchQueryString += "&e="+usersAge;
		if(usersLanguage != null && !usersLanguage.equals(""))
			batchQueryString += "&l="+usersLanguage;
		// If encoding fails, the c parameter is dropped without failing construction.
		if(cellCarrierName != null && !cellCarrierName.equals(""))
			 try { batchQueryString +="&c="+URLEncoder.encode(cellCarrierName, "UTF-8"); } catch (Throwable t) {} 
		
		_batchRequestDomainURL 	 = msUrl;
		_batchRequestQueryString = batchQueryString;
		
		
		// Only this default batch URL maps to a separate log domain; any other server also
		// receives log batches at its own URL.
		if (msUrl.compareToIgnoreCase("https://batch.adnetwork.example")==0){
			_logServerRequestDomainURL = "https://log.adnetwork.example";
		}
		else{
			_logServerRequestDomainURL=msUrl;
		}
		
		// Started last, so the base query string is complete before setAdInfo appends to it from
		// the worker thread.
		_aidTask = new GetAdIDTask();
		_aidTask.execute();
	}
	
	
	protected void setAdInfo(AdvertisingIdClient.Info adInfo){
		if (adInfo!=null) {
			
			// Update server request manager
			_batchRequestQueryString+="&i="+adInfo.getId();
			
			String trackingFlag;
			// x is 0 when the user limits ad tracking and 1 otherwise.
			if (adInfo.isLimitAdTrackingEnabled())
				trackingFlag = "0";
			else
				trackingFlag = "1";
			
			_batchRequestQueryString+="&x="+trackingFlag;
			removeForcedWait();			
		}
	}

	
	class GetAdIDTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected Integer doInBackground(String... params) {
			
			  try
			  {
				  // If Play Services is unavailable, nothing is appended and forced waits are not
				  // cleared here.
				  if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(VelteViaImpl.applicationContext)==ConnectionResult.SUCCESS)
				  {
					  AdvertisingIdClient.Info adInfo=AdvertisingIdClient.getAdvertisingIdInfo(VelteViaImpl.applicationContext);
					  setAdInfo(adInfo);		  
				  }

		      }
		      catch (IOException e)
		      {
		    	// Log it and proceed w/o getting ad id
		    	Log.e("VelteVia", "Error getting user Advertising ID", e);
		      }
		      catch (GooglePlayServicesNotAvailableException e)
		      {
		    	 // Google Play Services not available
		    	 // Proceed w/o getting ad id
		    	Log.e("VelteVia", "Error getting user Advertising ID", e);

		      }
		      catch (IllegalStateException e)
		      {
		    	// Proceed w/o getting ad id
		    	Log.e("VelteVia", "Error getting user Advertising ID", e);
		      }
		      catch (GooglePlayServicesRepairableException e)
		      {
		    	// Issues with Google Play Services
		    	// Proceed w/o getting ad id
		    	Log.e("VelteVia", "Error getting user Advertising ID", e);

		      }


		      _aidTask = null;
		      
		      return 0;
		      
		    }

	}	
  
}
