/*
 * Downloads one ad unit's PNG asset to a versioned file, decodes it into a Bitmap on request, and
 * answers waiting callbacks with the result. startLoad reuses a file already on disk, answers at
 * once after a final failure, or starts an ImageDownload task. That task's result goes to
 * onComplete or onError, and onError starts a new task until errorCount reaches RETRY_COUNT.
 * Callbacks run directly from onComplete, or after a 50 ms delay on one scheduler thread shared by
 * all image handlers.
 */
package com.veltevia.ads.handlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.veltevia.ads.IVelteViaCallback;
import com.veltevia.ads.VelteViaAdData;
import com.veltevia.ads.enums.AssetType;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.AdUnit;
import com.veltevia.ads.util.MSDownloadHelper;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AdUnitAssetHandlerImage extends AdUnitAssetHandler {
	/**
	 * Static, so every image handler shares this one thread; delayed callbacks from all of them
	 * run one after another on it, not on the thread that called startLoad.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Decoded bitmap, kept between calls only when memory caching is on; null means not decoded
	 * yet or already unloaded.
	 */
	private Bitmap _memCachedAsset;

	/**
	 * Set by scheduleDownload and cleared by onComplete; startLoad checks it so a second call does
	 * not start another download.
	 */
	private ImageDownload _downloader;

	public AdUnitAssetHandlerImage(AdUnit adUnit, boolean isLocal) {
		super(adUnit, isLocal);
		setCompleted(false);
		errorCount = 0;
		_erroredOut = false;
		_alreadyHandlingError = false;
	}

	private String getAssetPath() {
		String version = _adUnit.getVersion();
		String versionString = "";
		if(version != null && !version.equals(""))
			versionString = "_" + version;
		// Unique ID "abc" with version "2" gives "abc_2.png"; a null or empty version gives
		// "abc.png".
		return this.getAssetPath(_adUnit.getUniqueID() + versionString + ".png");
	}

	public void startLoad(IVelteViaCallback callback, boolean useMemoryCaching) {
		this.setUseMemoryCaching(useMemoryCaching);
		if (callback != null)
			_callbacks.add(callback);
		File file = new File(this.getAssetPath());
		// An existing file counts as complete with no download, unless a download is still writing
		// it: then the callback waits for that one. Callbacks are still delayed so the caller
		// always gets them asynchronously.
		if (file.exists() && _downloader == null) {
			this.setCompleted(true);
			scheduleCallbacks();
		} else if (_erroredOut) {
			scheduleCallbacks();
		} else if (_downloader == null) {
			scheduleDownload();
		}
	}

	/**
	 * Decodes only when nothing is cached yet. If the file exists but decoding returns null, the
	 * file is deleted and onError counts a failure, which may start a fresh download.
	 */
	public void loadToMemoryCache() {
		if(_memCachedAsset == null){
			File file = new File(getAssetPath());
			if(file.exists()){
				_memCachedAsset = BitmapFactory.decodeFile(this.getAssetPath());
				if(_memCachedAsset == null) {
					Log.e("VelteVia", "Unable to decode bitmap file: " + this.getAssetPath());
					file.delete();
					this.onError();
				}
			} else {
				Log.w("VelteVia", "Unable to decode bitmap file as file was not found: " + getAssetPath());
			}
		}
	}

	@Override
	public void unloadFromMemoryCache() {
		if(_memCachedAsset != null){
			// Recycling frees the pixel memory, so any bitmap already passed out in
			// VelteViaAdData must no longer be drawn after this.
			_memCachedAsset.recycle();
			_memCachedAsset = null;
		}
	}

	/**
	 * Returns null until the handler is complete, and also when decoding fails or throws. Without
	 * memory caching the bitmap is decoded for this call and the field is cleared right after, so
	 * the next call decodes again.
	 */
	public VelteViaAdData getVelteViaAdData() {
		if (!this.getCompleted())
			return null;
		VelteViaAdData result = null;
		try {
			this.loadToMemoryCache();
			if (_memCachedAsset != null)
				result = new VelteViaAdData(AssetType.PNG, _memCachedAsset, _adUnit);
			if(!_useMemoryCaching)
				_memCachedAsset = null;
			this.touchFile(getAssetPath());
		} catch (Exception e) {
			Log.e("VelteVia", "Could not get media spike at data", e);
			result = null;
		}
		return result;
	}

	protected void onError() {
		// errorCount counts failed attempts: below RETRY_COUNT another download starts, and
		// reaching it sets _erroredOut, after which startLoad answers callbacks without
		// downloading again.
		if(!_alreadyHandlingError){
			_alreadyHandlingError = true;
			errorCount++;
			if(errorCount >= RETRY_COUNT){
				Log.e("VelteVia", "Could not download asset for adunit (placement: " + _adUnit.getSupportedInventoryID() + ") with url: " + _adUnit.getAssetURL());
				_erroredOut = true;
				scheduleCallbacks();
			} else {
				scheduleDownload();
			}
			_alreadyHandlingError = false;
		}
	}	
	
	@Override
	protected void executeCallbacks() {
		// With no callbacks waiting, the data is not built, so no decode happens.
		if(_callbacks == null || _callbacks.size() < 1) return;
		// Every callback gets this same VelteViaAdData object, or null when the handler is not
		// complete or decoding failed.
		VelteViaAdData assetData = getVelteViaAdData();
		for(IVelteViaCallback callbackObj : _callbacks)
			callbackObj.adDataCallback(assetData, _adUnit.getSupportedInventoryID());
		super.executeCallbacks();
	}

	private void scheduleDownload() {
		// A new task each time, because an AsyncTask instance can be executed only once, so a
		// retry cannot reuse the old one.
		_downloader = new ImageDownload();
		_downloader.execute(getUrl());
	}

	class ImageDownload extends AsyncTask<String, Void, Integer> {
		protected void onPostExecute(Integer result) {
			// Any result except RESULT_OK counts as an error, including RESULT_ERROR when there is
			// no network.
			if(result == MSDownloadHelper.RESULT_OK)
				onComplete();
			else
				onError();
		}

		@Override
		protected Integer doInBackground(String... params) {
			int result = MSDownloadHelper.RESULT_ERROR;
			if(VelteViaImpl.deviceStatus.isNetworkAvaliable())
				result = MSDownloadHelper.StreamDownloadToFile(params[0], getAssetPath());
			return result;
		}
	}

	protected void onComplete() {
		if(_useMemoryCaching)
			loadToMemoryCache();
		// The handler must be marked complete before executeCallbacks, because getVelteViaAdData
		// returns null until it is.
		setCompleted(true);
		_downloader = null;
		executeCallbacks();
	}

	private void scheduleCallbacks() {
		Runnable task = new Runnable() {
			public void run() {
				executeCallbacks();
			}
		};
		// The 50 ms delay means executeCallbacks runs on the shared worker thread and never inside
		// the startLoad call.
		worker.schedule(task, 50, TimeUnit.MILLISECONDS);
	}

	/**
	 * Image handlers report manual memory caching as supported, unlike sound handlers.
	 */
	public boolean isManualCachingSupported__FOR_TEST(){
		return true;
	}

	@Override
	public boolean isLoadedToMemCache__FOR_TEST() {
		return this._memCachedAsset != null;
	}

	@Override
	public String getAssetPath__FOR_TEST() {
		return this.getAssetPath();
	}
}
