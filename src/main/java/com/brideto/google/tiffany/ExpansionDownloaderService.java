package com.brideto.google.tiffany;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Downloader service for the APK expansion files.
 */
public class ExpansionDownloaderService extends DownloaderService {

	// You must use the public key belonging to your publisher account
	private static final String BASE64_PUBLIC_KEY = "${googleplay.publickey}";
	// You should also modify this salt
	private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6,
        7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
	};

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT() {
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName() {
		// The downloader library is given the alarm receiver by class name, so renaming that
		// receiver class still resolves here.
		return ExpansionDownloaderAlarmReceiver.class.getName();
	}
}
