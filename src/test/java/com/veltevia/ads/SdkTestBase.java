package com.veltevia.ads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import adserver.AdServer;

import com.veltevia.ads.enums.AssetType;
import com.veltevia.ads.managers.VelteViaAssetProvider;
import com.veltevia.ads.managers.VelteViaImpl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the SDK as the host app's Activity does, against the ad server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected AdServer server;
	protected Activity activity;
	protected VelteViaImpl impl;

	@Before
	public void startServer() throws Exception {
		server = new AdServer();
		// Clear the SDK's singletons before each test, so nothing carries over from a previous
		// test in the same JVM.
		newProcess(null);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The SDK keeps its state in statics: a new app process starts them afresh; files stay. */
	protected void newProcess(Intent launch) throws Exception {
		// This field is cleared by name because the loop below clears only fields whose type is
		// their own class.
		VelteViaImpl.applicationContext = null;
		for (Class<?> type : new Class<?>[] { VelteViaImpl.class, VelteViaAssetProvider.class }) {
			for (Field field : type.getDeclaredFields()) {
				// Only statics of the class's own type, the singletons, are nulled. Other statics
				// keep their values, and files on disk are untouched.
				if (field.getType() == type) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		activity = hostActivity(launch);
		// Taken after the reset, so this is a fresh instance tied to the new activity.
		impl = VelteViaImpl.getInstance();
	}

	/** The host app's Activity, its content a view of its own that flows are shown in. */
	protected static Activity hostActivity(Intent launch) {
		Activity host = Robolectric.buildActivity(Activity.class, launch).setup().get();
		FrameLayout root = new FrameLayout(host);
		root.setId(View.generateViewId());
		host.setContentView(root);
		return host;
	}

	/** initialize, onStart and onResume, as the host's Activity calls them. */
	protected void start(String... extraParams) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appId", "app42");
		params.put("age", "25");
		params.put("gender", "2");
		params.put("msOverride", server.url());
		// extraParams are key, value pairs, and a key given twice keeps its later value; an odd
		// count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extraParams.length; i += 2) {
			params.put(extraParams[i], extraParams[i + 1]);
		}
		impl.initialize(activity, params);
		impl.onStart(activity);
		impl.onResume(activity);
	}

	/** Runs the main looper and lets background work go on until the condition holds. */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// At most 300 rounds, each moving the main looper 500 ms of fake time and sleeping 20 ms
		// of real time for background threads. That is 150 s of looper time and at least 6 s of
		// real time.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
		// Checked once more, so a condition that first holds in the last round still passes.
		assertTrue("condition never held", condition.call());
	}

	protected static long now() {
		// In seconds, the unit used for the wire format's b and e.
		return System.currentTimeMillis() / 1000L;
	}

	/** An ad unit in the SDK's wire format, its asset served by the stand-in. */
	protected JSONObject adUnit(String id, String placement, AssetType type, byte[] asset) throws Exception {
		String path = "/assets/" + id + "." + type.getValue();
		server.putAsset(path, asset);
		// b and e span one hour before to one hour after now, so the unit is live during the test.
		JSONObject unit = new JSONObject()
				.put("a", type.getValue()).put("i", id).put("n", placement)
				.put("u", server.url() + path).put("c", "http://click.example/" + id)
				.put("b", now() - 3600).put("e", now() + 3600)
				.put("d", new JSONObject().put("tier", "gold"));
		server.addAdUnit(unit);
		return unit;
	}

	/** A flow with a canvas of each given type, every asset slot served by the stand-in. */
	protected JSONObject flow(String id, String placement, String flowType, String... canvasTypes) throws Exception {
		JSONArray canvases = new JSONArray();
		for (int c = 0; c < canvasTypes.length; c++) {
			String canvasID = id + "_c" + c;
			JSONArray urls = new JSONArray();
			// Eight asset slots per canvas, each a blank 40x30 PNG.
			for (int i = 0; i < 8; i++) {
				server.putAsset("/flows/" + canvasID + "_" + i, png(40, 30));
				urls.put(server.url() + "/flows/" + canvasID + "_" + i);
			}
			canvases.put(new JSONObject().put("t", canvasTypes[c]).put("i", canvasID).put("a", urls)
					.put("c", true).put("u", "http://click.example/" + canvasID));
		}
		JSONObject flow = new JSONObject().put("t", flowType).put("i", id).put("n", placement)
				.put("b", now() - 3600).put("e", now() + 3600).put("c", canvases)
				.put("d", new JSONObject().put("reward", "gems"));
		server.addFlow(flow);
		return flow;
	}

	protected static byte[] png(int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** The stats the stand-in received with the given stat ID. */
	protected JSONObject receivedStat(String statID) {
		for (JSONObject stat : server.stats()) {
			// Returns the first stat with this ID, or null when none arrived.
			if (stat.optString("i").equals(statID)) {
				return stat;
			}
		}
		return null;
	}
}
