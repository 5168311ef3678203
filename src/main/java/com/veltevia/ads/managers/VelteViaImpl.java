/*
 * Keeps the SDK's core state in one lazily created instance: it reads the settings passed to
 * initialize, loads ad units and engagement flows through requests queued on the server request
 * manager, and serves them to clients. The server answers arrive through the
 * IAdUnitLoaderCallbacks methods, which fill the placement maps, set the loaded flags and replay
 * any getAd or getEngagementFlow calls that were parked while loading. The host activity must
 * forward its lifecycle calls. onStart starts a load when the 12-hour interval has passed, on a
 * preview request or after a load error, and onPause, onStop and the stats-flush hook write the
 * current ad units and flows to JSON files. Static fields such as the application context, display
 * metrics and the request manager are shared by every caller of getInstance.
 */
package com.veltevia.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.veltevia.ads.AssetAvailability;
import com.veltevia.ads.EngagementFlowDescriptor;
import com.veltevia.ads.IVelteViaCallback;
import com.veltevia.ads.IVelteViaEngagementFlowCloseCallback;
import com.veltevia.ads.IVelteViaPlacementUpdateListener;
import com.veltevia.ads.VelteViaAdData;
import com.veltevia.ads.deprecated.IVelteViaCallback_Deprecated;
import com.veltevia.ads.enums.EngagementFlowStatEvent;
import com.veltevia.ads.enums.SupportedPlacementStatEvent;
import com.veltevia.ads.handlers.AdUnitAssetHandler;
import com.veltevia.ads.handlers.EngagementFlowHandler;
import com.veltevia.ads.interfaces.IAdUnitLoaderCallbacks;
import com.veltevia.ads.models.AdUnit;
import com.veltevia.ads.models.ApplicationRunStats;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.models.VelteViaEngagementFlow;
import com.veltevia.ads.models.stats.AdObjectLoadStatEntry;
import com.veltevia.ads.models.stats.AdObjectStatEntry;
import com.veltevia.ads.models.stats.EngagementCanvasStatEntry;
import com.veltevia.ads.models.stats.EngagementFlowLoadStatEntry;
import com.veltevia.ads.requests.GetAdUnitPreviewRequest;
import com.veltevia.ads.requests.GetAdUnitsRequest;
import com.veltevia.ads.requests.GetCampaignEngagementFlowsPreviewRequest;
import com.veltevia.ads.requests.GetCampaignPreviewRequest;
import com.veltevia.ads.requests.GetEngagementFlowPreviewRequest;
import com.veltevia.ads.requests.GetEngagementFlowsRequest;
import com.veltevia.ads.requests.GetExampleObjectsRequest;
import com.veltevia.ads.requests.GetPermanentAdUnitRequest;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * layer beneath VelteVia that handles all core functionality
 */
public class VelteViaImpl implements IAdUnitLoaderCallbacks {
	
	/**
	 * Each directory name is used both under the app's private storage via getDir and under
	 * external storage when an SD card is available.
	 */
	public static final String VELTEVIA_DIR_NAME = "velteVia";
	/**
	 * This file and VELTEVIA_EF_SUP_LOAD_FILE are only deleted here, by clearLoadReqFiles at each
	 * onStart and after a stats flush while paused.
	 */
	private static final String VELTEVIA_SUP_LOAD_FILE = "velteViaLoadReqs.json";
	public static final String VELTEVIA_STATIC_DIR_NAME = "velteVia_static";
	private static final String VELTEVIA_EF_SUP_LOAD_FILE = "velteViaEFLoadReqs.json";
	public static final String VELTEVIA_FLOW_DIR_NAME = "velteVia_flows";
	
	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static VelteViaImpl s_current;
	
	/**
	 * Set once by initialize. While it is non-null, later initialize calls do nothing, and the
	 * static helpers use it to reach system services and storage.
	 */
	public static Context applicationContext;
	public static SystemInfo deviceStatus;
	
	private static StatsManager _statsManager;
	
	/**
	 * When test mode is on, the three network checks read the two flags below instead of asking
	 * ConnectivityManager.
	 */
	private static boolean networkConnectivityTestMode__FOR_TEST = false;
	private static boolean mobile_connectivity__FOR_TEST = false;
	private static boolean wifi_connectivity__FOR_TEST = false;
	
	/**
	 * Stored in landscape order: a portrait screen reported as 1080 by 1920 pixels is kept as
	 * (1920, 1080).
	 */
	private static Point _displaySize;
	private static Point _displayDP;
	private static float _density;
	
	/**
	 * Every server request goes through this manager. It is built in initialize and can be swapped
	 * by overrideAdServerRequestManager__FOR_TEST.
	 */
	private static AdServerRequestManager _adServerRequestManager;
	
	private String _clientAppId;
	private String _clientLanguage;
	private int _clientUserAge;
	private int _clientUserGender;
	
	
	//used for load/update loop timing
	private long _nextUpdate;
	/**
	 * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms between scheduled reloads.
	 */
	private final long UPDATE_LOOP_TIME_MILLI = 43200000;	//every 12 hours
	
	/**
	 * The two loaded flags decide whether getAd and getEngagementFlow answer now or park the
	 * callback. loadData clears them, and the server callbacks set them.
	 */
	private boolean _ausLoaded = false;
	private boolean _flowsLoaded = false;
	private boolean _errorLoadingAUs = false;
	private boolean _errorLoadingFlows = false;
	/**
	 * Starts true. onResume and onStart clear it and onPause sets it, so statsFlushedToServer
	 * archives only while the app is in the background.
	 */
	private boolean _paused = true;
	
	/**
	 * Defaults apply until initialize reads "1" or "0" for the matching parameter: ad objects
	 * start uncached in memory, flows start cached.
	 */
	private boolean _allAdObjectsUseMemCaching = false;
	private boolean _allFlowsUseMemCaching = true;
	
	/**
	 * _isPreviewMode is turned on only by setPreviewParams, from the launching intent's data. The
	 * preview keys can come from the initialize parameters or from that intent.
	 */
	private boolean _isExampleMode;
	private boolean _isPreviewMode;
	private boolean _waitForPermissionToDownloadAOs;
	private boolean _waitForPermissionToDownloadFlows;
	private String _previewAdUnitKey;
	private String _campaignID;
	private String _previewFlowID;
	
	private ApplicationRunStats _runStats;
	
	/**
	 * Keyed by each unit's supported inventory ID, which is the placement ID clients pass in.
	 * loadData replaces it with a new empty map on every load.
	 */
	private HashMap<String, AdUnit> _adUnits;
	// TODO: in the future, if a flow is used in multiple supported placements, this data structure should be changed to be 
	// keyed by flow id
	private HashMap<String, ArrayList<EngagementFlowData>> _engagementFlows;
	/**
	 * Outer key is the activity's hash code, inner key is the placement ID, and the value lists
	 * the listeners told about reloads of that placement.
	 */
	private SparseArray<HashMap<String, ArrayList<IVelteViaPlacementUpdateListener>>> _listeners = 
			new SparseArray<HashMap<String, ArrayList<IVelteViaPlacementUpdateListener>>>();
	
	//used to cache callbacks when calls to getAd() and getEngagementFlow() are received during sup loading
	private HashMap<String, ArrayList<IVelteViaCallback>> _pendingAdRequests = new HashMap<String, ArrayList<IVelteViaCallback>>();
	/**
	 * Keyed by the requested ad unit ID. getPermAdUnitCallback empties an entry when the server
	 * answers.
	 */
	private HashMap<String, ArrayList<IVelteViaCallback>> _pendingPermAdRequests = new HashMap<String, ArrayList<IVelteViaCallback>>();
	private HashMap<String, ArrayList<IVelteViaCallback_Deprecated>> _pendingFlowRequests = new HashMap<String, ArrayList<IVelteViaCallback_Deprecated>>();
	
	// keyed by activity hash code
	SparseArray<VelteViaEngagementFlow> _activeFlows = new SparseArray<VelteViaEngagementFlow>();
	
	
	/**
	 * In-memory cache of permanent ad units, checked before the static JSON file on disk and
	 * before the server.
	 */
	private HashMap<String, AdUnit> _permAdUnits = new HashMap<String, AdUnit>();
	
	/**
	 * static method to test strings for valid data
	 * @param str
	 * @return
	 */
	public static boolean isValidStr(String str){
		// The literal text "null" counts as missing, so "null", "" and null all give false, while
		// "0" gives true.
		return str != null && !str.equals("") && !str.equals("null");
	}
	
	/**
	 * Singleton getter
	 * @return
	 */
	public static VelteViaImpl getInstance(){
		// Built on first use. Every later call returns the same object.
		if(s_current == null){
			s_current = new VelteViaImpl();
		}
		return s_current;
	}
	
	public boolean isInitialized(){
		// True once initialize has stored a non-null "appId" parameter.
		return _clientAppId != null;
	}
	
	public void errorLoadingAUs(){
		_errorLoadingAUs = true;
	}
	
	public void errorLoadingFlows(){
		_errorLoadingFlows = true;
	}

	public Point getLandscapeDisplaySize() {
		return _displaySize;
	}
	
	public Point getDisplayDP() {
		return _displayDP;
	}

	public float getDisplayDensity() {
		return _density;
	}

	/**
	 * check network connectivity
	 * @return
	 */
	public boolean isNetworkAvailable(){
		boolean retVal = false;
		// In test mode any simulated link counts: mobile only, wifi only or both give true.
		if(networkConnectivityTestMode__FOR_TEST == true){
			retVal = (mobile_connectivity__FOR_TEST || wifi_connectivity__FOR_TEST);
		}
		else{
			ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			// getActiveNetworkInfo returns null when there is no active network, which leaves the
			// result false.
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	public boolean isNetworkAvailableOnlyThroughMobile() {
		boolean retVal = false;
		if(networkConnectivityTestMode__FOR_TEST == true){
			retVal = (mobile_connectivity__FOR_TEST && !wifi_connectivity__FOR_TEST);
		}
		else{
			ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				// Only the mobile network types set true, so an active wifi or other connection
				// gives false. In test mode the result is true only when mobile is on and wifi is
				// off.
				switch (info.getType()) {
					case ConnectivityManager.TYPE_MOBILE:
					case ConnectivityManager.TYPE_MOBILE_DUN:
					case ConnectivityManager.TYPE_MOBILE_HIPRI:
					case ConnectivityManager.TYPE_MOBILE_MMS:
					case ConnectivityManager.TYPE_MOBILE_SUPL:
						retVal = true;
						break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Check network connectivity for wifi
	 * @return
	 */
	public static boolean isWifiConnected(){
		boolean retVal = false;
		// In test mode the wifi flag alone decides the result.
		if(networkConnectivityTestMode__FOR_TEST == true){
			retVal = wifi_connectivity__FOR_TEST;
		}
		else{
			ConnectivityManager connManager = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if(mWifi.isConnected()){
				retVal = true;
			}
		}
		return retVal;

	}
	
	/**
	 * Returns the language code of the activity's current locale, such as "en", or "" when the
	 * activity is null or the code is empty.
	 */
	private String detectLanguage(Activity activityContext){
		String clientLanguage = "";
		if(activityContext != null){
			Resources res = activityContext.getResources();	
			Configuration config = res.getConfiguration();
			Locale loc = config.locale;
			String language = loc.getLanguage();
			if(language != null && !language.equals("")){
				clientLanguage = language;
			}
		}
		return clientLanguage;
	}
	
	/**
	 * The network operator string starts with a three-digit country code followed by the network
	 * code, so "310260" becomes "310_260". A null context or a string of three or fewer characters
	 * gives null.
	 */
	private String detectCellCarrier(Context context){
		String retStr = null;
		if(context != null){
			TelephonyManager manager = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
			String networkOperator = manager.getNetworkOperator();
			if(networkOperator != null && networkOperator.length() > 3){
				String mcc = networkOperator.substring(0, 3);
				String mnc = networkOperator.substring(3);
				retStr = mcc + "_" + mnc;
			}
		}
		return retStr;
	}
	
	
	/**
	 * get client language detected from activity context
	 * @return
	 */
	public String getClientLanguage__FOR_TEST() {
		return _clientLanguage;
	}
	
	/**
	 * get statsManager to bypass initialization wait
	 * @return
	 */
	public StatsManager get_statsManager__FOR_TEST(){
		return _statsManager;
	}
	
	public VelteViaEngagementFlow getActiveFlow__FOR_TEST(Activity activityContext) {
		VelteViaEngagementFlow result = null;
		if(_activeFlows != null && activityContext != null) {
			result = _activeFlows.get(activityContext.hashCode());
		}
		return result;
	}
	
	public VelteViaEngagementFlow getMSEngagementFlow__FOR_TEST(String placementID, int index){
		ArrayList<EngagementFlowData> flows = _engagementFlows.get(placementID);
		return VelteViaAssetProvider.getInstance().getContent(flows.get(index));
	}

	public static void setNetowrkConnectivityTestMode__FOR_TEST(boolean enabled){
		networkConnectivityTestMode__FOR_TEST = enabled;
	}
	public static void setMobile_connectivity__FOR_TEST(boolean enabled){
		mobile_connectivity__FOR_TEST = enabled;
	}
	public static void setWifi_connectivity__FOR_TEST(boolean enabled){
		wifi_connectivity__FOR_TEST = enabled;
	}
	
	/**
	 * begin initialization of VelteVia
	 */
	public void initialize(Activity activityContext, HashMap<String, String> explicitParams){
		// initialize only while no application context is set
		if(applicationContext == null){ 
			// Everything below runs only on the first call that finds no application context, so
			// later calls with other parameters change nothing.
			Log.i("VelteVia", "VelteVia initializing...");
			
			// Created here, so the engagement-flow methods depend on initialize having run first.
			_engagementFlows = new HashMap<String, ArrayList<EngagementFlowData>>();
			
			//TODO: make these params not be case sensitive
			_isPreviewMode = false;
			// The three preview keys read here can be overwritten in onStart, when the launching
			// intent carries URI data.
			_clientAppId = explicitParams.get("appId");
			String ageStr = explicitParams.get("age");
			_previewAdUnitKey = explicitParams.get("velteviaPreviewAdUnitKey");
			_campaignID = explicitParams.get("velteviaCampaignID");
			_previewFlowID = explicitParams.get("velteviaFlowID");
			
			String useFlowMemCache = explicitParams.get("flowAssetsUseMemCaching");
			// "1" turns flow memory caching on and "0" turns it off. Any other valid string only
			// logs a warning and keeps the default.
			if(isValidStr(useFlowMemCache)){
				if(useFlowMemCache.equals("1")){
					_allFlowsUseMemCaching = true;
				}
				else if(useFlowMemCache.equals("0")){
					_allFlowsUseMemCaching = false;
				}
				else{
					Log.w("VelteVia", "Invalid value '" + useFlowMemCache + "' passed for initialization parameter 'flowAssetsUseMemCaching'");					
				}
			}
			
			String useAdObjectMemCache = explicitParams.get("adObjectAssetsUseMemCaching");
			if(isValidStr(useAdObjectMemCache)){
				if(useAdObjectMemCache.equals("1")){
					_allAdObjectsUseMemCaching = true;
				}
				else if(useAdObjectMemCache.equals("0")){
					_allAdObjectsUseMemCaching = false;
				}
				else{
					Log.w("VelteVia", "Invalid value '" + useAdObjectMemCache + "' passed for initialization parameter 'adObjectAssetsUseMemCaching'");					
				}
			}
			
			String aosAutoDownloadStr = explicitParams.get("velteviaAdObjectAssetsAutodownload");
			// Only the exact value "0" defers asset downloads until downloadAdObjectAssets or
			// downloadAssets is called. An absent parameter or any other value keeps automatic
			// download.
			if(isValidStr(aosAutoDownloadStr) && aosAutoDownloadStr.equals("0")){
				_waitForPermissionToDownloadAOs = true;
			}
			
			String flowAutoDownloadStr = explicitParams.get("velteviaFlowAssetsAutodownload");
			if(isValidStr(flowAutoDownloadStr) && flowAutoDownloadStr.equals("0")){
				_waitForPermissionToDownloadFlows = true;
			}
			
			// Age and gender stay 0 when the parameter is absent, empty or "null". Otherwise the
			// value is parsed as a base-10 integer.
			if (isValidStr(ageStr)) {
				_clientUserAge = Integer.parseInt(ageStr);
			}
			String genderStr = explicitParams.get("gender");
			if (isValidStr(genderStr)) {
				_clientUserGender = Integer.parseInt(genderStr);
			}
			
			_clientLanguage = detectLanguage(activityContext);
			// A valid "msOverride" value replaces the default server address given to the request
			// manager.
			String msUrl = explicitParams.get("msOverride");
			if(!isValidStr(msUrl)){
				msUrl = "https://batch.adnetwork.example";
			}
			String isExModeStr = explicitParams.get("velteviaIntegrationVerificationMode");
			// Only "1" turns on example mode, which makes loadData ask for example objects instead
			// of the live inventory.
			if(isValidStr(isExModeStr) && isExModeStr.equals("1")){
				_isExampleMode = true;
			}



			if (applicationContext == null) {
				// TODO Check device info, storage access

				applicationContext = activityContext.getApplicationContext();

				// The alert hooks are left empty. The object is started with the application
				// context so the SD-card check below can be answered.
				deviceStatus = new SystemInfo() {
					@Override
					public void noSDCardAlert() {

					}
					@Override
					public void noNetworkAlert() {
					}
				};
				// Must run before the directory setup, which asks deviceStatus whether an SD card
				// is available.
				deviceStatus.startSystemInfo(applicationContext);

				//make request data object and make requests
				_adServerRequestManager = new AdServerRequestManager(_clientAppId, _clientUserAge,_clientUserGender,_clientLanguage,msUrl, detectCellCarrier(applicationContext));
				// The stats manager and run stats are built on the request manager, so they need
				// it to exist first.
				_statsManager = new StatsManager(_adServerRequestManager, _isExampleMode);
				_runStats = new ApplicationRunStats(_statsManager);
				
				// Reads the raw pixel width and height of the default display, plus its density
				// from the same metrics.
				WindowManager wm = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				_displaySize = new Point();
				_displaySize.x = display.getWidth();
				_displaySize.y = display.getHeight();

				// Swaps the axes in portrait so _displaySize always holds landscape-oriented
				// values.
				if (applicationContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					_displaySize = new Point(_displaySize.y, _displaySize.x);
				}
				
				_displayDP = new Point();
				// Converts pixels to dp by dividing by density and rounding. For example, 1920 /
				// 3.0 = 640 and 1080 / 3.0 = 360.
				_displayDP.x = Math.round(_displaySize.x / metrics.density);
				_displayDP.y = Math.round(_displaySize.y / metrics.density);
				
				_density = metrics.density;
				
				// ensure dirs exist
				if (deviceStatus.isSDCardAvaliable()) {
					// External directories are created only when an SD card is available. The
					// private directories below are always created.
					applicationContext.getExternalFilesDir(VELTEVIA_DIR_NAME).mkdirs();
					applicationContext.getExternalFilesDir(VELTEVIA_STATIC_DIR_NAME).mkdirs();
					applicationContext.getExternalFilesDir(VELTEVIA_FLOW_DIR_NAME).mkdirs();
				}
				applicationContext.getDir(VELTEVIA_DIR_NAME, Context.MODE_PRIVATE).mkdirs();
				applicationContext.getDir(VELTEVIA_STATIC_DIR_NAME, Context.MODE_PRIVATE).mkdirs();
				applicationContext.getDir(VELTEVIA_FLOW_DIR_NAME, Context.MODE_PRIVATE).mkdirs();
				
				// Zero makes the first onStart load data, since the current time always exceeds
				// it.
				_nextUpdate = 0;
			}
		}
	}
	
	/**
	 * request pointer to ad
	 * @param placementID - unique placement to request
	 * @param callbackObj - client implementation of IVelteViaCallback
	 */
	public void getAd(final String placementID, final IVelteViaCallback callbackObj){
		
		// Before ad units have loaded, the callback is parked per placement. reportVelteViaReady
		// later replays each one through this method. Adding the same callback twice makes it fire
		// twice.
		if(!_ausLoaded){
			if(_pendingAdRequests.containsKey(placementID)){
				_pendingAdRequests.get(placementID).add(callbackObj);
			}
			else{
				ArrayList<IVelteViaCallback> newList = new ArrayList<IVelteViaCallback>();
				newList.add(callbackObj);
				_pendingAdRequests.put(placementID, newList);
			}
		}
		else {
		
			boolean adFound = false;
			final AdUnit adUnit = _adUnits.get(placementID);
			
			// An unknown placement gets a null answer from a fresh single-thread scheduler 1 ms
			// later, so the callback never runs inside getAd itself. shutdown still lets the task
			// that is already scheduled run.
			if(adUnit == null){
				ScheduledExecutorService worker =
						  Executors.newSingleThreadScheduledExecutor();
						Runnable task = new Runnable() {
						  public void run() {
							  callbackObj.adDataCallback(null, placementID);
						  } 
						};
				worker.schedule(task, 1, TimeUnit.MILLISECONDS);
				worker.shutdown();
			}
			else{
				// The false argument is the flag that getPermanentAdData passes as true. The asset
				// provider delivers the data to callbackObj.
				VelteViaAssetProvider.getInstance().loadContent(adUnit, callbackObj, false, _allAdObjectsUseMemCaching);
				adFound = true;
			}
			
			/*
			 * TODO: replace with campaign preview /engagement flows stats
		 	*/
			 if(!_isPreviewMode){
				// The load stat records whether the placement had an ad unit. No stats are sent in
				// preview mode.
				_statsManager.QueueStat(new AdObjectLoadStatEntry(placementID, adFound));
			 }
		}
	}
	
	/**
	 * return adData synchronously
	 * @param placementID
	 * @return
	 */
	public VelteViaAdData getAdDataSynchronous(String placementID){
		VelteViaAdData result = null;
		// Never waits: the result is null until ad units have loaded, and also for any unknown
		// placement.
		if(_ausLoaded){
			AdUnit adUnit = _adUnits.get(placementID);
			if(adUnit != null){
				result = VelteViaAssetProvider.getInstance().getAdData(adUnit);
				 if(!_isPreviewMode){
						_statsManager.QueueStat(new AdObjectLoadStatEntry(placementID, (adUnit != null)));
				 }
			}
		}
		return result;
	}
	
	/**
	 * return status of adData synchronously
	 * @param placementID
	 * @return
	 */
	public AssetAvailability getAdDataStatus(String placementID){
		AssetAvailability result = AssetAvailability.UNAVAILABLE; 
		// The order of checks matters: an error flag wins over the loading state, so a failed load
		// reports UNAVAILABLE rather than LOADING.
		if(_errorLoadingAUs){
			result = AssetAvailability.UNAVAILABLE;
		}	
		else if(!_ausLoaded){
			result = AssetAvailability.LOADING;
		}
		else{
			AdUnit adUnit = _adUnits.get(placementID);
			if(adUnit == null){
				result = AssetAvailability.UNAVAILABLE;
			}
			else{
				AdUnitAssetHandler assetHandler =  VelteViaAssetProvider.getInstance().getAssetHandler(adUnit);
				// With no asset handler yet, for example when downloads wait for permission, the
				// status is NOT_LOADED. Otherwise the handler's error and completion flags decide
				// between UNAVAILABLE, READY and LOADING.
				if(assetHandler == null){
					result = AssetAvailability.NOT_LOADED;
				}
				else if(assetHandler.getErroredOut()){
					result = AssetAvailability.UNAVAILABLE;
				}
				else if(assetHandler.getCompleted()){
					result = AssetAvailability.READY;
				}
				else{
					result = AssetAvailability.LOADING;
				}
			}
		}
		return result;
	}
	
	/**
	 * request pointer to static ad
	 * @param adunitID - unique placement to request
	 * @param callbackObj - client implementation of IVelteViaCallback
	 */
	public void getPermanentAdData(final String adunitID, final IVelteViaCallback callbackObj){
		//check cache
		AdUnit adUnit = _permAdUnits.get(adunitID);
		// Looks in three places in turn: this in-memory cache, then "<adunitID>.json" in the
		// static directory, then the server.
		if(adUnit != null){
			VelteViaAssetProvider.getInstance().loadContent(adUnit, callbackObj, true, _allAdObjectsUseMemCaching);
		}
		else{
			//check disk
			JSONObject jau = unarchiveJSON(adunitID + ".json", VelteViaImpl.VELTEVIA_STATIC_DIR_NAME, false, true);
			// unarchiveJSON tries the private directory first and falls back to external storage.
			// A missing or unreadable file gives null, which leads to the server request.
			if(jau != null){
				try {
					// If the stored JSON can't be turned into an AdUnit, the error is logged and
					// the code falls through to the server request.
					adUnit = new AdUnit(_adServerRequestManager, jau);
					_permAdUnits.put(adunitID, adUnit);
					VelteViaAssetProvider.getInstance().loadContent(adUnit, callbackObj, true, _allAdObjectsUseMemCaching);
					return;
				} catch (Exception e) {
					Log.e("VelteVia", "Error loading local perm ad data:", e);
				}
				
			}
			
			//queue request
			if(_pendingPermAdRequests.containsKey(adunitID)){
				_pendingPermAdRequests.get(adunitID).add(callbackObj);
			}
			else{
				ArrayList<IVelteViaCallback> newList = new ArrayList<IVelteViaCallback>();
				newList.add(callbackObj);
				_pendingPermAdRequests.put(adunitID, newList);
			}
			// A request is queued on every cache miss, even when callbacks for the same ID are
			// already waiting for an earlier request.
			_adServerRequestManager.queueRequest(new GetPermanentAdUnitRequest(adunitID,  _adServerRequestManager, this));
		}
	}
	
	/**
	 * report stats for a supported placement event
	 * @param eventType - supported event type
	 * @param placementID - supported placement to report stats for
	 * @param count - number of times the event took place
	 */
	public void reportSupportedPlacementEvent(SupportedPlacementStatEvent eventType, String placementID, int count){
		// Events are dropped in preview mode, after an ad unit load error and before ad units have
		// loaded.
		if(!_isPreviewMode && !_errorLoadingAUs && _ausLoaded){
			AdUnit adUnit = _adUnits.get(placementID);
			// A click on a placement whose ad unit has a valid click URL also opens that URL in a
			// browser before the stat is queued.
			if(adUnit != null && eventType == SupportedPlacementStatEvent.CLICKED && isValidStr(adUnit.getClickURL())){
				launchURL(adUnit.getClickURL());
			}
			String adObjectID = (adUnit == null) ? null : adUnit.getUniqueID();
			// An unknown placement still produces a stat, with a null ad object ID. A null event
			// type is sent as an empty event name.
			String eventName = (eventType == null) ? "" : eventType.getValue();
			_statsManager.QueueStat(new AdObjectStatEntry(eventName, adObjectID, placementID, count));
		}
	}
	
	/**
	 * report stats for a custom event in an AO
	 * @param eventID - string event name
	 * @param placementID - supported placement to report stats for
	 * @param count - number of times the event took place
	 */
	public void reportCustomAdEvent(String eventID, String placementID, int count){
		// Uses the same gate as supported events. The event name is passed through unchanged.
		if(!_isPreviewMode && !_errorLoadingAUs && _ausLoaded){
			AdUnit adUnit = _adUnits.get(placementID);
			String adObjectID = (adUnit == null) ? null : adUnit.getUniqueID();
			_statsManager.QueueStat(new AdObjectStatEntry(eventID, adObjectID, placementID, count));
		}
	}
	
	/**
	 * request engagement flow by placementID
	 * @param placementID - unique placement to request
	 * @param callbackObj - client implementation of IVelteViaCallback
	 */
	public void getEngagementFlow(final String placementID, final IVelteViaCallback_Deprecated callbackObj){
		
		// Same parking scheme as getAd, using _pendingFlowRequests and the flows-loaded flag.
		if(!_flowsLoaded){
			if(_pendingFlowRequests.containsKey(placementID)){
				_pendingFlowRequests.get(placementID).add(callbackObj);
			}
			else{
				ArrayList<IVelteViaCallback_Deprecated> newList = new ArrayList<IVelteViaCallback_Deprecated>();
				newList.add(callbackObj);
				_pendingFlowRequests.put(placementID, newList);
			}
		}
		else{
		
			ArrayList<EngagementFlowData> flowData = _engagementFlows.get(placementID);
			int flowIndex = 0;
			if(flowData == null){
				// An unknown placement gets a null flow on a single-use scheduler 1 ms later, so
				// the callback is never run synchronously.
				ScheduledExecutorService worker =
						  Executors.newSingleThreadScheduledExecutor();
						Runnable task = new Runnable() {
						  public void run() {
							  callbackObj.startEngagementFlowCallback(null, placementID);
						  } 
						};
				worker.schedule(task, 1, TimeUnit.MILLISECONDS);
				worker.shutdown();
			}
			else{
				// With several flows on one placement, one is picked uniformly at random. For
				// example, three flows give an index from 0 to 2, and a single flow always gives
				// index 0.
				if(flowData.size() > 1){
					Random rand = new Random();		
					flowIndex = rand.nextInt(flowData.size());
				}
				VelteViaAssetProvider.getInstance().loadContent(flowData.get(flowIndex), callbackObj, _allFlowsUseMemCaching);
			}
			
			 // Records whether the placement had any flows, unless in preview mode.
			 if(!_isPreviewMode){
				_statsManager.QueueStat(new EngagementFlowLoadStatEntry(placementID, (flowData != null)));
			 }
		}
	}
	
	/**
	 * start an engagement flow
	 * @param placementID - unique placement to request
	 * @param flowCloseCallbackObj - client implementation of IVelteViaEngagementFlowCloseCallback
	 * @param superView to insert the game inside.
	 */
	public EngagementFlowDescriptor startEngagementFlow(final String placementID, final IVelteViaEngagementFlowCloseCallback flowCloseCallbackObj, final ViewGroup superView, final Activity activity){
			
		EngagementFlowDescriptor descriptor = null;
		// Only one flow may run per activity hash code. A second start is refused with a warning
		// and returns null.
		if(_activeFlows.get(activity.hashCode()) != null){
			Log.w("VelteVia", "Flow will not be started, as another flow is already running");
		}
		else{
			ArrayList<EngagementFlowData> flowData = _engagementFlows.get(placementID);
			if(flowData != null) {
				// Works on a copy so that removing unusable candidates leaves the stored placement
				// list unchanged.
				ArrayList<EngagementFlowData> tempArr = new ArrayList<EngagementFlowData>(flowData);
				VelteViaEngagementFlow flowToSelect = null;
				
				// pick a random startable flow, discarding candidates that cannot start
				while (tempArr.size() > 0) {
					Random rand = new Random();		
					int index = rand.nextInt(tempArr.size());
					VelteViaEngagementFlow nextFlow = VelteViaAssetProvider.getInstance().getContent(tempArr.get(index));
					
					// Keeps the first randomly drawn flow that exists and can start. Each failed
					// candidate is removed, so with three flows at most three draws happen, and
					// the result is null if none can start.
					if (nextFlow != null && nextFlow.canStart()){
						flowToSelect = nextFlow;
						break;
					} else {
						tempArr.remove(index);
					}
				}
				
				final VelteViaEngagementFlow flow = flowToSelect;
				
				if (flow != null) {
					// The close callback is registered before the start is posted, so it is in
					// place before the flow runs.
					flow.INTERNAL__registerEngagementFlowCloseCallbackObject(flowCloseCallbackObj);					
					// startFlow runs on the UI thread because it works with superView. This method
					// returns before the flow has actually started.
					activity.runOnUiThread(
				        new Runnable()
				        {
				          public void run()
				          {
				        	  flow.startFlow(superView);
				          }
				        });
				}
				
				// The stat is queued whenever the placement has flows, even if no flow could
				// start. Unknown placements return null without a stat.
				if(!_isPreviewMode){
					_statsManager.QueueStat(new EngagementFlowLoadStatEntry(placementID, (flowData != null)));
				}
				
				// The descriptor comes from the chosen flow right away, while its start is still
				// pending on the UI thread.
				descriptor = (flow == null) ? null : flow.GetEngagementFlowDescriptor();

			}
		}
		
		
		return descriptor;
	}
	
	public AssetAvailability getEngagementFlowStatus(final String placementID){
		AssetAvailability result = AssetAvailability.UNAVAILABLE;
		// Before flows have loaded, the answer is always LOADING. The flow error flag is not
		// consulted here.
		if(!_flowsLoaded){
			result = AssetAvailability.LOADING;
			return result;
		}
		else{
			ArrayList<EngagementFlowData> flowData = _engagementFlows.get(placementID);
			if(flowData == null){
				result = AssetAvailability.UNAVAILABLE;
			}
			else{
				// Each flow counts as not loaded (no handler), unavailable (handler errored, or
				// flow can't start) or neither. The first startable flow returns READY at once.
				int unavailableCount = 0;
				int notLoadedCount = 0;
				for (int i = 0; i < flowData.size(); i++) {
					VelteViaEngagementFlow flow = VelteViaAssetProvider.getInstance().getContent(flowData.get(i));
					EngagementFlowHandler handler = VelteViaAssetProvider.getInstance().getEngagementFlowHandler(flowData.get(i));
					if(handler == null){
						notLoadedCount++;
						continue;
					}
					else if(handler.getErroredOut()){
						unavailableCount++;
					}
					else if (flow != null) {
						if(flow.canStart()){
							result = AssetAvailability.READY;
							return result;
						}
						else{
							unavailableCount++;
						}
					}
				}
				// Mixed counts fall to LOADING. For example, with two flows where one has no
				// handler and one has errored, the counts are 1 and 1, neither equals 2, and the
				// result is LOADING.
				if(unavailableCount == flowData.size()){
					result = AssetAvailability.UNAVAILABLE;
				}
				else if(notLoadedCount == flowData.size()){
					result = AssetAvailability.NOT_LOADED;
				}
				else{
					result = AssetAvailability.LOADING;
				}
			}
		}
			
		return result;
		
	}
	
	public void forceCloseEngagementFlow(final Activity activityContext) {
		// Closes the flow registered for this activity, if there is one. Otherwise it does
		// nothing.
		VelteViaEngagementFlow activeFlow = _activeFlows.get(activityContext.hashCode());
		if (activeFlow != null) {
			activeFlow.forceClose();
		}
	}
	
	/**
	 * Used to recreate engagement flow obj from Bundle
	 * @param callbackObj
	 */
	private void getSavedEngagementFlow(final Bundle saveBundle, final IVelteViaCallback_Deprecated callbackObj){
		// Finds the saved flow by ID within its saved placement's list and hands it to the asset
		// provider along with the bundle.
		if(saveBundle != null){
			String placementID = saveBundle.getString("MS_engagement_flow_placement_id");		
			String flowID = saveBundle.getString("MS_engagement_flow_id");		
			
			if(placementID != null && flowID != null){
				ArrayList<EngagementFlowData> flows = _engagementFlows.get(placementID);
				if(flows != null){
					for(EngagementFlowData fd : flows){
						if(fd.getFlowID().equals(flowID)){
							VelteViaAssetProvider.getInstance().loadSavedContent(fd, saveBundle, callbackObj);
							// Returning here skips the null fallback below, so the callback is
							// answered exactly once.
							return;
						}
					}
				}
			}
		}
		// Any miss (null bundle, missing keys, unknown placement or flow ID) answers the callback
		// with nulls on a single-use scheduler 1 ms later.
		ScheduledExecutorService worker =
				  Executors.newSingleThreadScheduledExecutor();
				Runnable task = new Runnable() {
				  public void run() {
					  callbackObj.restoreEngagementFlowCallback(null, null);
				  } 
				};
		worker.schedule(task, 1, TimeUnit.MILLISECONDS);
		worker.shutdown();
	}
	
	/**
	 * start an engagement flow from a saved bundle; used for restoring activity context on rotation etc
	 * @param saveBundle - Bundle obj from onSaveInstanceState callback
	 * @param flowCloseCallbackObj - client implementation of IVelteViaEngagementFlowCloseCallback
	 * @param superView to insert the game inside.
	 */
	private void getSavedEngagementFlow(final Bundle saveBundle, final IVelteViaEngagementFlowCloseCallback flowCloseCallbackObj, final ViewGroup superView, final Activity activity){
		// Unlike the other overload, a miss here does nothing and calls no callback.
		if(saveBundle != null){
			String placementID = saveBundle.getString("MS_engagement_flow_placement_id");		
			String flowID = saveBundle.getString("MS_engagement_flow_id");		
			
			if(placementID != null && flowID != null){
				ArrayList<EngagementFlowData> flows = _engagementFlows.get(placementID);
				if(flows != null){
					for(EngagementFlowData fd : flows){
						if(fd.getFlowID().equals(flowID)){
							final VelteViaEngagementFlow flow = VelteViaAssetProvider.getInstance().getContent(fd);
							if(flow != null){
								// Saved state is restored before the close callback is registered
								// and the start is posted, so the flow resumes where it was.
								flow.INTERNAL__restore(saveBundle);
								flow.INTERNAL__registerEngagementFlowCloseCallbackObject(flowCloseCallbackObj);
								activity.runOnUiThread(
								        new Runnable()
							        {
							          public void run()
							          {
							        	  flow.startFlow(superView);
							          }
							        });
							}
							// Stops the search once the flow ID has matched, even if no flow
							// content was available.
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * report stats for a game event in an engagement flow
	 * @param eventType - event type
	 * @param flowID - flow id
	 * @param canvasID - canvas which event took place on
	 * @param count - number of times the event took place
	 */
	public void reportEngagementFlowEvent(EngagementFlowStatEvent eventType, String placementID, String flowID, String canvasID, int count){
		// Dropped in preview mode and after a flow load error. Before flows load, the stat is only
		// logged as lost.
		if(!_isPreviewMode && !_errorLoadingFlows){
			if(!_flowsLoaded){
				Log.e("VelteVia", "Somehow a report engagament flow event was called before EFs were loaded. This shouldn't be possible. Stat will be lost");
			} else {
				ArrayList<EngagementFlowData> flowData = _engagementFlows.get(placementID);
				// A stat is queued only when the placement has flows.
				if (flowData != null) {
					_statsManager.QueueStat(new EngagementCanvasStatEntry(eventType.getValue(), canvasID, flowID, placementID, count));
				}	
			}
		}
	}
	
	/**
	 * client app lifecycle override, must be called on onPause
	 */
	public void onPause(final Activity activityContext){
		// Pauses only this activity's flow, then marks the SDK paused and tells run stats, the
		// stats manager and the asset provider.
		VelteViaEngagementFlow activeFlow = _activeFlows.get(activityContext.hashCode());
		if(activeFlow != null){
			activeFlow.INTERNAL__onPause();
		}
		
		// Once this flag is set, a stats flush to the server will also archive state (see
		// statsFlushedToServer).
		_paused  = true;
		
		if(_runStats != null) {
			_runStats.onPause();
		}		
		
		if(_statsManager != null){
			_statsManager.onPause();
		}
		VelteViaAssetProvider.getInstance().onPause(activityContext);
	}
	
	/**
	 * client app lifecycle override, must be called on onResume
	 */
	public void onResume(final Activity activityContext){
		// Resumes only the flow registered for this activity. Run stats are null before
		// initialize, hence the check.
		VelteViaEngagementFlow activeFlow = _activeFlows.get(activityContext.hashCode());
		if(activeFlow != null){
			activeFlow.INTERNAL__onResume();
		}
		if(_runStats != null) {
			_runStats.onStart();
		}
		// Cleared so that statsFlushedToServer no longer archives while the app is in the
		// foreground.
		_paused  = false;
	}
	
	/**
	 * client app lifecycle override, must be called on onRestart or onStart
	 */
	public void onStart(final Activity activityContext){			
		
		// A reload means an earlier load of either kind has completed.
		boolean isReload = _ausLoaded || _flowsLoaded;
		
		// Stale load-request files are removed on every start, before any new load.
		clearPendingFiles();
		
		// A preview that already has data is kept as it is: no new load, and the intent is not
		// read again.
		if(_isPreviewMode && isReload){
			//skip data load
			_paused  = false;
		}
		else{
			// Must run before the reload check, since it can turn on preview mode, which forces a
			// load.
			setPreviewParams(activityContext.getIntent().getData());
			
			// reload in preview mode, after load errors, or when the update interval has elapsed
			if(_isPreviewMode || _errorLoadingAUs || _errorLoadingFlows || System.currentTimeMillis() > _nextUpdate){
				
				// On a reload with a network connection, the queued batch is sent before the new
				// load requests are added.
				if(isReload && isNetworkAvailable()){
					_adServerRequestManager.flushBatchQueue();
				}
				
				// Archiving must happen before loadData, which replaces the ad unit map with an
				// empty one and clears the loaded flags.
				archiveAdStates();
				
				loadData(isReload);
			}
			
			_paused  = false;
		}
	}
	
	/**
	 * client app lifecycle override, must be called on onStop
	 */
	public void onStop(final Activity activityContext){
		// Writes the current ad units and flows to disk unless in preview mode.
		archiveCurrentState();
	}
	
	/**
	 * client app lifecycle override, must be called on onDestroy
	 */
	public void onDestroy(final Activity activityContext){
		// Empties this activity's listener map but keeps its slot in _listeners, then tells the
		// activity's flow it is being destroyed.
		removeAllListeners(activityContext.hashCode());
		
		VelteViaEngagementFlow activeFlow = _activeFlows.get(activityContext.hashCode());
		if(activeFlow != null) {
			activeFlow.INTERNAL__onDestroy();
		}
	}
	
	/**
	 * Client method to be called in @Override of activity's onSaveInstanceState to handle rotation, etc.
	 * @param outState - activity's outState Bundle
	 */
	public void onSaveInstanceState(Bundle outState, final Activity activityContext) {
		// Only the flow registered for this activity writes its state into outState.
		VelteViaEngagementFlow activeFlow = _activeFlows.get(activityContext.hashCode());
		if( activeFlow != null) {
			activeFlow.INTERNAL__saveInstanceState(outState);
		}
	}

	/**
	 * Begin restoration of an active engagement flow after rotation, etc.
	 * @param savedState  - activity's savedState Bundle
	 * @param activityContext 
	 */
	public void onRestoreInstanceState(Bundle savedState, final Activity activityContext, IVelteViaCallback_Deprecated callbackObj) {
		// Restores through the callback-based path, which always answers the callback, with nulls
		// when nothing matches.
		getSavedEngagementFlow(savedState, callbackObj);
	}
	
	/**
	 * Begin restoration of an active engagement flow after rotation, etc.
	 * @param savedState  - activity's savedState Bundle
	 * @param superView to insert the game inside.
	 * @param activityContext 
	 */
	public void onRestoreInstanceState(Bundle savedState, ViewGroup superView,  final Activity activityContext, IVelteViaEngagementFlowCloseCallback callbackObj) {
		// Restores and restarts the flow directly inside superView. Nothing is called back if the
		// saved flow can't be found.
		getSavedEngagementFlow(savedState, callbackObj, superView, activityContext);		
	}

	/**
	 * get placements in preview mode (adunits)
	 * @return
	 */
	public ArrayList<String> getPlacementsInPreviewMode(){
		// Lists the placement keys of loaded ad units whose preview-mode flag is set.
		ArrayList<String> previewPlacements = new ArrayList<String>();
		
		Iterator<Map.Entry<String, AdUnit>> it = _adUnits.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, AdUnit> pair = it.next();
			if(pair.getValue().getPreviewMode()){
				previewPlacements.add(pair.getKey());
			}
		}
		
		return previewPlacements;
	}
	
	public void addUpdateListener(IVelteViaPlacementUpdateListener listener, String placementID, int activityHash){
		// A null listener is ignored. The per-activity map is created on first use.
		if(listener != null){
			HashMap<String, ArrayList<IVelteViaPlacementUpdateListener>> listenerSet = _listeners.get(activityHash);
			if(listenerSet == null){
				listenerSet = new HashMap<String, ArrayList<IVelteViaPlacementUpdateListener>>();
				_listeners.put(activityHash, listenerSet);
			}
			if(listenerSet.containsKey(placementID)){
				// The same listener is kept only once per placement and activity.
				if(!listenerSet.get(placementID).contains(listener)){
					listenerSet.get(placementID).add(listener);			
				}
			}
			else{
				ArrayList<IVelteViaPlacementUpdateListener> newList = new ArrayList<IVelteViaPlacementUpdateListener>();
				newList.add(listener);
				listenerSet.put(placementID, newList);
			}
		}	
	}
	
	public void removeUpdateListener(IVelteViaPlacementUpdateListener listener, String placementID, int activityHash){
		HashMap<String, ArrayList<IVelteViaPlacementUpdateListener>> listenerSet = _listeners.get(activityHash);

		if(listenerSet != null && listenerSet.containsKey(placementID)){	
			// Removes one matching listener. An unknown activity or placement does nothing.
			listenerSet.get(placementID).remove(listener);
		}
	}
	
	public void removeAllListeners(int activityHash){
		// Clears the activity's listeners but leaves the empty map under its hash code.
		if(_listeners.get(activityHash) != null){
			_listeners.get(activityHash).clear();
		}
	}	
	
	public void launchURL(String url){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag is needed because the activity is started from the application context
		// rather than from an activity.
		browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		applicationContext.startActivity(browserIntent);
	}
	
	public void registerActiveFlow(VelteViaEngagementFlow currentFlow, Context context) {
		// Keyed by the context's hash code. The lifecycle methods look flows up by
		// activity.hashCode(), so the context must be that activity for them to find the flow.
		_activeFlows.put(context.hashCode(), currentFlow);
	}

	public void unregisterActiveFlow(VelteViaEngagementFlow currentFlow, Context context) {
		// Removes whatever flow is stored under this context, whatever currentFlow is passed.
		_activeFlows.remove(context.hashCode());
	}
	
	/**
	 * callback from server for ad units request
	 * @param adUnits - adUnits loaded from server
	 */
	@Override
	public void getAdUnitsCallback(ArrayList<AdUnit> adUnits){
		// Null entries are skipped. A later unit with the same inventory ID replaces an earlier
		// one.
		for (int i = 0; i < adUnits.size(); i++) {
			if(adUnits.get(i) != null){
				_adUnits.put(adUnits.get(i).getSupportedInventoryID(), adUnits.get(i));
				// When downloads are deferred, only the unit is stored. Its assets load later
				// through downloadAdObjectAssets.
				if(_waitForPermissionToDownloadAOs == false){
					VelteViaAssetProvider.getInstance().loadContent(adUnits.get(i),  null, false, _allAdObjectsUseMemCaching);	
				}
			}
		}
		
		// The flag must be set before reportVelteViaReady, so that replayed getAd calls take the
		// loaded branch instead of parking themselves again.
		_ausLoaded = true;
		
		reportVelteViaReady();
	}
	
	public void downloadAdObjectAssets(){
		// Works only once. Clearing the flag also makes any later getAdUnitsCallback download
		// assets automatically, which covers a call made before ad units have loaded.
		if(_waitForPermissionToDownloadAOs == true){
			_waitForPermissionToDownloadAOs = false;
			if(_ausLoaded){
				Iterator<AdUnit> it = _adUnits.values().iterator();
				while (it.hasNext()) {
					AdUnit unit = it.next();
					VelteViaAssetProvider.getInstance().loadContent(unit,  null, false, _allAdObjectsUseMemCaching);
				}
			}
		}
	}
	
	/**
	 * callback from server for engagement flows
	 */
	@Override
	public void getFlowsCallback(ArrayList<EngagementFlowData> flows){
		// The placement map is cleared first so flows don't pile up across reloads. Flows are
		// grouped by supported placement ID, in the order the server sent them.
		_engagementFlows.clear();
		for (int i = 0; i < flows.size(); i++) {
			EngagementFlowData nextFlow = flows.get(i);
			if(nextFlow != null){
				if(_engagementFlows.containsKey(nextFlow.getSupportedPlacementID())){
					ArrayList<EngagementFlowData> flowList = _engagementFlows.get(nextFlow.getSupportedPlacementID());
					flowList.add(nextFlow);
				}
				else{
					ArrayList<EngagementFlowData> flowList = new ArrayList<EngagementFlowData>();
					flowList.add(nextFlow);
					_engagementFlows.put(nextFlow.getSupportedPlacementID(), flowList);
				}
				// As with ad units, deferred downloads store the flow data but leave its assets to
				// downloadEngagementFlowAssets.
				if(_waitForPermissionToDownloadFlows == false){
					VelteViaAssetProvider.getInstance().loadContent(nextFlow, null, _allFlowsUseMemCaching);
				}
			}
		}
		
		_flowsLoaded = true;
		
		reportVelteViaReady();
	}
	
	public void downloadEngagementFlowAssets(){
		// Same one-shot rule as for ad objects: the flag is cleared even if flows have not loaded
		// yet.
		if(_waitForPermissionToDownloadFlows == true){
			_waitForPermissionToDownloadFlows = false;
			if(_flowsLoaded){
				Iterator<ArrayList<EngagementFlowData>> it = _engagementFlows.values().iterator();
				while (it.hasNext()) {
					ArrayList<EngagementFlowData> nextArr = it.next();
					for (int i = 0; i < nextArr.size(); i++) {
						VelteViaAssetProvider.getInstance().loadContent(nextArr.get(i), null, _allFlowsUseMemCaching);
					}
				}
			}
		}
	}
	
	public void downloadAssets(){
		// Ad objects first, then flows. Each part acts only if its downloads were deferred.
		downloadAdObjectAssets();
		downloadEngagementFlowAssets();
	}
	
	/**
	 * reload already initialized VelteViaImpl instance from server retrieved objects 
	 */
	@Override
	public void reloadAdUnitsCallback(ArrayList<AdUnit> adUnits) {
		// Each reloaded unit is loaded with a ReloadCallbackObj, so listeners get the fresh data
		// when it is ready. This happens even when downloads are deferred.
		for (int i = 0; i < adUnits.size(); i++) {
			VelteViaAssetProvider.getInstance().loadContent(adUnits.get(i), new ReloadCallbackObj(this), false, _allAdObjectsUseMemCaching);
			_adUnits.put(adUnits.get(i).getSupportedInventoryID(), adUnits.get(i));
		}
		
		Iterator<Map.Entry<String, ArrayList<IVelteViaPlacementUpdateListener>>> eit;
		Iterator<IVelteViaPlacementUpdateListener> lit ;
		
		// Listeners on placements that are no longer in the map are told right away, with null
		// data.
		for(int i =0; i < _listeners.size(); i++){
			int key = _listeners.keyAt(i);
			eit = _listeners.get(key).entrySet().iterator();
			
			while (eit.hasNext()) {
				Map.Entry<String, ArrayList<IVelteViaPlacementUpdateListener>> entry = eit.next();
				if(!_adUnits.containsKey(entry.getKey())){
					lit = entry.getValue().iterator();
					while (lit.hasNext()) {
						IVelteViaPlacementUpdateListener callback = lit.next();
						callback.placementUpdated(entry.getKey(), null);
					}
				}
			}
		}
		
		// Any stored unit whose ID is missing from the new list is removed. For example, stored
		// {A, B} with a new list [A] gives toRemove {B}, and B is removed.
		HashMap<String, AdUnit> toRemove = new HashMap<String, AdUnit>(_adUnits);
		for(int i = 0; i < adUnits.size(); i++){
			if(toRemove.containsKey(adUnits.get(i).getSupportedInventoryID())){
				toRemove.remove(adUnits.get(i).getSupportedInventoryID());
			}
		}
		
		Iterator<String> auIt = toRemove.keySet().iterator();
		
		while(auIt.hasNext()){
			_adUnits.remove(auIt.next());
		}		
		
		_ausLoaded = true;
		
		reportVelteViaReady();
	}
	
	private void reloadedAsset(VelteViaAdData adData, String placementID){
		Iterator<IVelteViaPlacementUpdateListener> it;
		
		// Sends the reloaded data to every activity's listeners for that placement.
		for(int i =0; i < _listeners.size(); i++){
			int key = _listeners.keyAt(i);
			HashMap<String, ArrayList<IVelteViaPlacementUpdateListener>> listenerSet = _listeners.get(key);
		
			if(listenerSet.containsKey(placementID)){
				it = listenerSet.get(placementID).iterator();
				while (it.hasNext()) {
					IVelteViaPlacementUpdateListener callback = it.next();
					callback.placementUpdated(placementID, adData);
				}
			}
		}
	}

	@Override
	public void getPermAdUnitCallback(AdUnit adUnit, String adUnitID) {
		// On success the unit is cached under its supported inventory ID, and the waiting
		// callbacks are looked up by its unique ID and each given a load.
		if(adUnit != null){
			_permAdUnits.put(adUnit.getSupportedInventoryID(), adUnit);
			if(_pendingPermAdRequests.containsKey(adUnit.getUniqueID())){
				ArrayList<IVelteViaCallback> callbacks = _pendingPermAdRequests.remove(adUnit.getUniqueID());
				Iterator<IVelteViaCallback> it = callbacks.iterator();
				while (it.hasNext()) {
					IVelteViaCallback nextCallback = it.next();
					VelteViaAssetProvider.getInstance().loadContent(adUnit, nextCallback, true, _allAdObjectsUseMemCaching);
				}
			}
			else{
				Log.d("VelteVia", "VelteVia got a perm adunit but lost the callback");
			}
		}
		else{
			// On failure the callbacks waiting under the requested ID each get (null, null) and
			// are then dropped.
			if(_pendingPermAdRequests.containsKey(adUnitID)){
				ArrayList<IVelteViaCallback> callbacks = _pendingPermAdRequests.remove(adUnitID);
				Iterator<IVelteViaCallback> it = callbacks.iterator();
				while (it.hasNext()) {
					IVelteViaCallback nextCallback = it.next();
					nextCallback.adDataCallback(null, null);
				}
			}
		}
	}
	
	private void reportVelteViaReady(){
		
		//report waiting requests if supplemental load is complete
		if(_ausLoaded){
			// getAd now sees the loaded flag and answers directly without adding to
			// _pendingAdRequests, so iterating the map while replaying is fine. The map is cleared
			// afterwards.
			Iterator<Map.Entry<String, ArrayList<IVelteViaCallback>>> pari = _pendingAdRequests.entrySet().iterator();
			while (pari.hasNext()) {
				Map.Entry<String, ArrayList<IVelteViaCallback>> entry = pari.next();
				Iterator<IVelteViaCallback> ei = entry.getValue().iterator();
				while (ei.hasNext()) {
					IVelteViaCallback nextCallback = ei.next();
					getAd(entry.getKey(), nextCallback);
				}
			}
			_pendingAdRequests.clear();
		}
		if(_flowsLoaded){
			// Flow requests are replayed the same way once flows have loaded.
			Iterator<Map.Entry<String, ArrayList<IVelteViaCallback_Deprecated>>> pari = _pendingFlowRequests.entrySet().iterator();
			while (pari.hasNext()) {
				Map.Entry<String, ArrayList<IVelteViaCallback_Deprecated>> entry = pari.next();
				Iterator<IVelteViaCallback_Deprecated> ei = entry.getValue().iterator();
				while (ei.hasNext()) {
					IVelteViaCallback_Deprecated nextCallback = ei.next();
					getEngagementFlow(entry.getKey(), nextCallback);
				}
			}
			_pendingFlowRequests.clear();
		}
	}
	
	private void loadData(boolean isReload){
		// Resets every load and error flag and starts a new empty ad unit map, so status queries
		// report LOADING until the callbacks arrive.
		_ausLoaded = false;
		_flowsLoaded = false;
		_errorLoadingAUs = false;
		_errorLoadingFlows = false;
		_adUnits = new HashMap<String, AdUnit>();
		// Schedules the next automatic reload 12 hours from now. For example, starting at time
		// 1,000 ms gives 43,201,000 ms.
		_nextUpdate = System.currentTimeMillis() + UPDATE_LOOP_TIME_MILLI;
		
		// In a single-item preview, whatever is not being previewed is marked loaded at once so
		// parked requests aren't held up. For example, only a flow ID gives _ausLoaded true with
		// an empty ad unit map.
		if (isValidStr(_previewAdUnitKey) || isValidStr(_previewFlowID)) {
			_ausLoaded = !isValidStr(_previewAdUnitKey);
			_flowsLoaded = !isValidStr(_previewFlowID);
			
			if(!_ausLoaded){
				_adServerRequestManager.queueRequest( new GetAdUnitPreviewRequest(_previewAdUnitKey, _adServerRequestManager, this, isReload));
			}
			if(!_flowsLoaded){
				_adServerRequestManager.queueRequest( new GetEngagementFlowPreviewRequest(_previewFlowID, _adServerRequestManager, this));
			}
		}
		else{
			
			// A campaign preview requests both the campaign's flows and its ad units.
			if (isValidStr(_campaignID)) {
				_adServerRequestManager.queueRequest( new GetCampaignEngagementFlowsPreviewRequest(_campaignID, _adServerRequestManager, this));
				_adServerRequestManager.queueRequest( new GetCampaignPreviewRequest(_campaignID, _adServerRequestManager, this, isReload));
			}
			else if(_isExampleMode){
				_adServerRequestManager.queueRequest( new GetExampleObjectsRequest(_adServerRequestManager, this, isReload));
			}
			else{
				_adServerRequestManager.queueRequest( new GetEngagementFlowsRequest(_adServerRequestManager, this));	
				_adServerRequestManager.queueRequest( new GetAdUnitsRequest(_adServerRequestManager, this, isReload));
			}
		}
	}
	
	private void setPreviewParams(Uri uri){
		// With no intent data, the values from initialize stay. Any URI replaces all three preview
		// keys, some possibly with null.
		if(uri != null){
			String url = uri.toString();
    		// The URL is decoded first so that encoded separators and values are matched as plain
    		// text.
    		String unEncodedUrl = Uri.decode(url);
    		_previewAdUnitKey = readParam(unEncodedUrl, "velteviaPreviewAdUnitKey");
    		_campaignID = readParam(unEncodedUrl, "velteviaCampaignID");
    		_previewFlowID = readParam(unEncodedUrl, "velteviaFlowID");
    		
    		// Preview mode turns on if any key is present. Nothing here turns it off again.
    		if(_previewAdUnitKey != null ||_campaignID != null || _previewFlowID != null){
    			_isPreviewMode = true;
    		}
    		
    		String exampleModeParam = readParam(unEncodedUrl, "velteviaIntegrationVerificationMode");
    		if(exampleModeParam != null && exampleModeParam.equals("1")){
    			_isExampleMode = true;
    			_statsManager.setExampleMode(_isExampleMode);
    		}
		}
	}
	
    private String readParam(String url, String paramName){
    	Pattern p = Pattern.compile(paramName + "=([^&#]*)");
    	Matcher m = p.matcher(url);
    	if(m.find()){
    	  return m.group(1);
    	}
    	else{
    		return null;
    	}
    }

	public void loadAdObjectAssetsToMemoryCache(String placementID) {
		// Does nothing until ad units have loaded, or when the placement's assets have no handler
		// yet.
		if(_ausLoaded){
			AdUnit adUnit = _adUnits.get(placementID);
			if(adUnit != null){
				final AdUnitAssetHandler handlerToLoad = VelteViaAssetProvider.getInstance().getAssetHandler(adUnit);
				
				if(handlerToLoad != null){
					// The memory-cache load runs on a single-use background scheduler, so this
					// method returns at once. Unloading below runs on the calling thread.
					ScheduledExecutorService worker =
							  Executors.newSingleThreadScheduledExecutor();
							Runnable task = new Runnable() {
							  public void run() {
								  handlerToLoad.loadToMemoryCache();
							  } 
							};
					worker.schedule(task, 1, TimeUnit.MILLISECONDS);
					worker.shutdown();
				}
			}
		}
	}
	
	public void unloadAdObjectAssetsFromMemoryCache(String placementID) {
		if(_ausLoaded){
			AdUnit adUnit = _adUnits.get(placementID);
			if(adUnit != null){
				final AdUnitAssetHandler handlerToUnload = VelteViaAssetProvider.getInstance().getAssetHandler(adUnit);
				
				if(handlerToUnload != null){
					// Unloading is synchronous and needs an existing handler.
					handlerToUnload.unloadFromMemoryCache();
				}
			}
		}
	}
	
	public void loadEngagementFlowAssetsToMemoryCache(String placementID) {
		ArrayList<EngagementFlowData> flowData = _engagementFlows.get(placementID);
		if(flowData != null){
			for (EngagementFlowData d : flowData) {
				final VelteViaEngagementFlow nextFlow = VelteViaAssetProvider.getInstance().getContent(d);
				if(nextFlow != null){
					// Each flow on the placement gets its own single-use scheduler for the
					// memory-cache load.
					ScheduledExecutorService worker =
							  Executors.newSingleThreadScheduledExecutor();
							Runnable task = new Runnable() {
							  public void run() {
								  nextFlow.loadToMemoryCache();
							  } 
							};
					worker.schedule(task, 1, TimeUnit.MILLISECONDS);
					worker.shutdown();
				}
			}
		}
	}
	
	public void unloadEngagementFlowAssetsFromMemoryCache(String placementID) {
		ArrayList<EngagementFlowData> flowData = _engagementFlows.get(placementID);
		if(flowData != null){
			for (EngagementFlowData d : flowData) {
				VelteViaEngagementFlow nextFlow = VelteViaAssetProvider.getInstance().getContent(d);
				if(nextFlow != null){
					nextFlow.unloadFromMemoryCache();
				}
			}
		}
	}
	
	public void archiveAdUnits(){ 
		try {
			// Collects each unit's info JSON, skipping null info, and overwrites
			// velteViaAdStats.json in the private directory. Any failure is only logged.
			JSONArray tempAdUnitsDict = new JSONArray();
			Set<Map.Entry<String, AdUnit>> s = _adUnits.entrySet();
			Iterator<Map.Entry<String, AdUnit>> itr = s.iterator();
			
			
			while(itr.hasNext()){
				Map.Entry<String, AdUnit> e = itr.next();
				JSONObject adUnitInfo = e.getValue().getAdUnitInfo();
				if(adUnitInfo != null){
					tempAdUnitsDict.put(adUnitInfo);
				}
			}
			
			// unarchiveAdUnits reads this same file back.
			File file = new File(applicationContext.getDir(VELTEVIA_DIR_NAME, Context.MODE_PRIVATE), "velteViaAdStats.json");

		    FileWriter writer = new FileWriter(file);
		    BufferedWriter out = new BufferedWriter(writer);
		    try { out.write(tempAdUnitsDict.toString()); } finally { out.close(); }
		    
		} catch (Exception e) {
			Log.e("VelteVia",  "Error archiving adunits", e);
		}
	}
	
	/**
	 * Writes every flow's data from all placements, as one JSON array in velteViaFlows.json, which
	 * unarchiveFlows reads back.
	 */
	public void archiveFlows(){
		try {
			JSONArray tempFlows = new JSONArray();
			 Set<Map.Entry<String, ArrayList<EngagementFlowData>>> s = _engagementFlows.entrySet();
			 Iterator<Map.Entry<String, ArrayList<EngagementFlowData>>> itr = s.iterator();
			 
			while(itr.hasNext()){
				Map.Entry<String, ArrayList<EngagementFlowData>> e = itr.next();
				 for(EngagementFlowData fd : e.getValue()){
					JSONObject flowInfo = fd.getFlowData();
					if(flowInfo != null){
						tempFlows.put(flowInfo);
					}
				}
			}
			
			File file = new File(applicationContext.getDir(VELTEVIA_DIR_NAME, Context.MODE_PRIVATE), "velteViaFlows.json");

		    FileWriter writer = new FileWriter(file);
		    BufferedWriter out = new BufferedWriter(writer);
		    try { out.write(tempFlows.toString()); } finally { out.close(); }
		    
		} catch (Exception e) {
			Log.e("VelteVia",  "Error archiving flows", e);
		}
	}
	
	public JSONArray unarchiveAdUnits(){
		// Reads only from private storage and does not delete the file afterwards. The result is
		// null if the file is missing or can't be parsed.
		return unarchiveJSONArray("velteViaAdStats.json", VELTEVIA_DIR_NAME, false);
	}
	
	/**
	 * Reads the array written by archiveFlows, from private storage only. The result is null if it
	 * is missing or can't be parsed.
	 */
	public JSONArray unarchiveFlows(){
		return unarchiveJSONArray("velteViaFlows.json", VELTEVIA_DIR_NAME, false);
	}
	
	public void archiveJSON(String fileName, String directory, String jsonStr, boolean checkExternal) throws IOException {
		File file;
		try {
			// Writes to private storage unless checkExternal is set and an SD card is available,
			// in which case the external file is written instead. IO errors reach the caller.
			file = new File(applicationContext.getDir(directory, Context.MODE_PRIVATE), fileName);

			if(checkExternal == true){
				if (deviceStatus.isSDCardAvaliable()) {
					file = new File(applicationContext
									.getExternalFilesDir(directory)
									.getAbsolutePath() + "/" + fileName); 
				}
			}

		    FileWriter writer = new FileWriter(file);
		    BufferedWriter out = new BufferedWriter(writer);
		    try { out.write(jsonStr); } finally { out.close(); }
		} catch (IOException e) {
			throw e;
		}
	}
	
	public JSONObject unarchiveJSON(String fileName, String directory, boolean removeFile, boolean checkExternal){
			
		JSONObject tempJSONObject = null;
		try {
		    // The private file is preferred. The external copy is tried only when the private one
		    // doesn't exist and external lookup is allowed.
		    File file = new File(applicationContext.getDir(directory, Context.MODE_PRIVATE), fileName);
		    
		    if(!file.exists()){
		    	// Returns null when neither file exists. Any read or parse error is logged and
		    	// also gives null.
		    	if (checkExternal && deviceStatus.isSDCardAvaliable()) {
		    		file = new File(applicationContext
								.getExternalFilesDir(directory)
								.getAbsolutePath() + "/" + fileName); 
		    	}
		    }
		    
		    if(file.exists()){
				FileInputStream fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				reader.close();
				// Lines are joined with "\n" before parsing. The file is deleted only when parsing
				// succeeded and removeFile is set.
				tempJSONObject = new JSONObject(builder.toString());
				if(removeFile){
					file.delete();
				}
			}
		}
		catch(Exception e){
			Log.d("VelteVia", "Error unarchiving json file " + fileName + ": " + e.getMessage());
		}
		return tempJSONObject;
	}

	/**
	 * delete file
	 * @param fileName
	 * @param directory
	 * @return true if success or file didn't exist
	 */
	public boolean deleteFile__FOR_TEST(String fileName, String directory) {
		File file = new File(applicationContext.getDir(directory, Context.MODE_PRIVATE), fileName);
		// A file that doesn't exist counts as successfully deleted.
		if(file.exists()){
			return file.delete();
		}
		else{
			return true;
		}
	}
	
	
	public boolean getAUSLoaded__FOR_TEST(){
		return _ausLoaded;
	}
	public boolean getFlowsLoaded__FOR_TEST(){
		return _flowsLoaded;
	}
	public boolean getErrorLoadingAUs__FOR_TEST(){
		return _errorLoadingAUs;
	}
	public boolean getErrorLoadingFlows__FOR_TEST(){
		return _errorLoadingFlows;
	}
	
	/**
	 * delete json storage folder
	 */
	public static boolean deleteJSONStatsDirectory__FOR_TEST() {
		boolean result = false;
		
		File file = applicationContext.getDir(VELTEVIA_STATIC_DIR_NAME, Context.MODE_PRIVATE);
		// Returns true whenever the directory existed, whatever the delete call itself returns.
		if (file.exists()) {
			file.delete();
			result = true;
		}
		
		return result;
	}
	
	public void reset_nextUpdate__FOR_TEST(){
		_nextUpdate = 0;
	}
	
	/**
	 * test if ad objects are loaded as intended 
	 */
	public boolean adObjectLoaded__FOR_TEST(boolean areLoaded, String supportedPlacement){
		AdUnitAssetHandler nextHandler = VelteViaAssetProvider.getInstance().getAssetHandler(_adUnits.get(supportedPlacement));
		// Handlers that don't support manual caching always pass. Otherwise the handler's
		// memory-cache state must equal areLoaded.
		if(nextHandler.isManualCachingSupported__FOR_TEST() == false){
			return true;
		}
		else if(areLoaded == nextHandler.isLoadedToMemCache__FOR_TEST()){
			return true;
		}
		return false;
	}
	
	
	/**
	 * test if engagement flow assets are loaded as intended
	 */
	public boolean engagementFlowAssetsLoaded__FOR_TEST(boolean areLoaded, String supportedPlacement)  throws Exception{
		ArrayList<EngagementFlowData> flowsOnPlacement = _engagementFlows.get(supportedPlacement);
		// Every flow on the placement must report the expected memory-cache state.
		for(int i =0; i < flowsOnPlacement.size(); i++){
			VelteViaEngagementFlow nextFlow = VelteViaAssetProvider.getInstance().getContent(flowsOnPlacement.get(i));
			if(!nextFlow.isLoadedToMemCache__FOR_TEST(areLoaded)){
				return false;
			}
		}
		
		return true;
		
	}
	/**
	 * unload all assets from the memory cache
	 */
	public void unloadAllAssetsFromMemoryCache__FOR_TEST() {

		// Unloads the flows of every placement first, then every ad object.
		Iterator<String> flowsIterator = _engagementFlows.keySet().iterator();
		while (flowsIterator.hasNext()) {
			String nextFlow = flowsIterator.next();
			unloadEngagementFlowAssetsFromMemoryCache(nextFlow);
		}
		
		Iterator<String> aosIterator = _adUnits.keySet().iterator();
		while (aosIterator.hasNext()) {
			String nextAO = aosIterator.next();
			unloadAdObjectAssetsFromMemoryCache(nextAO);
		}

		
	}
	
	/**
	 * test all assets are loaded as intended
	 */
	public boolean allAssetsLoaded__FOR_TEST(boolean areLoaded)  throws Exception{
		// Checks all flow placements before the ad units and stops at the first mismatch.
		Iterator<String> flowsIterator = _engagementFlows.keySet().iterator();
		while (flowsIterator.hasNext()) {
			String nextFlow = flowsIterator.next();
			if(!engagementFlowAssetsLoaded__FOR_TEST(areLoaded, nextFlow)){
				return false;
			}
		}
		
		Iterator<String> aosIterator = _adUnits.keySet().iterator();
		while (aosIterator.hasNext()) {
			String nextAO = aosIterator.next();
			if(!adObjectLoaded__FOR_TEST(areLoaded, nextAO)){
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * get ad units to bypass waiting for download to complete
	 */
	public HashMap<String, AdUnit> getAdUnits__FOR_TEST(){
		// Returns the live map, not a copy.
		return _adUnits;
	}

	/**
	 * get engagement flows to bypass waiting for download to complete
	 */
	public HashMap<String, ArrayList<EngagementFlowData>> getEngagementFlows__FOR_TEST() {
		return _engagementFlows;
	}
		
	private JSONArray unarchiveJSONArray(String fileName, String directory, boolean removeFile){
		JSONArray tempJSONArray = null;
		try {
		    // Unlike unarchiveJSON, this looks only in private storage, with no external fallback.
		    File file = new File(applicationContext.getDir(directory, Context.MODE_PRIVATE), fileName);
		    if(file.exists()){
				FileInputStream fis = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
				StringBuilder builder = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line).append("\n");
				}
				reader.close();
				tempJSONArray = new JSONArray(builder.toString());
				if(removeFile){
					file.delete();
				}
			}
		}
		catch(Exception e){
			Log.d("VelteVia", "Error unarchiving json array file " + fileName + ": " + e.getMessage());
		}
		return tempJSONArray;
	}
	
	/**
	 * Passed to the asset provider during reloads, so that finished loads are sent to the
	 * placement listeners through reloadedAsset.
	 */
	class ReloadCallbackObj implements IVelteViaCallback{
		private VelteViaImpl _impl;
		public ReloadCallbackObj(VelteViaImpl impl){
			_impl = impl;
		}
		@Override
		public void adDataCallback(VelteViaAdData adData, String placementID) {
			_impl.reloadedAsset(adData, placementID);
		}

		/**
		 * The two flow callbacks do nothing, since this object is only used for ad unit reloads.
		 */
		public void startEngagementFlowCallback(
				VelteViaEngagementFlow engagementFlow, String placementID) {
		}

		public void restoreEngagementFlowCallback(
				VelteViaEngagementFlow engagementFlow, String placementID) {

		}
		
	}
	
	public void statsFlushedToServer(){ //stats file service checks in with implementation after it flushes it's queue
		// Runs only while paused, between onPause and the next onResume or onStart. It clears the
		// load-request files and archives the current state.
		if(_paused){
			clearPendingFiles();
			archiveCurrentState();
		}
	}
	
	private void archiveCurrentState(){
		// Nothing is written to disk in preview mode, so preview content never replaces the
		// archived live data.
		if(!_isPreviewMode){
			archiveAdStates();
		}
	}
	
	private void archiveAdStates() {
		// Each set is written only if it finished loading without error, so an interrupted or
		// failed load never overwrites the previous archive with an empty map.
		if(_ausLoaded && !_errorLoadingAUs){
			archiveAdUnits();
		}
		if(_flowsLoaded && !_errorLoadingFlows){
			archiveFlows();
		}
	}
	
	private void clearPendingFiles(){
		clearLoadReqFiles();
	}
	
	private void clearLoadReqFiles() {
		// Both files live in the private SDK directory. Files that don't exist are skipped.
		File pendingLoadFile = new File(applicationContext.getDir(VELTEVIA_DIR_NAME, Context.MODE_PRIVATE), VELTEVIA_SUP_LOAD_FILE);
		File pendingEFLoadFile = new File(applicationContext.getDir(VELTEVIA_DIR_NAME, Context.MODE_PRIVATE), VELTEVIA_EF_SUP_LOAD_FILE);
		
		if(pendingLoadFile.exists()){				
			pendingLoadFile.delete();				
		}
		
		if(pendingEFLoadFile.exists()) {
			pendingEFLoadFile.delete();
		}
	}
	
	//__FOR_TEST methods, intended to force reload at inopportune times
	/**
	 * call from main activity's onStart method (replacement "reload initializer") for test integration apps only. 
	 * force data to expire and flush the queue, use only for ensuring id assignments and integration validation logic is accurate 
	 * 
	 */
	public void forceReloadData__FOR_TEST(Activity activityContext, boolean exampleMode, boolean waitForPermissionToDownloadAssets){
		// A zero _nextUpdate makes the interval check in onStart pass, so onStart always reloads
		// with the given mode and download settings.
		_nextUpdate = 0;
		_isExampleMode = exampleMode;
		_waitForPermissionToDownloadAOs = waitForPermissionToDownloadAssets;
		_waitForPermissionToDownloadFlows = waitForPermissionToDownloadAssets;
		onStart(activityContext);
		// Sends the requests that onStart just queued, if there is a network connection.
		if(isNetworkAvailable()){
			_adServerRequestManager.flushBatchQueue();
		}
	}
	
	// for test apps only
	public void overrideAdServerRequestManager__FOR_TEST(AdServerRequestManager reqMan){
		// Requests queued after this call go through the new manager.
		_adServerRequestManager = reqMan;
	}

}
