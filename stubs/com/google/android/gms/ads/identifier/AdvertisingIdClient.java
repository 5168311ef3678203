package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising ID (an ad service, not rebuilt): one random ID a
 * process, with ad tracking not limited.
 */
public class AdvertisingIdClient {
	private static final Info PROCESS_INFO = new Info(UUID.randomUUID().toString(), false);

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// The same Info comes back on any thread with context ignored; Play services' call throws
		// on the main thread.
		return PROCESS_INFO;
	}

	public static final class Info {
		private final String _id;
		private final boolean _limitAdTrackingEnabled;

		public Info(String id, boolean limitAdTrackingEnabled) {
			_id = id;
			_limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return _id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return _limitAdTrackingEnabled;
		}
	}
}
