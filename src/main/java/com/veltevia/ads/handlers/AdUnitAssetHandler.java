/*
 * Holds the shared state of per-ad-unit asset loaders: the ad unit, whether its assets are static,
 * the pending callbacks, and the retry and completion flags. Subclasses resolve a storage location
 * with getAssetPath, read stored bytes with readFileData and stamp access times with touchFile.
 * The base executeCallbacks only empties the callback list, so an override should run the
 * callbacks first and then call it.
 */
package com.veltevia.ads.handlers;

import android.content.Context;
import android.util.Log;

import com.veltevia.ads.IVelteViaCallback;
import com.veltevia.ads.VelteViaAdData;
import com.veltevia.ads.managers.VelteViaImpl;
import com.veltevia.ads.models.AdUnit;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Base for per-ad-unit asset loaders; subclasses override startLoad and getVelteViaAdData, which
 * here only log and return nothing.
 */
public class AdUnitAssetHandler {

	protected AdUnit _adUnit;
	protected boolean _isStatic;
	protected boolean _useMemoryCaching;
	protected Vector<IVelteViaCallback> _callbacks;
	protected static final int RETRY_COUNT = 5;
	protected int errorCount;
	protected boolean _alreadyHandlingError;
	protected boolean _erroredOut;
	private boolean _loadComplete;

	public AdUnitAssetHandler(AdUnit adUnit, boolean isStatic) {

		_adUnit = adUnit;
		_isStatic = isStatic;

		_callbacks = new Vector<IVelteViaCallback>();
	}

	protected void executeCallbacks() {
		// Only discards pending callbacks; anything that must be invoked has to run before this,
		// since later calls see an empty list.
		_callbacks.clear();
	}

	protected String getAssetPath(String filename) {
		String path;

		// Check SD card status and return path if possible else return app data
		// location
		if (VelteViaImpl.deviceStatus.isSDCardAvaliable())
			path = ((_isStatic) ? VelteViaImpl.applicationContext.getExternalFilesDir("velteVia_static").getAbsolutePath() : VelteViaImpl.applicationContext.getExternalFilesDir("velteVia").getAbsolutePath()) + "/" + filename;
		else
			path = ((_isStatic) ? VelteViaImpl.applicationContext.getDir("velteVia_static", Context.MODE_PRIVATE).getAbsolutePath() : VelteViaImpl.applicationContext.getDir("velteVia", Context.MODE_PRIVATE).getAbsolutePath()) + "/" + filename;

		return path;
	}

	public void setUseMemoryCaching(boolean useMemoryCaching) {
		_useMemoryCaching = useMemoryCaching;
	}

	public void loadToMemoryCache() {
	}

	public void unloadFromMemoryCache() {
	}

	/**
	 * Only logs: the callback is neither recorded nor called and nothing loads, so a handler that
	 * is not subclassed never completes.
	 */
	public void startLoad(IVelteViaCallback callback, boolean useMemoryCaching) {
		Log.e("VelteVia", "Must be subclassed in a child class");
	}

	public VelteViaAdData getVelteViaAdData() {
		Log.e("VelteVia", "Must be subclassed in a child class");
		return null;
	}

	public final String getID() {
		return _adUnit.getSupportedInventoryID();
	}

	public final String getUrl() {
		return _adUnit.getAssetURL();
	}

	public final boolean getErroredOut() {
		return _erroredOut;
	}

	public final boolean getCompleted() {
		return _loadComplete;
	}

	protected void setCompleted(boolean completed) {
		_loadComplete = completed;
	}

	protected void touchFile(String path) {
		// Only static assets get a companion file, the path plus ".last_access_stamp", holding the
		// current time in milliseconds as decimal text; failures are logged, not thrown.
		if (_isStatic) {
			try {
				File timeStampFile = new File(path + ".last_access_stamp");

				if (!timeStampFile.exists())
					timeStampFile.createNewFile();

				// Opening without append replaces any earlier stamp.
				FileOutputStream fos = new FileOutputStream(timeStampFile);
				try { fos.write(String.valueOf(System.currentTimeMillis()).getBytes()); } finally { fos.close(); }

			} catch (Exception e) {
				Log.e("VelteVia", "Error writing timestamp file", e);
			}
		}
	}

	protected byte[] readFileData(String filePath) {
		byte[] bytes = null;

		try {
			File file = new File(filePath);
			// The buffer is sized from the file length cast to int; any throwable, such as one
			// from a missing file, is logged and yields null.
			bytes = new byte[(int) file.length()];

			// Create a BufferedInputStream to read from it
			BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file));

			try { bufferedInputStream.read(bytes, 0, bytes.length); } finally { bufferedInputStream.close(); }

		} catch (Throwable tr) {
			Log.e("VelteVia", "Error reading byte data from file", tr);
			bytes = null;
		}

		return bytes;
	}

	/*------------------------------------------------------------------------*/
	// For testing

	public boolean isManualCachingSupported__FOR_TEST() {
		Log.e("VelteVia", "Must be subclassed in a child class");
		// The base test hooks throw, so only subclasses that override them can be queried.
		throw new UnsupportedOperationException("isLoadedToMemCache__FOR_TEST not implemented");
	}

	public boolean isLoadedToMemCache__FOR_TEST() {
		Log.e("VelteVia", "Must be subclassed in a child class");
		throw new UnsupportedOperationException("isLoadedToMemCache__FOR_TEST not implemented");
	}

	public String getAssetPath__FOR_TEST() {
		Log.e("VelteVia", "Must be subclassed in a child class");
		throw new UnsupportedOperationException("isLoadedToMemCache__FOR_TEST not implemented");
	}

}
