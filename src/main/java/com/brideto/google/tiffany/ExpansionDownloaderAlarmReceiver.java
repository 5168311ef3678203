package com.brideto.google.tiffany;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the downloader's alarm and starts the downloader service again.
 */
public class ExpansionDownloaderAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent's contents are ignored; every alarm starts the service.
		context.startService(new Intent(context, ExpansionDownloaderService.class));
	}
}
