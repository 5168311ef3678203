import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.brideto.google.tiffany.ExpansionDownloaderService;
import com.brideto.google.tiffany.SaveDataProvider;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the host's part for the game app under Robolectric (mvn -q -Pexample test).
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// The game writes its save; another app asks the provider for the dump.
		try (FileWriter save = new FileWriter(new File(app.getFilesDir(), "profile.sav"))) {
			save.write("{\"level\":12,\"coins\":340}");
		}
		Robolectric.setupContentProvider(SaveDataProvider.class, "com.brideto.google.tiffany.savegame");
		try (Cursor cursor = app.getContentResolver().query(
				Uri.parse("content://com.brideto.google.tiffany.savegame/profile"), null, null, null, null)) {
			cursor.moveToFirst();
			System.out.println("Save dump: " + cursor.getString(0));
		}

		// Android starts the expansion downloader; the licence check refuses it.
		ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class).create().startCommand(0, 1).get();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LVLDL")) {
			System.out.println("Downloader: " + item.msg);
		}
		System.out.println("Downloader stopped itself: " + shadowOf(service).isStoppedBySelf());
	}
}
