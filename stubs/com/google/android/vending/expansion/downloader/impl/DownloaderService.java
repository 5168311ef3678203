package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Play's APK expansion downloader library and its licensing (a licence server, not
 * rebuilt). Started, it runs the licence check with the app's public key and salt; the licence
 * server stand-in always refuses, so the app is not licensed, nothing is downloaded and the
 * service stops itself.
 */
public abstract class DownloaderService extends Service {
	public static final String LOG_TAG = "LVLDL";

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!LicenceServer.check(getPackageName(), getPublicKey(), getSALT())) {
			Log.w(LOG_TAG, "Licence check refused: " + getPackageName() + " is not licensed, no expansion files downloaded");
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The licence server's stand-in: it refuses every check.
	 */
	static final class LicenceServer {
		static boolean check(String packageName, String publicKey, byte[] salt) {
			return false;
		}
	}
}
