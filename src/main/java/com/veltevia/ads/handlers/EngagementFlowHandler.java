/*
 * Loads every canvas of one engagement flow and, once all are ready, builds a
 * VelteViaEngagementFlow and reports it to deprecated-style callbacks. startLoad creates one
 * canvas handler per canvas, chosen by canvas type, and registers itself as their
 * ICanvasLoaderCallback. canvasLoaded stores each result in the slot matching its canvas ID, and a
 * null canvas fails the whole flow at once. Callbacks run either directly from canvasLoaded or
 * after a 50 ms delay on one scheduler thread shared by all flow handlers.
 */
package com.veltevia.ads.handlers;

import android.util.Log;

import com.veltevia.ads.deprecated.IVelteViaCallback_Deprecated;
import com.veltevia.ads.enums.EngagementCanvasType;
import com.veltevia.ads.interfaces.ICanvasLoaderCallback;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.models.VelteViaEngagementFlow;
import com.veltevia.ads.ui.EngagementCanvas;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class EngagementFlowHandler implements ICanvasLoaderCallback {
	private VelteViaEngagementFlow _engagementFlow;
	private ArrayList<IVelteViaCallback_Deprecated> _callbacks;
	private EngagementFlowData _flowData;
	private ArrayList<EngagementCanvasHandler> _loaders;
	/**
	 * One slot per canvas data entry, in the same order; a null slot means that canvas has not
	 * loaded yet.
	 */
	private ArrayList<EngagementCanvas> _canvases;
	/**
	 * Set only when a canvas handler reports a null canvas.
	 */
	private boolean _erroredOut = false;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
	
	public EngagementFlowHandler(EngagementFlowData flowData){
		this._flowData = flowData;
		_callbacks = new ArrayList<IVelteViaCallback_Deprecated>();
		_canvases = new ArrayList<EngagementCanvas>();
		for (int i=0; i < _flowData.getCanvasData().size(); i++)
		{
			// Pre-filling with nulls lets canvasLoaded use set(i, ...) by index, which would throw
			// on an empty list.
			_canvases.add(null);
		}
		_loaders = new ArrayList<EngagementCanvasHandler>();
	}
	
	public VelteViaEngagementFlow getPreloadedFlow(){
		return _engagementFlow;
	}

	protected void executeCallbacks(){
		// Taking the callbacks out first makes sure each gets exactly one result, even when both
		// the delayed path and the direct path call this method, or another thread adds one.
		ArrayList<IVelteViaCallback_Deprecated> callbacks;
		synchronized (_callbacks) { callbacks = new ArrayList<IVelteViaCallback_Deprecated>(_callbacks); _callbacks.clear(); }
		for(IVelteViaCallback_Deprecated callbackObj : callbacks)
		{
			try
			{
				// A built flow that cannot start is passed on as null, the same as a failure.
				if (_engagementFlow != null && !_engagementFlow.canStart())
				{
					callbackObj.startEngagementFlowCallback(null, _flowData.getSupportedPlacementID());	
				} else
				{
					callbackObj.startEngagementFlowCallback(_engagementFlow, _flowData.getSupportedPlacementID());
				}
			} catch(Exception e){
				Log.e("VelteVia", "Error calling callback function for engagement flow with id: " + _flowData.getFlowID(), e);
			}
		}
	}

	public void startLoad(IVelteViaCallback_Deprecated readyCallback, boolean useMemoryCaching) {
		if (readyCallback != null)
			synchronized (_callbacks) { _callbacks.add(readyCallback); }
		// A flow that is already built is answered again after the delay, without reloading
		// anything.
		if(_engagementFlow != null)
			scheduleCallbacks();
		else if(_loaders.size() <= 0){
			for(EngagementCanvasData canvasData : _flowData.getCanvasData()){
				EngagementCanvasHandler loader;
				if(canvasData.getCanvasType() == EngagementCanvasType.VIDEO)
					loader = new VideoCanvasHandler(canvasData, _flowData);
				else if (canvasData.getCanvasType() == EngagementCanvasType.IMAGE)
					loader = new ImageCanvasHandler(canvasData, _flowData);
				else if (canvasData.getCanvasType() == EngagementCanvasType.WEB)
					loader = new WebViewCanvasHandler(canvasData, _flowData);
				else{
					Log.e("VelteVia", "Unknown Canvas type: " + canvasData.getCanvasType().getValue());
					// An unknown type stops the loop; callbacks then get null because no flow was
					// built, while loaders already started keep running.
					scheduleCallbacks();
					return;
				}
				loader.setUseMemoryCaching(useMemoryCaching);
				// The loader reports back through canvasLoaded, so the flow is built when the last
				// canvas result arrives.
				loader.startLoad(this);
				_loaders.add(loader);
			}
		}
	}

	@Override
	public void canvasLoaded(EngagementCanvas canvas, String canvasID) {
		if(canvas == null){	
			Log.e("VelteVia", "Error loading Engagement Flow with ID " + _flowData.getFlowID());
			_erroredOut = true;
			// Clearing the loaders and resetting every slot lets a later startLoad begin a fresh
			// load of the whole flow.
			_loaders.clear();	
			_canvases = new ArrayList<EngagementCanvas>();
			for (int i=0; i < _flowData.getCanvasData().size(); i++)
			{
				_canvases.add(null);
			}							
			executeCallbacks();
			return;
		}
		
		for (int i=0; i < _flowData.getCanvasData().size(); i++)
		{
			EngagementCanvasData canvasData = _flowData.getCanvasData().get(i);
			// Matched by canvas ID; an ID that matches no entry is ignored.
			if (canvasID.equals(canvasData.getCanvasID()))
			{
				_canvases.set(i, canvas);
				break;
			}
		}
		
		// Any empty slot means more canvases are still coming, so nothing is built yet; with three
		// canvases the flow is built only on the third distinct result.
		for (EngagementCanvas loadedCanvas : _canvases)
			if(loadedCanvas == null)
				return;
		_engagementFlow = new VelteViaEngagementFlow(_flowData, _canvases); 
		executeCallbacks();
	}
	
	public final boolean getErroredOut(){
		//if any of the canvases have errored out, then this whole flow is toast
		if(_erroredOut)
			return true;
		else if(_loaders != null && _loaders.size() > 0){
			for(int i = 0; i < _loaders.size(); i++){
				if(_loaders.get(i) == null || _loaders.get(i).getErroredOut())
					return true;
			}
		}
		return false;
	}
	
	private void scheduleCallbacks() {
		Runnable task = new Runnable() {
			public void run() {
				executeCallbacks();
			}
		};
		// Delayed 50 ms on the shared worker so callbacks never run inside startLoad.
		worker.schedule(task, 50, TimeUnit.MILLISECONDS);
	}
}
