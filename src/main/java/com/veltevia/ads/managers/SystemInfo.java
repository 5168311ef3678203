package com.veltevia.ads.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;

import java.net.HttpURLConnection;
import java.net.URL;

/*
 * This class checks for the network status and SDCard related activity and events and has listener for network
 * change as well.
 */

public abstract class SystemInfo {

	BroadcastReceiver listener = null;
	
	Context applicationContext;

	/**
	 * Must run before unRegisterSystemListeners, which needs the stored context and receiver.
	 */
	public void startSystemInfo(Context context) {
		this.applicationContext = context;
		this.listener = this.registerListener();
	}

	/*
	 * Registers listener for network change and SDCard events .
	 */

	private BroadcastReceiver registerListener() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Every received event raises the SD card alert.
				noSDCardAlert();
				
				if ((action
						.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION))
						|| (action
								.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION))) {
					
					// onReceive runs on the main thread, so the blocking HTTP request runs on a
					// background thread.
					AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
						public void run() {
							if (!pingServer()) {
								noNetworkAlert();
							}
						}
					});

					
				} 
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);

		// The data scheme is needed to match the media intents, which carry a file URI. The
		// network intents carry no data, so they get a filter of their own.
		filter.addDataScheme("file");
		applicationContext.registerReceiver(receiver, filter);
		IntentFilter networkFilter = new IntentFilter();
		networkFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		applicationContext.registerReceiver(receiver, networkFilter);
		return receiver;
	}

	/*
	 * Unregisters the listeners.
	 */
	public void unRegisterSystemListeners() {
		applicationContext.unregisterReceiver(this.listener);
	}

	public abstract void noNetworkAlert();

	public abstract void noSDCardAlert();

	public boolean isSDCardAvaliable() {

		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}

		return false;

	}

	public boolean isNetworkAvaliable() {
		return getNetworkStatus();
	}

	private boolean getNetworkStatus() {
		ConnectivityManager connection = (ConnectivityManager) applicationContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo mobile_info = connection
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifi_info = connection
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Available if either mobile or wifi is connected or connecting.
		return (mobile_info != null
				&& (mobile_info.getState() == NetworkInfo.State.CONNECTED
						|| mobile_info.getState() == NetworkInfo.State.CONNECTING))
				|| (wifi_info != null
				&& (wifi_info.getState() == NetworkInfo.State.CONNECTED
						|| wifi_info.getState() == NetworkInfo.State.CONNECTING));
	}
	
	/**
	 * Any exception, including no network, gives false, as does any status other than 200.
	 */
	private boolean pingServer()  
	{  
	boolean response = false;  
	HttpURLConnection connection = null;
	try  
	{  
	// CHECK THE LINK  
		URL url = new URL("http://www.sdkvendor.example");
		connection = (HttpURLConnection) url.openConnection();
		connection.setRequestMethod("GET");
		connection.connect();
	
		if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
			response = true;
		} else {
			// Server down
			response = false;
		}
		
	}  
	catch (Exception ex)  
	{  
	}  
	finally
	{
		if (connection != null)
			connection.disconnect();
	}
	return response;  
	}
}
