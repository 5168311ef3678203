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
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Loads an ad unit asset as raw bytes, caching it on disk and optionally in memory.
 */
public class AdUnitAssetHandlerByteData extends AdUnitAssetHandler {

	private byte[] _memCachedAsset;
	private ByteDownload _downloader;
	/**
	 * One worker thread is shared by all instances, so callbacks from every handler run one after
	 * another on it.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	public AdUnitAssetHandlerByteData(AdUnit adUnit, boolean isStatic) {
		super(adUnit, isStatic);

		setCompleted(false);
		errorCount = 0;
		_erroredOut = false;
		_alreadyHandlingError = false;

	}

	/**
	 * File name is unique ID plus "_version" when a version is set, e.g. "abc_3.bytes"; a new
	 * version therefore never reuses an old file.
	 */
	private String getAssetPath() {
		String version = _adUnit.getVersion();
		String versionString = "";
		if (version != null && !version.equals(""))
			versionString = "_" + version;
		return getAssetPath(_adUnit.getUniqueID() + versionString + ".bytes");
	}

	/**
	 * An existing file completes at once; a handler already errored out just reports (with null
	 * data) instead of downloading again. While a download runs, the callback waits for it.
	 */
	public void startLoad(IVelteViaCallback callback, boolean useMemoryCaching) {
		// Set if this should be kept in memory forever until the handler is
		// unloaded
		setUseMemoryCaching(useMemoryCaching);

		if (callback != null)
			_callbacks.add(callback);

		File file = new File(getAssetPath());
		if (file.exists() && _downloader == null) {
			setCompleted(true);
			scheduleCallbacks();
		} else {
			if (_erroredOut) {
				scheduleCallbacks();
			} else if (_downloader == null) {
				scheduleDownload();
			}
		}
	}

	/**
	 * If the file exists but cannot be read it is deleted and counted as a failure so it can be
	 * downloaded again.
	 */
	public void loadToMemoryCache() {
		// Load asset into memory if needed
		if (_memCachedAsset == null) {
			File file = new File(getAssetPath());
			if (file.exists()) {
				_memCachedAsset = readFileData(getAssetPath());
				if (_memCachedAsset == null) {
					Log.e("VelteVia", "Unable to read data from file: " + getAssetPath());
					file.delete();
					onError();
				}
			} else {
				Log.w("VelteVia", "Unable to read data from file as file was not found: " + getAssetPath());
			}
		}
	}

	public void unloadFromMemoryCache() {
		_memCachedAsset = null;
	}

	/**
	 * Returns null until loading completes. Without memory caching the bytes are read from disk on
	 * each call and dropped afterwards.
	 */
	public VelteViaAdData getVelteViaAdData() {
		VelteViaAdData data = null;

		if (!getCompleted())
			return null;

		try {

			// Make sure this is in memory
			loadToMemoryCache();

			// Make sure the data is ready
			if (_memCachedAsset != null) {
				data = new VelteViaAdData(AssetType.BYTES, _memCachedAsset, _adUnit);
			}

			// Purge from memory if we aren't caching forever
			if (!_useMemoryCaching)
				_memCachedAsset = null;

			// Touch file timestamp
			touchFile(getAssetPath());

		} catch (Exception e) {
			Log.e("VelteVia", "Could not get media spike at data", e);
			data = null;
		}

		return data;
	}

	/**
	 * The flag stops a nested call from counting one failure twice. Each failure below RETRY_COUNT
	 * starts a new download; the fifth one gives up and still runs callbacks.
	 */
	protected void onError() {
		if (!_alreadyHandlingError) {

			_alreadyHandlingError = true;

			errorCount++;

			if (errorCount >= RETRY_COUNT) {
				Log.e("VelteVia", "Could not download asset for adunit (placement: " + _adUnit.getSupportedInventoryID() + ") with url: " + _adUnit.getAssetURL());
				_erroredOut = true;

				// Just call any callback as even though we've errored out we
				// have finished working
				scheduleCallbacks();
			} else
				scheduleDownload();

			_alreadyHandlingError = false;
		}
	}

	/**
	 * Every waiting callback gets the same data object, which may be null after an error; the list
	 * is then cleared.
	 */
	@Override
	protected void executeCallbacks() {
		VelteViaAdData assetData = getVelteViaAdData();

		for (Iterator<IVelteViaCallback> it = _callbacks.iterator(); it.hasNext();) {
			IVelteViaCallback callbackObj = it.next();
			callbackObj.adDataCallback(assetData, _adUnit.getSupportedInventoryID());
		}

		super.executeCallbacks();
	}

	private void scheduleDownload() {
		_downloader = new ByteDownload();
		_downloader.execute(getUrl());
	}

	/*------------------------------------------------------------------------*/
	// When a download has completed

	protected void onComplete() {
		if (_useMemoryCaching)
			loadToMemoryCache();

		setCompleted(true);
		_downloader = null;
		executeCallbacks();
	}

	/**
	 * Callbacks run 50 ms later on the worker thread rather than inside startLoad, so a caller
	 * never sees its callback before startLoad returns.
	 */
	private void scheduleCallbacks() {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				executeCallbacks();
			}
		};

		worker.schedule(task, 50, TimeUnit.MILLISECONDS);
	}

	/*------------------------------------------------------------------------*/
	// For testing

	@Override
	public boolean isManualCachingSupported__FOR_TEST() {
		return true;
	}

	@Override
	public boolean isLoadedToMemCache__FOR_TEST() {
		return _memCachedAsset != null;
	}

	@Override
	public String getAssetPath__FOR_TEST() {
		return getAssetPath();
	}

	/*------------------------------------------------------------------------*/
	// Async downloader for data

	class ByteDownload extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPostExecute(Integer result) {
			// Handle result
			if (result == MSDownloadHelper.RESULT_OK) {
				onComplete();
			} else
				onError();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Without a network the status stays RESULT_ERROR, which onPostExecute treats as a failure.
			Integer result = MSDownloadHelper.RESULT_ERROR;

			if (VelteViaImpl.deviceStatus.isNetworkAvaliable())
				result = MSDownloadHelper.StreamDownloadToFile(params[0], getAssetPath());

			return result;
		}
	}

}
