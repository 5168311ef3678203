/*
 * Runs the game app's host side end to end under Robolectric. It first writes a save file and
 * reads it back through SaveDataProvider, then starts the expansion downloader service and prints
 * its log. Next it serves ad units and an engagement flow from a local AdServer to VelteViaImpl,
 * which is initialized, taken through an activity's lifecycle, asked for two placements, clicked
 * and given a flow to start. Each asynchronous step waits on await, which pumps the main looper,
 * so each step depends on the loading before it having finished.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.brideto.google.tiffany.ExpansionDownloaderService;
import com.brideto.google.tiffany.SaveDataProvider;
import com.veltevia.ads.AssetAvailability;
import com.veltevia.ads.EngagementFlowDescriptor;
import com.veltevia.ads.VelteViaAdData;
import com.veltevia.ads.enums.SupportedPlacementStatEvent;
import com.veltevia.ads.managers.VelteViaImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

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
		// The provider has to be registered under this authority before the query; otherwise the
		// resolver finds no provider for the content URI below.
		Robolectric.setupContentProvider(SaveDataProvider.class, "com.brideto.google.tiffany.savegame");
		try (Cursor cursor = app.getContentResolver().query(
				Uri.parse("content://com.brideto.google.tiffany.savegame/profile"), null, null, null, null)) {
			// The dump comes back as one row, and its first column is read.
			cursor.moveToFirst();
			System.out.println("Save dump: " + cursor.getString(0));
		}

		// Android starts the expansion downloader; the licence check refuses it.
		ExpansionDownloaderService service = Robolectric.buildService(ExpansionDownloaderService.class).create().startCommand(0, 1).get();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LVLDL")) {
			System.out.println("Downloader: " + item.msg);
		}
		System.out.println("Downloader stopped itself: " + shadowOf(service).isStoppedBySelf());

		// The ad network's batch server: a stand-in on this machine with a PNG and an MP3 unit.
		AdServer server = new AdServer();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 64x48 RGB image encoded as PNG; the same bytes serve the banner and later the
		// flow's canvas, so the banner prints as bitmap 64x48.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
		server.putAsset("/banner.png", png.toByteArray());
		server.putAsset("/jingle.mp3", "ID3 jingle".getBytes());
		// Seconds since the epoch: each unit's window opens at now - 60 and closes at now + 3600,
		// so it is live from a minute ago for an hour.
		long now = System.currentTimeMillis() / 1000L;
		server.addAdUnit(new JSONObject("{a:png, i:u1, n:banner, c:'http://shop.example/sale', d:{tier:gold}}")
				.put("u", server.url() + "/banner.png").put("b", now - 60).put("e", now + 3600));
		server.addAdUnit(new JSONObject("{a:mp3, i:u2, n:jingle, d:{tier:gold}}")
				.put("u", server.url() + "/jingle.mp3").put("b", now - 60).put("e", now + 3600));
		// ...and a one-canvas image engagement flow.
		server.putAsset("/offer.png", png.toByteArray());
		// A 300x250 flow for placement reward with one image canvas; its custom data reward=gems
		// comes back through the descriptor printed after the start.
		server.addFlow(new JSONObject("{t:'300x250', i:f1, n:reward, d:{reward:gems}}").put("b", now - 60).put("e", now + 3600)
				.put("c", new JSONArray().put(new JSONObject("{t:image, i:offer, u:'http://shop.example/offer'}")
						.put("a", new JSONArray().put(server.url() + "/offer.png").put("")))));

		// The host app's Activity, its content a view of its own; it initializes the SDK, forwards
		// its lifecycle and asks for ads.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(activity);
		activity.setContentView(content);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appId", "tiffany");
		params.put("age", "25");
		params.put("gender", "1");
		params.put("msOverride", server.url());
		VelteViaImpl ads = VelteViaImpl.getInstance();
		// initialize comes first, then onStart and onResume in a real Activity's order; onStart is
		// also where AdsTest sees reloads begin.
		ads.initialize(activity, params);
		ads.onStart(activity);
		ads.onResume(activity);
		Map<String, VelteViaAdData> received = new ConcurrentHashMap<String, VelteViaAdData>();
		for (String placement : new String[] { "banner", "jingle" }) {
			// Callbacks are keyed by placement in a concurrent map, because await reads it from
			// the test thread while the callbacks may come from background work.
			ads.getAd(placement, (adData, placementID) -> received.put(placementID, adData));
		}
		await(() -> received.size() == 2);
		for (VelteViaAdData adData : received.values()) {
			// A PNG asset is a Bitmap and prints as its size; any other asset, such as the MP3's
			// file path, prints as it is.
			Object asset = adData.getAsset() instanceof Bitmap
					? "bitmap " + ((Bitmap) adData.getAsset()).getWidth() + "x" + ((Bitmap) adData.getAsset()).getHeight() : adData.getAsset();
			System.out.println("Ad " + adData.getAdUnit().getSupportedInventoryID() + " (" + adData.getAssetType() + "): " + asset);
		}

		ads.reportSupportedPlacementEvent(SupportedPlacementStatEvent.CLICKED, "banner", 1);
		System.out.println("Click opened: " + shadowOf(app).getNextStartedActivity().getData());

		// The engagement flow: started into the content view, its ad tapped.
		await(() -> ads.getEngagementFlowStatus("reward") == AssetAvailability.READY);
		EngagementFlowDescriptor flow = ads.startEngagementFlow("reward",
				(descriptor, success) -> System.out.println("Flow " + descriptor.getFlowID() + " closed, success: " + success),
				content, activity);
		System.out.println("Flow " + flow.getFlowID() + " started, custom data " + flow.getCustomData() + ", views in content: " + content.getChildCount());
		// The flow's view is the content view's first child; tapping its ad_asset ends the flow
		// with success, opens the canvas URL and removes the view, so the count printed next
		// drops.
		content.getChildAt(0).findViewWithTag("ad_asset").performClick();
		System.out.println("Click-through opened: " + shadowOf(app).getNextStartedActivity().getData() + ", views in content: " + content.getChildCount());

		ads.onPause(activity);
		await(() -> server.stats().size() >= 7);
		for (JSONObject stat : server.stats()) {
			System.out.println("Stat received: " + stat);
		}
		server.stop();
	}

	/** Runs the main looper, letting background work go on, until the condition holds. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds: each idles the main looper by 500 ms of shadow time, then sleeps 20
		// ms of real time so background threads can progress. If the condition never holds, it
		// returns after the last round without failing.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
	}
}
