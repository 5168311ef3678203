/*
 * Base for loaders of one engagement-flow canvas: it holds the canvas and flow data, a failure
 * counter, completion flags and a lock-guarded list of ICanvasLoaderCallback objects. Subclasses
 * implement startLoad and executeCallbacks. onError counts failures and, once RETRY_COUNT is
 * reached, marks the loader errored out and schedules executeCallbacks after 50 ms on one
 * scheduler thread shared by all canvas handlers.
 */
package com.veltevia.ads.handlers;

import android.content.Context;
import android.util.Log;

import com.veltevia.ads.interfaces.ICanvasLoaderCallback;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class EngagementCanvasHandler {
	/**
	 * Static, so delayed callbacks of every canvas handler run one after another on this single
	 * thread.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	protected EngagementFlowData _flowData;
	protected EngagementCanvasData _canvasData;
	protected boolean _isLocal;
	protected int _errorCount;
	protected boolean _useMemoryCaching;
	protected boolean _loadComplete;
	protected boolean _erroredOut;
	/**
	 * Static and not final, so a change applies to every canvas handler at once.
	 */
	protected static int RETRY_COUNT = 5;
	/**
	 * Touched only under its own monitor, through addCallback and takeCallbacks.
	 */
	protected ArrayList<ICanvasLoaderCallback> _callbacks;
	
	/**
	 * Uses app-specific external storage when an SD card is reported, otherwise the app's private
	 * "velteVia_flows" directory.
	 */
	protected String getAssetPath(String filename){
		if(VelteViaImpl.deviceStatus.isSDCardAvaliable())
			return VelteViaImpl.applicationContext.getExternalFilesDir("velteVia_flows").getAbsolutePath() + "/" + filename;
		else
			return VelteViaImpl.applicationContext.getDir("velteVia_flows", Context.MODE_PRIVATE).getAbsolutePath() + "/" + filename;
	}
	
	public EngagementCanvasHandler(EngagementCanvasData canvasData, EngagementFlowData flowData){
		this._canvasData = canvasData;
		this._flowData = flowData;
		_erroredOut = false;
		_loadComplete = false;
		_errorCount = 0;
		_callbacks = new ArrayList<ICanvasLoaderCallback>();
	}
	
	/**
	 * The base version only logs; a subclass that does not override it never answers its
	 * callbacks.
	 */
	protected void executeCallbacks(){
		Log.e("VelteVia", "Must be subclassed in a child class");
	}

	/**
	 * startLoad may add callbacks on another thread than the one answering them, so the list is
	 * only touched under its lock.
	 */
	protected void addCallback(ICanvasLoaderCallback callback){
		synchronized (_callbacks) { _callbacks.add(callback); }
	}

	/** Takes the waiting callbacks out at once, so each is answered exactly one time. */
	protected ArrayList<ICanvasLoaderCallback> takeCallbacks(){
		synchronized (_callbacks) {
			ArrayList<ICanvasLoaderCallback> callbacks = new ArrayList<ICanvasLoaderCallback>(_callbacks);
			_callbacks.clear();
			return callbacks;
		}
	}
	
	public void setUseMemoryCaching(boolean useMemoryCaching){
		_useMemoryCaching = useMemoryCaching;
	}	
	
	public abstract void startLoad(ICanvasLoaderCallback readyCallback);

	public final boolean getErroredOut(){
		return _erroredOut;
	}
	
	protected String getVersionString()
	{
		// Without canvas data there is no version, so file names get no suffix; version "3" gives
		// "_3".
		if (_canvasData == null) return "";
		String version = _canvasData.getVersion();
		String versionString = "";
		if(version != null && !version.equals(""))
			versionString = "_" + version;
		return versionString;		
	}
			
	/**
	 * Unlike the asset handlers, this starts no retry itself: below RETRY_COUNT failures are only
	 * counted, and at RETRY_COUNT and each failure after it, _erroredOut is set and another
	 * callback pass is scheduled.
	 */
	protected void onError(){
		_errorCount++;
		if(_errorCount >= RETRY_COUNT){
			_erroredOut = true;
			scheduleCallbacks();
		}
	}
	
	protected void scheduleCallbacks() {
		Runnable task = new Runnable() {
			public void run() {
				executeCallbacks();
			}
		};
		worker.schedule(task, 50, TimeUnit.MILLISECONDS);
	}
}
