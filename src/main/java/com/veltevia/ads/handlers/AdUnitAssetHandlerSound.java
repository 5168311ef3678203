/*
 * Downloads one ad unit's MP3 asset to a versioned file and hands callbacks a VelteViaAdData
 * holding that file's path, not its contents. startLoad reuses an existing file, answers at once
 * after a final failure, or starts a SoundDownload task. The task's result goes to onComplete or
 * onError, and onError starts a new task until errorCount reaches RETRY_COUNT. Callbacks run
 * directly after a successful download, or after a 50 ms delay on one scheduler thread shared by
 * all sound handlers.
 */
package com.veltevia.ads.handlers;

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

public class AdUnitAssetHandlerSound extends AdUnitAssetHandler {

	/**
	 * Set by scheduleDownload and cleared in onComplete; startLoad uses it to avoid a second
	 * concurrent download.
	 */
	private SoundDownload _downloader;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	public AdUnitAssetHandlerSound(AdUnit adUnit, boolean isLocal) {
		super(adUnit, isLocal);
		this.setCompleted(false);
		errorCount = 0;
		_erroredOut = false;
		_alreadyHandlingError = false;
	}

	private String getAssetPath() {
		String version = _adUnit.getVersion();
		String versionString = "";
		if(version != null && !version.equals(""))
			versionString = "_" + version;
		// Unique ID "abc" with version "2" gives "abc_2.mp3"; a null or empty version gives
		// "abc.mp3".
		return this.getAssetPath(_adUnit.getUniqueID() + versionString + ".mp3");
	}

	public void startLoad(IVelteViaCallback callback, boolean useMemoryCaching) {
		this.setUseMemoryCaching(useMemoryCaching);
		if (callback != null)
			_callbacks.add(callback);
		File file = new File(this.getAssetPath());
		// An existing file is used as it is, unless a download is still writing it: then the
		// callback waits for that one. Callbacks are delayed even here so the caller always gets
		// them asynchronously.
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
	 * The file is checked again because being complete does not prove it is still on disk; a
	 * missing file gives null, and touchFile runs only when data is returned.
	 */
	public VelteViaAdData getVelteViaAdData() {
		if (!this.getCompleted())
			return null;
		VelteViaAdData result = null;
		try {
			File file = new File(this.getAssetPath());
			if (file.exists()) {
				result = new VelteViaAdData(AssetType.MP3, this.getAssetPath(), _adUnit);
				this.touchFile(getAssetPath());
			}
		} catch (Exception e) {
			Log.e("VelteVia", "Could not get media spike at data", e);
			result = null;
		}
		return result;
	}

	@Override
	protected void executeCallbacks() {
		// All callbacks share one data object, which may be null.
		VelteViaAdData assetData = getVelteViaAdData();
		for(IVelteViaCallback callbackObj : _callbacks)
			callbackObj.adDataCallback(assetData, _adUnit.getSupportedInventoryID());
		super.executeCallbacks();
	}

	private void scheduleDownload() {
		// A new task each time, since an AsyncTask instance runs only once.
		_downloader = new SoundDownload();
		_downloader.execute(getUrl());
	}

	class SoundDownload extends AsyncTask<String, Void, Integer> {
		protected void onPostExecute(Integer result) {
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
		// Marked complete before the callbacks run, because getVelteViaAdData returns null until
		// then.
		this.setCompleted(true);
		_downloader = null;
		executeCallbacks();
	}

	protected void onError(){
		// errorCount below RETRY_COUNT starts another download; reaching it sets _erroredOut,
		// after which startLoad answers callbacks without downloading again.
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

	private void scheduleCallbacks() {
		Runnable task = new Runnable() {
			public void run() {
				executeCallbacks();
			}
		};
		// Delayed 50 ms on the shared worker so callbacks never run inside startLoad.
		worker.schedule(task, 50, TimeUnit.MILLISECONDS);
	}

	public boolean isManualCachingSupported__FOR_TEST(){
		// Sound assets are not decoded into memory, so manual caching is reported as unsupported
		// and nothing ever counts as cached.
		return false;
	}

	public boolean isLoadedToMemCache__FOR_TEST() {
		return false;
	}

	public String getAssetPath__FOR_TEST() {
		return this.getAssetPath();
	}	
}
