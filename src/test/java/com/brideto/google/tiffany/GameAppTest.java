/*
 * Robolectric tests for the game app's own components. They cover the save-game provider's dump of
 * the files directory, the expansion downloader being refused by the licence check, and the alarm
 * receiver restarting the downloader. Each test builds its component through Robolectric and
 * checks the result through a cursor, shadow state or the log.
 */
package com.brideto.google.tiffany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;


import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameAppTest {
	private static final Uri PROFILE = Uri.parse("content://com.brideto.google.tiffany.savegame/profile");

	private static void write(File file, String text) throws Exception {
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	@Test
	public void saveGameProviderDumpsTheFilesDir() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		Robolectric.setupContentProvider(SaveDataProvider.class, "com.brideto.google.tiffany.savegame");

		// Before any file is written, the query still returns a cursor, but with zero rows.
		try (Cursor empty = resolver.query(PROFILE, null, null, null, null)) {
			assertEquals(0, empty.getCount());
		}

		write(new File(app.getFilesDir(), "slot1.sav"), "level=3");
		write(new File(app.getFilesDir(), "slot2.sav"), "level=7");
		// Two files give a single row whose savedump column is a JSON object mapping each file
		// name to its text.
		try (Cursor cursor = resolver.query(PROFILE, null, null, null, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			JSONObject dump = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("savedump")));
			assertEquals("level=3", dump.getString("slot1.sav"));
			assertEquals("level=7", dump.getString("slot2.sav"));
		}
		// The provider reports an item MIME type built from its authority.
		assertEquals("vnd.android.cursor.item/vnd.com.brideto.google.tiffany.savegame", resolver.getType(PROFILE));
	}

	@Test
	public void downloaderServiceIsRefusedByTheLicenceCheckAndStops() {
		ServiceController<ExpansionDownloaderService> controller = Robolectric.buildService(ExpansionDownloaderService.class);
		ExpansionDownloaderService service = controller.create().startCommand(0, 1).get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		// The first log entry under tag LVLDL must mention not licensed, which shows the stop came
		// from the licence check.
		assertTrue(ShadowLog.getLogsForTag("LVLDL").get(0).msg.contains("not licensed"));
	}

	@Test
	public void alarmReceiverStartsTheDownloaderService() {
		Application app = RuntimeEnvironment.getApplication();
		// An empty Intent is enough: the receiver ignores its contents and starts the service by
		// class.
		new ExpansionDownloaderAlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ExpansionDownloaderService.class.getName(), started.getComponent().getClassName());
	}
}
