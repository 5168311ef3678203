/*
 * Downloads a single video file for an engagement canvas, the URL at asset index 0, into a cache
 * path built from canvas ID and version, then builds a VideoEngagementCanvas on that path and
 * passes it to every queued callback. startLoad skips the download when the file is already
 * cached. Otherwise a VideoDownload runs and its result leads to onComplete, or to onError, which
 * retries until the base retry count.
 */
package com.veltevia.ads.handlers;

import android.os.AsyncTask;
import android.util.Log;

import com.veltevia.ads.interfaces.ICanvasLoaderCallback;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.ui.VideoEngagementCanvas;
import com.veltevia.ads.util.MSDownloadHelper;

import java.io.File;
import java.util.ArrayList;

public class VideoCanvasHandler extends EngagementCanvasHandler{

	private VideoEngagementCanvas _canvas;
	private VideoDownload _downloader;
	
	public VideoCanvasHandler(EngagementCanvasData canvasData, EngagementFlowData flowData) {
		super(canvasData, flowData);
	}

	/**
	 * VideoDownload also writes to this path, so the downloaded file and the canvas share the same
	 * location.
	 */
	public String getCurrentAssetPath() {
		return getAssetPath(_canvasData.getCanvasID() + getVersionString() + ".mp4");
	}
	
	public void startLoad(ICanvasLoaderCallback callback) {
		if (callback != null){ 
			addCallback(callback);
		}
		
		// With the canvas built or the load failed, the callback is answered at once; while a
		// download is pending it only waits in the queue.
		if (_erroredOut || _canvas != null){
			scheduleCallbacks();
			
		}else if (_downloader == null){
			File vidFile = new File(getAssetPath(_canvasData.getCanvasID() + getVersionString() + ".mp4"));
			
			if (vidFile.exists()){
				onComplete();
			}else{
				scheduleDownload();
			}
		}
	}
	
	private void scheduleDownload() {
		_downloader = new VideoDownload();
		_downloader.execute(_canvasData.getAssetUrls().get(0));	
	}
	
	@Override
	protected void executeCallbacks() {
		ArrayList<ICanvasLoaderCallback> callbacks = takeCallbacks();
		if (callbacks.size() == 0){ return; }
		
		for (ICanvasLoaderCallback callback : callbacks){
			try{
				callback.canvasLoaded(_canvas,_canvasData.getCanvasID());
			}catch(Exception ex){
				Log.e("VelteVia","Error calling flow callback for Video Canvas with id: " + _canvasData.getCanvasID(), ex);
			}
		}
	}
	
	private void onComplete() {
		// Later startLoad calls still skip downloading, because _canvas, assigned next, is checked
		// before _downloader.
		_downloader = null;
		_canvas = new VideoEngagementCanvas(_canvasData, _flowData, getCurrentAssetPath());
		scheduleCallbacks();
	}
	
	@Override
	protected void onError() {
		super.onError();
		// At RETRY_COUNT the base class has already set _erroredOut and scheduled the callbacks,
		// which get a null canvas; this only logs and stops retrying.
		if (_errorCount >= RETRY_COUNT){
			Log.e("VelteVia","Could not video asset with url: " + _canvasData.getAssetUrls().get(0));
			return;
		}
		
		scheduleDownload();
	}
	
	@Override
	protected void scheduleCallbacks() {
		super.scheduleCallbacks();
	}
	
	
	class VideoDownload extends AsyncTask<String, Void, Integer>{

		@Override
		protected void onPostExecute(Integer result) {
			if (result == MSDownloadHelper.RESULT_OK){
				onComplete();
			}else{
				onError();
			}
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			Integer result = MSDownloadHelper.RESULT_ERROR;
			if (VelteViaImpl.deviceStatus.isNetworkAvaliable()){
				result = MSDownloadHelper.StreamDownloadToFile(params[0], getCurrentAssetPath());
			}
			
			return result;
		}
	}
	

}
