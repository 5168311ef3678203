package com.veltevia.ads.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.veltevia.ads.IVelteViaCallback;
import com.veltevia.ads.VelteViaAdData;
import com.veltevia.ads.deprecated.IVelteViaCallback_Deprecated;
import com.veltevia.ads.enums.AssetType;
import com.veltevia.ads.handlers.AdUnitAssetHandler;
import com.veltevia.ads.handlers.AdUnitAssetHandlerByteData;
import com.veltevia.ads.handlers.AdUnitAssetHandlerImage;
import com.veltevia.ads.handlers.AdUnitAssetHandlerSound;
import com.veltevia.ads.handlers.EngagementFlowHandler;
import com.veltevia.ads.models.AdUnit;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.models.VelteViaEngagementFlow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that keys asset and flow handlers by ID plus version and deletes stale asset files
 * from disk.
 */
public class VelteViaAssetProvider
{
	private static VelteViaAssetProvider s_instance;

	/** HashMap cache for all loaded assets. Sleectively cleared after ad units are refreshed **/
	private HashMap<String, AdUnitAssetHandler> 		_cache;
	/** HashMap cache for all loaded flow assets. Sleectively cleared after ad units are refreshed **/
	private HashMap<String, EngagementFlowHandler>		_flowCache;
	
	// -------------------------------------------------------------------------
	// Construction
	// -------------------------------------------------------------------------
	
	private VelteViaAssetProvider()
	{
		s_instance 		= this;
		_cache 			= new HashMap<String, AdUnitAssetHandler>();
		_flowCache		= new HashMap<String, EngagementFlowHandler>();
	}
	
	public static VelteViaAssetProvider getInstance()
	{
		// The instance is created lazily, with no synchronization.
		if (s_instance == null)	{ s_instance = new VelteViaAssetProvider();	}
		return s_instance; 								
	}
    public void onPause(Activity activityContext){
    	
    	// Save the state of each preloaded engagement flow
    	for (Map.Entry<String, EngagementFlowHandler> entry : _flowCache.entrySet()) 
    	{
    		// Saves the state of each preloaded flow so that loadSavedContent can restore it
    		// later.
    		if (entry!=null) 
    		{
    			EngagementFlowHandler nextHandler = entry.getValue();
    			if (nextHandler!=null) {
    				VelteViaEngagementFlow nextFlow = nextHandler.getPreloadedFlow(); 
    				if (nextFlow!=null) nextFlow.serializeInstanceState();		    			
    			}
    		}
    	} 
    	
    }
    
    private String getCacheKey_AO(AdUnit au){
    	if (au!=null) {
    		String uid = au.getUniqueID();
    		if (uid!=null) {
    			String version = au.getVersion();
    			// A missing or empty version adds no suffix, so "u1" with version "3" gives
    			// "ao_u1_3", and with no version gives "ao_u1".
    			version = (version != null && !version.equals("")) ? "_"+version : "";
    			return "ao_"+uid+version;
    		}
    	}
    	// Every null ad unit or null ID shares this same empty key.
    	return "";
    }
   public void loadContent(AdUnit au, IVelteViaCallback callback, boolean requestStaticIcon, boolean useMemoryCaching)
	{
		// Validate parameters
		if (au == null)
		{
			Log.e("VelteVia", "Param can't be null");
			return;
		}
		
		// Retrieve the asset handler if there is one
		AdUnitAssetHandler handler = _cache!=null ? _cache.get(getCacheKey_AO(au)) : null;
			
		// If the handler exists, start loading; otherwise create one for the asset type
		if (handler != null) 
		{
			// A cached handler is reused, so each ID and version pair is loaded only once.
			handler.startLoad(callback, useMemoryCaching);
		}
		else if (au.getAssetType() == AssetType.PNG) 
		{
			addPendingLoad(au, new AdUnitAssetHandlerImage(au, requestStaticIcon), callback, useMemoryCaching);
		}
		else if(au.getAssetType() == AssetType.YOUTUBE_VIDEO)
		{
			// YouTube and SWF units are not downloaded; the callback fires with null data after 50
			// ms.
			scheduleCallback(au, callback);
		}
		else if (au.getAssetType() == AssetType.SWF)
		{
			scheduleCallback(au, callback);
		}
		else if (au.getAssetType() == AssetType.MP3)
		{
			addPendingLoad(au, new AdUnitAssetHandlerSound(au, requestStaticIcon), callback, useMemoryCaching);
		} else if (au.getAssetType() == AssetType.BYTES) {
			addPendingLoad(au, new AdUnitAssetHandlerByteData(au, requestStaticIcon), callback, useMemoryCaching);
		}
		else
		{
			// Any other asset type is only logged, and the callback is never invoked.
			Log.e("VelteVia", "Unhandled value: " + au.getAssetType().toString());
		}
	}
    private String getCacheKey_EF(EngagementFlowData fd){
    	if (fd!=null) {
    		String fid = fd.getFlowID();
    		if (fid!=null) {
    			String version = fd.getVersion();
    			version = (version != null && !version.equals("")) ? "_"+version : "";
    			// Flow keys use the "ef_" prefix, so they never collide with "ao_" ad unit keys.
    			return "ef_"+fid+version;
    		}
    	}    	
    	return "";
    }		
	public void loadContent(EngagementFlowData fd, IVelteViaCallback_Deprecated callback, boolean useMemoryCaching)
	{
		// Retrieve the asset handler if there is one
		EngagementFlowHandler flowHandler = _flowCache!=null ? _flowCache.get(getCacheKey_EF(fd)) : null;
		
		// If the handler exists, startLoad load
		if (flowHandler!=null){
			flowHandler.startLoad(callback, useMemoryCaching);
		}
		else{
			EngagementFlowHandler newHandler = new EngagementFlowHandler(fd);
			// The handler is cached before loading starts, so a repeated call for the same flow
			// reuses it.
			if (_flowCache!=null) _flowCache.put(getCacheKey_EF(fd), newHandler);
			newHandler.startLoad(callback, useMemoryCaching);
		}
		
	}
	
    public VelteViaAdData getAdData(AdUnit au){
        VelteViaAdData data = null;
        AdUnitAssetHandler handler = _cache!=null ? _cache.get(getCacheKey_AO(au)) : null; 
        if (handler!=null) data = handler.getVelteViaAdData();
        
        return data;
    }
    
     public AdUnitAssetHandler getAssetHandler(AdUnit au){
        return _cache!=null ? _cache.get(getCacheKey_AO(au)) : null; 
    }    
    
	public EngagementFlowHandler getEngagementFlowHandler(EngagementFlowData fd){
        return _flowCache!=null ? _flowCache.get(getCacheKey_EF(fd)) : null; 
    }
    
    public VelteViaEngagementFlow getContent(EngagementFlowData fd){
        // Returns null until a handler exists for this flow and version.
        return _flowCache!=null && getEngagementFlowHandler(fd)!=null ? getEngagementFlowHandler(fd).getPreloadedFlow() : null;
    }

    public void loadSavedContent(final EngagementFlowData flowData, Bundle saveBundle, final IVelteViaCallback_Deprecated callback){
    	VelteViaEngagementFlow flow = null;
        EngagementFlowHandler handler = _flowCache!=null ? _flowCache.get(getCacheKey_EF(flowData)) : null;
        if (handler!=null ){
            flow = handler.getPreloadedFlow();
            // A handler that has not built its flow yet has nothing to restore into.
            if (flow != null)
                flow.INTERNAL__restore(saveBundle);            
        }
        final VelteViaEngagementFlow finalFlow = flow;
        ScheduledExecutorService worker = 
                Executors.newSingleThreadScheduledExecutor();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                callback.restoreEngagementFlowCallback(finalFlow, flowData.getSupportedPlacementID());
            }
        };
        // The callback runs 50 ms later on a new single-thread executor, even when no saved flow
        // is found and finalFlow is null.
        worker.schedule(task, 50, TimeUnit.MILLISECONDS);        
        worker.shutdown();
    }    
	
	/**
	 * Schedules a callback with no ad data after a 50 ms delay. This uses the concurrency API so that the
	 * caller thread is returned immediately without waiting for the callback to return.
	 * 
	 * @param adUnit - Ad unit whose supported inventory ID is passed to the callback
	 * @param callbackObj - Late bound callback object 
	 */
	private void scheduleCallback(final AdUnit adUnit, final IVelteViaCallback callbackObj)
	{
		// Each call creates its own executor, so the callback runs on that worker thread rather
		// than the caller's.
		ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
		Runnable task = new Runnable() 
		{
			@Override public void run() {
				callbackObj.adDataCallback(null, adUnit.getSupportedInventoryID());
			}
		};
		worker.schedule(task, 50, TimeUnit.MILLISECONDS);
		worker.shutdown();
	}
    
	/**
	 * Caches the asset handler for the ad unit and starts loading it.
	 * 
	 * @param au - ad unit
	 * @param pendingload - ad unit asset handler
	 * @param callbackObj - late bound callback object
	 * @param useMemoryCaching - whether the loaded asset is kept in memory
	 */	
	protected void addPendingLoad(AdUnit au, AdUnitAssetHandler pendingload, IVelteViaCallback callbackObj, boolean useMemoryCaching)
	{
		if (_cache!=null) {
			// The handler is cached before startLoad, so a second load for the same key during
			// loading reuses it.
			_cache.put(getCacheKey_AO(au), pendingload);
		}
		pendingload.startLoad(callbackObj, useMemoryCaching);
	}
	
	// -------------------------------------------------------------------------
	// Cache / Disk Access
	// -------------------------------------------------------------------------	

	/**
	 * Removes stale asset handlers from the cache and stale asset files from disk based on new ad unit data
	 * @param currentAdUnits - Current list of ad units available for asset cycling
	 */
	public void cleanOldFiles(ArrayList<AdUnit> currentAdUnits)
	{
		ArrayList<String> curUnitNames 				= new ArrayList<String>();
		// Works on a copy of the cache, so only keys absent from currentAdUnits are removed from
		// _cache.
		HashMap<String, AdUnitAssetHandler> toRemove 	= new HashMap<String, AdUnitAssetHandler>(_cache);
		
		// Remove old asset handlers from cache
		for (int i = 0; i < currentAdUnits.size(); i++)
		{
			if (toRemove.containsKey(getCacheKey_AO(currentAdUnits.get(i))))
			{
				toRemove.remove(getCacheKey_AO(currentAdUnits.get(i)));
			}
		}
		
		for (String key : toRemove.keySet())
		{
			_cache.remove(key);
		}
		
		toRemove.clear();
		
		// Build asset file names for all current ad units
		for (AdUnit au : currentAdUnits)
		{
			String versionSuffix = au.getVersion()==null || au.getVersion().equals("") ? "" : "_" + au.getVersion();
			// Disk file names are built as id, optional "_version", then "." and the type value;
			// this must match the names the handlers write.
			curUnitNames.add(au.getUniqueID() + versionSuffix + "." + au.getAssetType().getValue());
		}
		
		if (VelteViaImpl.deviceStatus.isSDCardAvaliable())
		{
			// External storage is cleaned only when an SD card is available, while internal
			// storage is always cleaned.
			clearDir(VelteViaImpl.applicationContext.getExternalFilesDir("velteVia"), curUnitNames, false);
			clearStaticDir(VelteViaImpl.applicationContext.getExternalFilesDir("velteVia_static"));
		}
		
		clearDir(VelteViaImpl.applicationContext.getDir("velteVia", Context.MODE_PRIVATE), curUnitNames, false);
		clearStaticDir(VelteViaImpl.applicationContext.getDir("velteVia_static", Context.MODE_PRIVATE));
	}
	public void cleanOldFlowFiles(ArrayList<EngagementFlowData> currentFlows)
	{
		HashMap<String, EngagementFlowHandler> toRemove = new HashMap<String, EngagementFlowHandler>(_flowCache);
		
		// Remove old engagement flow handlers from cache
		for (int i = 0; i < currentFlows.size(); i++)
		{
			if (toRemove.containsKey(getCacheKey_EF(currentFlows.get(i))))
			{
				toRemove.remove(getCacheKey_EF(currentFlows.get(i)));
			}
		}
		
		for (String key : toRemove.keySet())
		{
			_flowCache.remove(key);
		}
		
		toRemove.clear();
		
		ArrayList<String> curAssetNames = new ArrayList<String>();
		ArrayList<String> curRulesAssetsNames = new ArrayList<String>();		
		for (EngagementFlowData fd : currentFlows){
			// Rules files are named "rules_<flowID>.json", and only these rules directories have
			// their .json files deleted.
			curRulesAssetsNames.add("rules_" + fd.getFlowID() + ".json");
			for(EngagementCanvasData cd : fd.getCanvasData()){
				String versionSuffix = cd.getVersion()==null || cd.getVersion().equals("") ? "" : "_" + cd.getVersion();
				 	// Each canvas keeps four files: the main asset, a header PNG, and alternate
				 	// versions of both.
				 	curAssetNames.add(cd.getCanvasID() + versionSuffix + "." + cd.getCanvasType().getFileExt());
				 	curAssetNames.add(cd.getCanvasID() + versionSuffix + "_header.png");
				 	curAssetNames.add(cd.getCanvasID() + versionSuffix + "_alternate." + cd.getCanvasType().getFileExt());
				 	curAssetNames.add(cd.getCanvasID() + versionSuffix + "_alternate_header.png");
			}
		}
		
		// Check sdcard first
		if(VelteViaImpl.deviceStatus.isSDCardAvaliable()){
			clearDir(VelteViaImpl.applicationContext.getExternalFilesDir("velteVia_flows"), curAssetNames, false);
			clearDir(VelteViaImpl.applicationContext.getExternalFilesDir("velteVia_rules"), curRulesAssetsNames, true);
		}
		
		// Check internal memory last
		clearDir(VelteViaImpl.applicationContext.getDir("velteVia_flows", Context.MODE_PRIVATE), curAssetNames, false);
		clearDir(VelteViaImpl.applicationContext.getDir("velteVia_rules", Context.MODE_PRIVATE), curRulesAssetsNames, true);
	}
	
	/**
	 * Remove stale files from the local filesystem. This deletes every file whose name is not in the list of
	 * valid names; .json files are only deleted when deleteJSON is true.
	 * 
	 * @param dir File - Directory retrieved from local app cache or filesystem
	 * @param validUnits ArrayList<String> - Current asset file names
	 * @param deleteJSON boolean - Whether stale .json files are deleted too
	 */
	private void clearDir(File dir, ArrayList<String> validUnits, boolean deleteJSON)
	{
		if (dir != null)
		{
			File[] files = dir.listFiles();

			// listFiles returns null when the directory can't be read, which would throw here.
			for (File asset : files)
			{
				String assetFileName = asset.getName();
				// Stale .json files are kept unless deleteJSON is set, because static assets rely
				// on them.
				if (asset.isFile() && (deleteJSON || !asset.getName().endsWith(".json")) && validUnits.indexOf(assetFileName) == -1)
				{
					asset.delete();
				}
			}
		}
	}

	/**
	 * Remove stale files from the static folder. If the file hasn't been accessed in 30 days, delete it
	 * @param dir File - Directory retrieved from local app cache or filesystem
	 */
	private void clearStaticDir(File dir)
	{
		if (dir != null)
		{
			long currentMilli = System.currentTimeMillis();
			
			File[] files = dir.listFiles();

			for (File asset : files)
			{
				// Stamp and .json files are skipped as assets themselves; they are removed only
				// together with their asset.
				if (asset.isFile() && !asset.getName().endsWith(".last_access_stamp") && !asset.getName().endsWith(".json"))
				{
					try
					{
						File timeStampFile = new File(asset.getPath() + ".last_access_stamp");

						if (timeStampFile.exists())
						{
							FileInputStream fis = new FileInputStream(timeStampFile);

							BufferedReader br = new BufferedReader(new InputStreamReader(fis, Charset
									.forName("UTF-8")));
							String timestampStr = br.readLine();
							
							br.close();
							
							// A stamp whose first line is empty or missing makes parsing throw,
							// and the catch below then keeps the asset.
							long timestamp = Long.parseLong(timestampStr);
							long elapsed = currentMilli - timestamp;
							// 2592000000 ms is 30 days (30 × 24 × 3600 × 1000).
							if (elapsed>2592000000L){
								int dotIdx = asset.getName().lastIndexOf('.');
								// Requires a dot after position 0, so "a.png" maps to "a.json"
								// while a name with no extension removes only the asset and its
								// stamp.
								if (dotIdx>0){
									String assetName = asset.getName().substring(0, dotIdx);
									File auJson = new File(asset.getParent() + "/" + assetName + ".json");
									if (auJson.exists()){
										auJson.delete();
									}
									else{
										Log.w("VelteVia", "Cleaning static asset with no json file");
									}

								}
								asset.delete();					
								timeStampFile.delete();
							}
						}
						else
						{
							Log.w("VelteVia", "No last access file for file:" + asset.getName() + " Can't clean");
						}
					}
					catch (Exception e)
					{
						Log.e("VelteVia", "Error reading timestamp file", e);
					}
				}
			}
		}
	}

	//TEST CODE HOOKS:
	
	public HashMap<String, AdUnitAssetHandler> getAdUnitCache__FOR_TEST(){
		return _cache;
	}
	
	public HashMap<String, EngagementFlowHandler> getEngagementFlowCache__FOR_TEST(){
		return _flowCache;
	}	
}
