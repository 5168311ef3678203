/*
 * Prepares a web engagement canvas by caching only its header images, then passes a
 * WebViewEngagementCanvas to every queued callback. The constructor picks at most a header and an
 * alternate header URL from the flow type and aspect ratio. startLoad reuses cached files and
 * downloads the first missing one, and onComplete chains from the header to the alternate header.
 * _loadingAlt records which of the two the current ImageDownload is fetching, and onError uses it
 * to retry the same file.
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
import com.veltevia.ads.ui.WebViewEngagementCanvas;
import com.veltevia.ads.util.MSDownloadHelper;
import com.veltevia.ads.util.ResolutionHelper;

import java.io.File;
import java.util.ArrayList;

public class WebViewCanvasHandler extends EngagementCanvasHandler {

	private WebViewEngagementCanvas _canvas;
	private ImageDownload _downloader;

	private String _headerURL;
	private String _altHeaderURL;
	private String _cachedHeaderFilename;
	private String _cachedAltHeaderFilename;
	private boolean _hasHeader;
	private boolean _hasAltHeader;
	/**
	 * False while the main header downloads, true for the alternate one; onComplete and onError
	 * branch on it.
	 */
	private boolean _loadingAlt;	
	private AspectRatio _aspectRatio;
	
	public WebViewCanvasHandler(EngagementCanvasData canvasData, EngagementFlowData flowData) {
		super(canvasData, flowData);
		setHeaderURLs();
		
		String locallyCachedFilenamePrefix = _canvasData.getCanvasID() + getVersionString();
		_cachedHeaderFilename = getAssetPath(locallyCachedFilenamePrefix + "_header.png");
		_cachedAltHeaderFilename = getAssetPath(locallyCachedFilenamePrefix + "_alternate_header.png");		
	}
	
	@Override
	public void startLoad(ICanvasLoaderCallback callback) {
		if (callback != null){ 
			addCallback(callback);
		}
		
		if (_erroredOut || _canvas != null){
			scheduleCallbacks();
			
		} else if (_downloader == null){

			// Reset on each load attempt so they reflect only files found cached or downloaded in
			// this attempt.
			_hasHeader = false;
			_hasAltHeader = false;
		
			// Download the header if not already cached
       		if (_headerURL != null) {
       			File f = new File(_cachedHeaderFilename);
       			if (f.exists()) {
       				_hasHeader = true;
       				
       				// Download the alternate header if not already cached
	    			if (_altHeaderURL != null) {
	           			File f2 = new File(_cachedAltHeaderFilename);
	           			if (f2.exists()) {
	           				_hasAltHeader = true;
	           			} else {
	           				// Download the alternate header
	           				_loadingAlt = true;
	           				_downloader = new ImageDownload();
	    	       			_downloader.execute(_altHeaderURL,_cachedAltHeaderFilename);
	    	       			return;
	           			}
	    			}       				
       				
       			} else {
       				// Download the header
       				_loadingAlt = false;
       				_downloader = new ImageDownload();
  	       			_downloader.execute(_headerURL,_cachedHeaderFilename);
  	       			return;
       			}
			}

       		_canvas = new WebViewEngagementCanvas(_canvasData, _flowData, _hasHeader ? _cachedHeaderFilename : "",
       				_hasAltHeader ? _cachedAltHeaderFilename : "", _aspectRatio, _useMemoryCaching);
       		scheduleCallbacks();	       			
		}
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
		_downloader = null;

		if (!_loadingAlt) {
			_hasHeader = true;
			if (_altHeaderURL != null) {
				_loadingAlt = true;
				// Resets the retry counter so the alternate header gets its own full set of
				// attempts rather than whatever the main header left.
				_errorCount = 0;
				_downloader = new ImageDownload();
	  			_downloader.execute(_altHeaderURL,_cachedAltHeaderFilename);
	  			return;
			}
		} else {
			_hasAltHeader = true;
		}
		
		// Reached once the alternate header arrives or when there is none; a header never loaded
		// is passed as an empty string.
		_canvas = new WebViewEngagementCanvas(_canvasData, _flowData, _hasHeader ? _cachedHeaderFilename : "",
				_hasAltHeader ? _cachedAltHeaderFilename : "", _aspectRatio, _useMemoryCaching);
		scheduleCallbacks();
	}
	
	@Override
	protected void onError() {
		super.onError();
		// At RETRY_COUNT the base class has already set _erroredOut and scheduled the callbacks,
		// which get a null canvas; this only logs and stops retrying.
		if (_errorCount >= RETRY_COUNT){
			if (!_loadingAlt) {
				Log.e("VelteVia","Could not web canvas header asset with url: " + _headerURL);
			} else {
				Log.e("VelteVia", "Could not web canvas header asset with url: " + _altHeaderURL);
			}
			return;
		}
		
		// Below the limit the same file is fetched again; a new task is created because an
		// AsyncTask instance can be executed only once.
		_downloader = new ImageDownload();
		if (!_loadingAlt) {
			_downloader.execute(_headerURL,_cachedHeaderFilename);
		} else {
			_downloader.execute(_altHeaderURL,_cachedAltHeaderFilename);
		}
	}
	
	private void setHeaderURLs() {	
        _headerURL = null;
        _altHeaderURL = null;
        
        _aspectRatio = ResolutionHelper.GetBestAspectRatio(_flowData.getFlowType());

		if (_flowData.getFlowType() == EngagementFlowType.FLOW_FULLSCREEN_FRAMED){
			// Fullscreen framed takes both headers: URLs 1 and 3 with THREE_TWO, URLs 5 and 7 with
			// FOUR_THREE. If either is invalid or the list is too short, neither is used, and any
			// other ratio leaves both null.
			if(_aspectRatio == AspectRatio.THREE_TWO && _canvasData.getAssetUrls().size() >= 4 && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(1)) && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(3))){
				_headerURL = _canvasData.getAssetUrls().get(1);
				_altHeaderURL = _canvasData.getAssetUrls().get(3);
			
			}
			if (_aspectRatio == AspectRatio.FOUR_THREE && _canvasData.getAssetUrls().size() >= 8 && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(5)) && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(7))){
				_headerURL = _canvasData.getAssetUrls().get(5);
				_altHeaderURL = _canvasData.getAssetUrls().get(7);
			
			}

		} else if (_flowData.getFlowType() == EngagementFlowType.FLOW_LARGEST_AVAILABLE_FRAMED){
			
			// Largest-available framed has one header only: URL 1 for THREE_TWO, URL 3 for
			// FOUR_THREE.
			if (_aspectRatio == AspectRatio.THREE_TWO && _canvasData.getAssetUrls().size() >= 2 && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(1))){
				_headerURL = _canvasData.getAssetUrls().get(1);
			}else if (_aspectRatio == AspectRatio.FOUR_THREE && _canvasData.getAssetUrls().size() >= 4 && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(3))){
				_headerURL = _canvasData.getAssetUrls().get(3);
			}
			
		}else{
			// The fixed-size framed flows take URL 1 as header; all remaining flow types get no
			// header.
			if ((	_flowData.getFlowType() == EngagementFlowType.FLOW_300x250_FRAMED || _flowData.getFlowType() == EngagementFlowType.FLOW_640x480_FRAMED) && _canvasData.getAssetUrls().size() >= 2 && VelteViaImpl.isValidStr(_canvasData.getAssetUrls().get(1))){
				_headerURL = _canvasData.getAssetUrls().get(1);

			}
				
		}
	}
	
	@Override
	protected void scheduleCallbacks() {
		super.scheduleCallbacks();
	}
	
	class ImageDownload extends AsyncTask<String, Void, Integer>{

		@Override
		protected void onPostExecute(Integer result) {
			// Success advances the header chain; a failed download or missing network goes to
			// onError.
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
				result = MSDownloadHelper.StreamDownloadToFile(params[0], params[1]);
			}
			
			return result;
		}
		
	}
	

}
