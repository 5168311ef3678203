/*
 * Downloads and caches the image files for one engagement canvas, then builds an
 * ImageEngagementCanvas from the local copies and hands it to every queued loader callback.
 * startLoad queues the callback and starts loadNextAsset once. loadNextAsset schedules at most one
 * ImageDownload at a time, and each successful download re-enters it until no needed file is
 * missing. Which asset URL index is fetched depends on the flow type and on the aspect ratio
 * chosen at construction. A failed download goes to onError, which runs loadNextAsset again until
 * the base class's retry count is reached.
 */
package com.veltevia.ads.handlers;

import android.os.AsyncTask;
import android.util.Log;

import com.veltevia.ads.enums.AspectRatio;
import com.veltevia.ads.enums.EngagementFlowType;
import com.veltevia.ads.interfaces.ICanvasLoaderCallback;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.EngagementCanvasData;
import com.veltevia.ads.models.EngagementFlowData;
import com.veltevia.ads.ui.ImageEngagementCanvas;
import com.veltevia.ads.util.MSDownloadHelper;
import com.veltevia.ads.util.ResolutionHelper;

import java.io.File;
import java.util.ArrayList;

public class ImageCanvasHandler extends EngagementCanvasHandler {

	private ImageEngagementCanvas _canvas;
	/**
	 * Set by the first scheduled download and never cleared here, so later startLoad calls only
	 * queue their callback instead of starting a second download chain.
	 */
	private ImageDownload _downloader;
	/**
	 * Chosen once from the flow type; in the fullscreen and largest-available branches THREE_TWO
	 * tries the lower URL index of each pair first (for example 0 before 4) and falls back to the
	 * higher one, while any other ratio uses only the higher index.
	 */
	private AspectRatio _aspectRatio;
	
	public ImageCanvasHandler(EngagementCanvasData canvasData, EngagementFlowData flowData) {
		super(canvasData, flowData);
		_aspectRatio = ResolutionHelper.GetBestAspectRatio(flowData.getFlowType());
	}
	
	@Override
	public void startLoad(ICanvasLoaderCallback callback) {
		if (callback != null){ 
			addCallback(callback);
		}
		
		// Already built or failed: the queued callbacks are answered now, with a null canvas after
		// a failure. While a download is pending, the callback waits in the queue.
		if (_erroredOut || _canvas != null){
			scheduleCallbacks();
			
		} else if (_downloader == null){
			loadNextAsset();
		}
	}
	
	private void scheduleDownload(String downloadUrl, String localCacheFilepath) {
		_downloader = new ImageDownload();
		_downloader.execute(downloadUrl,localCacheFilepath);	
	}
	
	@Override
	protected void executeCallbacks() {
		// Each callback has its own try/catch, so one that throws does not stop the rest from
		// being told.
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
	
	// Schedules the next missing image download; once nothing is left to download, builds the canvas
	private void loadNextAsset() {
		String canvasFilePath = getAssetPath(_canvasData.getCanvasID() + getVersionString() + ".png");
		String headerFilePath = getAssetPath(_canvasData.getCanvasID() + getVersionString() + "_header.png");
		String altCanvasFilePath = getAssetPath(_canvasData.getCanvasID() + getVersionString() + "_alternate.png");
		String altHeaderFilePath = getAssetPath(_canvasData.getCanvasID() + getVersionString() + "_alternate_header.png");
		File canvasFile = new File(canvasFilePath);
		File headerFile = new File(headerFilePath);
		File altCanvasFile = new File(altCanvasFilePath);
		File altHeaderFile = new File(altHeaderFilePath);

		// Each clause is true when its file already exists or has no usable URL. When loadIndex
		// starts a download it returns true, the clause turns false, and short-circuiting stops
		// here until that download re-enters this method. Example with THREE_TWO and
		// FULLSCREEN_UNFRAMED: no canvas file and a valid URL 0 start that download; once it
		// succeeds the file exists, so the next pass moves on to the alternate canvas, URL 2, or
		// URL 6 if 2 is unusable.
		if ((_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED || _flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_UNFRAMED)){
			if ((canvasFile.exists() || !(_aspectRatio == AspectRatio.THREE_TWO ? ((loadIndex(0, canvasFilePath)) || (loadIndex(4, canvasFilePath))) : loadIndex(4, canvasFilePath)))
				&&
				(altCanvasFile.exists() || !(_aspectRatio == AspectRatio.THREE_TWO ? ((loadIndex(2, altCanvasFilePath)) || (loadIndex(6, altCanvasFilePath))) : loadIndex(6, altCanvasFilePath)))
				&& 
				(_flowData.getFlowType() != EngagementFlowType.FLOW_FULLSCREEN_FRAMED
				||
				((headerFile.exists() || !(_aspectRatio == AspectRatio.THREE_TWO ? (loadIndex(1, headerFilePath) || (loadIndex(5, headerFilePath))) : loadIndex(5, headerFilePath))) 
				&&
				(altHeaderFile.exists() || !(_aspectRatio == AspectRatio.THREE_TWO ? (loadIndex(3, altHeaderFilePath) || (loadIndex(7, altHeaderFilePath))) : loadIndex(7, altHeaderFilePath))))
				)
			){
				//need to verify all downloads are there
				if (verifyImagesDownloaded(canvasFile, headerFile, altCanvasFile, altHeaderFile)){
					String canvasFile2 = "";
					String headerFile2 = "";
					String altCanvasFile2 = "";
					String altHeaderFile2 = "";
					if (canvasFile.exists()){
						canvasFile2 = canvasFile.getAbsolutePath();
					}
					if (headerFile.exists()){
						headerFile2 = headerFile.getAbsolutePath();
					}
					if (altCanvasFile.exists()){
						altCanvasFile2 = altCanvasFile.getAbsolutePath();
					}
					if (altHeaderFile.exists()){
						altHeaderFile2 = altHeaderFile.getAbsolutePath();
					}
					_canvas = new ImageEngagementCanvas(_canvasData, _flowData, canvasFile2, headerFile2, altCanvasFile2, altHeaderFile2, _aspectRatio, _useMemoryCaching);
					onComplete();
				}else{
					// Every asset either exists or was skipped for lack of a URL, yet a file this
					// flow requires is absent, so the handler stays errored and callbacks get a
					// null canvas.
					Log.e("VelteVia","Unable to download all of the required assets for Engagement Canvas with ID" + _canvasData.getCanvasID());
					_erroredOut = true;
					scheduleCallbacks();
				}
			}
			
		} else if (_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED || _flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_UNFRAMED){
			// Largest-available flows use one canvas and at most one header. THREE_TWO tries index
			// 0 then 2 for the canvas and 1 then 3 for the header; other ratios use only 2 and 3.
			// Alternate files are never fetched here, but they are still passed on if cached.
			if ((canvasFile.exists() || !(_aspectRatio == AspectRatio.THREE_TWO ? (loadIndex(0, canvasFilePath) || loadIndex(2, canvasFilePath)) : loadIndex(2, canvasFilePath)) )
				&& 
				(_flowData.getFlowType() != EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED
				||
				(headerFile.exists() || !(_aspectRatio == AspectRatio.THREE_TWO ? (loadIndex(1, headerFilePath) || loadIndex(3, headerFilePath)) : loadIndex(3, headerFilePath)) ) 
				)
			){
				if (verifyImagesDownloaded(canvasFile, headerFile, altCanvasFile, altHeaderFile)){
					String canvasFile2 = "";
					String headerFile2 = "";
					String altCanvasFile2 = "";
					String altHeaderFile2 = "";
					if (canvasFile.exists()){
						canvasFile2 = canvasFile.getAbsolutePath();
					}
					if (headerFile.exists()){
						headerFile2 = headerFile.getAbsolutePath();
					}
					if (altCanvasFile.exists()){
						altCanvasFile2 = altCanvasFile.getAbsolutePath();
					}
					if (altHeaderFile.exists()){
						altHeaderFile2 = altHeaderFile.getAbsolutePath();
					}
					_canvas = new ImageEngagementCanvas(_canvasData, _flowData, canvasFile2, headerFile2, altCanvasFile2, altHeaderFile2, _aspectRatio, _useMemoryCaching);
					onComplete();
				}else{
					Log.e("VelteVia","Unable to download all of the required assets for Engagement Canvas with ID" + _canvasData.getCanvasID());
					_erroredOut = true;
					scheduleCallbacks();
				}
			}
			
		} else{
			// Every other flow type fetches URL 0 for the canvas and URL 1 for the header,
			// whatever the aspect ratio; the header is fetched whenever its URL is usable, though
			// verifyImagesDownloaded requires it only for framed types.
			if ((canvasFile.exists() || !loadIndex(0, canvasFilePath))
				&&
				(headerFile.exists() || !loadIndex(1, headerFilePath))
			){
				if (verifyImagesDownloaded(canvasFile, headerFile, altCanvasFile, altHeaderFile)){
					String canvasFile2 = "";
					String headerFile2 = "";
					String altCanvasFile2 = "";
					String altHeaderFile2 = "";
					if (canvasFile.exists()){
						canvasFile2 = canvasFile.getAbsolutePath();
					}
					if (headerFile.exists()){
						headerFile2 = headerFile.getAbsolutePath();
					}
					if (altCanvasFile.exists()){
						altCanvasFile2 = altCanvasFile.getAbsolutePath();
					}
					if (altHeaderFile.exists()){
						altHeaderFile2 = altHeaderFile.getAbsolutePath();
					}
					_canvas = new ImageEngagementCanvas(_canvasData, _flowData, canvasFile2, headerFile2, altCanvasFile2, altHeaderFile2, _aspectRatio, _useMemoryCaching);
					onComplete();
				}else{
					Log.e("VelteVia","Unable to download all of the required assets for Engagement Canvas with ID" + _canvasData.getCanvasID());
					_erroredOut = true;
					scheduleCallbacks();
				}
			}
		}
	}
	
	/**
	 * Returns true only when a download was actually scheduled, which is what pauses
	 * loadNextAsset's conditions; an invalid URL returns false so the caller skips that asset.
	 */
	private boolean loadIndex(int index, String filepath){
		String url = _canvasData.getAssetUrls().get(index);
		if (VelteViaImpl.isValidStr(url)) {
			scheduleDownload(url, filepath);
			return true;
		}
		return false;
	}
	
	/**
	 * Required set per flow: fullscreen framed needs all four files, fullscreen unframed the
	 * canvas and alternate canvas, the framed 300x250, 640x480 and largest-available types the
	 * canvas and header, and every other type only the canvas. Any missing file is logged with
	 * what exists.
	 */
	private boolean verifyImagesDownloaded(File canvasFile, File headerFilePath, File altCanvasFilePath, File altHeaderFilePath){
		boolean valid = true;
		if (_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED){
			if (!canvasFile.exists() || !headerFilePath.exists() || !altCanvasFilePath.exists() || !altHeaderFilePath.exists()){
				Log.e("VelteVia","ImageCanvasHandler is unable to load all the requisite images for Full Screen w/ Header canvas with ID: " + _canvasData.getCanvasID() + 
					"Images retrieved: " + 
					"Canvas:" + canvasFile.exists() + ", " +
					"Header:" + headerFilePath.exists() + ", " + 
					"Alt Canvas:" + altCanvasFilePath.exists() + ", " +
					"Alt Header:" + altHeaderFilePath.exists());
				valid = false;
			}
		}else if(_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_UNFRAMED){
			if (!canvasFile.exists() || !altCanvasFilePath.exists()){
				Log.e("VelteVia","ImageCanvasHandler is unable to load all the requisite images for Full Screen w/o Header canvas with ID: " + _canvasData.getCanvasID() + 
					"Images retrieved: " + 
					"Canvas:" + canvasFile.exists() + ", " +
					"Alt Canvas:" + altCanvasFilePath.exists());
				valid = false;
			}
		}else{
			if (_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED || _flowData.getFlowType() == EngagementFlowType.FLOW_640x480_FRAMED || _flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED){
				if (!canvasFile.exists() || !headerFilePath.exists()){
					Log.e("VelteVia","ImageCanvasHandler is unable to load all the requisite images for Header canvas with ID: " + _canvasData.getCanvasID() + 
						"Images retrieved: " + 
						"Canvas:" + canvasFile.exists() + ", " +
						"Header:" + headerFilePath.exists());
					valid = false;
				}
			}else{
				if (!canvasFile.exists()){
					Log.e("VelteVia","ImageCanvasHandler is unable to load canvas image for non-header canvas with ID: " + _canvasData.getCanvasID());
					valid = false;
				}
			}
		}
		return valid;
	}
	
	protected void onComplete() {
		_loadComplete = true;
		scheduleCallbacks();
	}
	
	@Override
	protected void onError() {
		super.onError();
		// At RETRY_COUNT the base class has already set _erroredOut and scheduled the callbacks,
		// which get a null canvas; this only logs and stops retrying.
		if (_errorCount >= RETRY_COUNT){
			Log.e("VelteVia","Could not load asset with url: " + _canvasData.getAssetUrls().get(0));
			return;
		}

		// Below the limit, the cache is checked again from the start and a download is scheduled
		// for the first needed file still absent.
		loadNextAsset();
	}
	
	@Override
	protected void scheduleCallbacks() {
		super.scheduleCallbacks();
	}
	
	
	class ImageDownload extends AsyncTask<String, Void, Integer>{

		@Override
		protected void onPostExecute(Integer result) {
			// Success resumes the asset chain; any other result, including the no-network case,
			// goes to onError and counts toward the retry limit.
			if (result == MSDownloadHelper.RESULT_OK){
				loadNextAsset();
			}else{
				onError();
			}
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// If the network is unavailable RESULT_ERROR is passed on as the result, and
			// onPostExecute treats it as an error.
			Integer result = MSDownloadHelper.RESULT_ERROR;
			if (VelteViaImpl.deviceStatus.isNetworkAvaliable()){
				result = MSDownloadHelper.StreamDownloadToFile(params[0], params[1]);
			}
			
			return result;
		}
		
	}
	

	
	
}
