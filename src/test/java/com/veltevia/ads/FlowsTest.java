/*
 * Robolectric tests of engagement flows in VelteViaImpl. Each test declares flows with flow,
 * starts the SDK and waits for a placement's flow status to settle. It then starts the flow into
 * the host activity's content view and drives it by clicking views found by tag. Closes are
 * recorded through onClose, and canvas stats are looked up on the server. Further tests cover time
 * and network rules, an impression cap, failed asset downloads, memory caching, save and restore
 * across activity destruction, and the deprecated callback API.
 */
package com.veltevia.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.veltevia.ads.deprecated.IVelteViaCallback_Deprecated;
import com.veltevia.ads.enums.EngagementFlowStatEvent;
import com.veltevia.ads.models.VelteViaEngagementFlow;
import com.veltevia.ads.ui.EngagementCanvas;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FlowsTest extends SdkTestBase {
	private final List<String> closes = new CopyOnWriteArrayList<String>();

	/**
	 * Records each close as flowID:success, so assertions compare closes.toString() with strings
	 * such as [f1:true].
	 */
	private final IVelteViaEngagementFlowCloseCallback onClose = new IVelteViaEngagementFlowCloseCallback() {
		@Override
		public void onFlowClose(EngagementFlowDescriptor descriptor, boolean success) {
			closes.add(descriptor.getFlowID() + ":" + success);
		}
	};

	private ViewGroup content() {
		// The host's own view is the first child of android.R.id.content; flows are started into
		// it, so after a close it has zero children.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void awaitStatus(String placement, AssetAvailability status) throws Exception {
		await(() -> impl.getEngagementFlowStatus(placement) == status);
	}

	private View shown(String tag) {
		// Searches the flow's view, the first child of the host view, and returns null when no
		// view has the tag.
		return content().getChildAt(0).findViewWithTag(tag);
	}

	private JSONObject canvasStat(EngagementFlowStatEvent event, String canvasID) {
		for (JSONObject stat : server.stats()) {
			// Returns the first stat whose i equals the event's value and whose a equals the
			// canvas ID, such as f1_c0, or null if none has arrived yet.
			if (stat.optString("i").equals(event.getValue()) && stat.optString("a").equals(canvasID)) {
				return stat;
			}
		}
		return null;
	}

	@Test
	public void imageFlowStartsInTheHostViewAndATapOnTheAdEndsItWithClickThrough() throws Exception {
		flow("f1", "reward", "300x250", "image");
		start();
		// Right after start, before any await, the flow is still LOADING.
		assertEquals(AssetAvailability.LOADING, impl.getEngagementFlowStatus("reward"));
		awaitStatus("reward", AssetAvailability.READY);

		EngagementFlowDescriptor descriptor = impl.startEngagementFlow("reward", onClose, content(), activity);
		assertEquals("f1", descriptor.getFlowID());
		assertEquals("reward", descriptor.getPlacementID());
		assertEquals("gems", descriptor.getCustomData().get("reward"));
		ImageButton ad = (ImageButton) shown("ad_asset");
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.VISIBLE, shown("close_btn").getVisibility());

		// One tap on the ad removes the view at once, calls onClose with true and opens the canvas
		// click URL. The view, click-through and success stats follow asynchronously.
		ad.performClick();
		assertEquals(0, content().getChildCount());
		assertEquals("[f1:true]", closes.toString());
		assertEquals(Uri.parse("http://click.example/f1_c0"),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
		await(() -> canvasStat(EngagementFlowStatEvent.CANVAS_CLICK_THROUGH, "f1_c0") != null);
		assertEquals("f1", canvasStat(EngagementFlowStatEvent.CANVAS_VIEW, "f1_c0").getString("f"));
		assertNotNull(canvasStat(EngagementFlowStatEvent.CANVAS_SUCCESS, "f1_c0"));
	}

	@Test
	public void imageVideoAndWebCanvasesFollowInTurnAndTheCloseButtonEndsTheFlow() throws Exception {
		// Three canvases in order: a tap on the image advances to the video, and the video's
		// completion advances to the web view.
		flow("f2", "story", "640x480_header", "image", "video", "web_view");
		start();
		awaitStatus("story", AssetAvailability.READY);
		impl.startEngagementFlow("story", onClose, content(), activity);
		assertEquals(View.VISIBLE, shown("header_asset").getVisibility());
		shown("ad_asset").performClick();

		VideoView video = (VideoView) shown("ad_video_view");
		// Calls the completion listener directly with a null player, as if playback had ended.
		shadowOf(video).getOnCompletionListener().onCompletion((MediaPlayer) null);
		WebView web = (WebView) shown("ad_web");
		assertEquals(View.VISIBLE, web.getVisibility());
		// The web canvas loads a URL under the server's flows path, starting with its canvas ID
		// f2_c2_.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.url() + "/flows/f2_c2_"));
		assertTrue(closes.isEmpty());

		// The close button ends the flow with success false, and the web canvas's exit stat is
		// sent.
		shown("close_btn").performClick();
		assertEquals(0, content().getChildCount());
		assertEquals("[f2:false]", closes.toString());
		await(() -> canvasStat(EngagementFlowStatEvent.CANVAS_EXIT, "f2_c2") != null);
		assertNotNull(canvasStat(EngagementFlowStatEvent.CANVAS_VIEW, "f2_c1"));
	}

	@Test
	public void everyFlowTypeShowsItsLayoutWithAHeaderWhenFramed() throws Exception {
		// Four layouts, each with and without _header; the header view must be visible exactly
		// when the type ends with _header.
		String[] types = { "300x250", "300x250_header", "640x480", "640x480_header", "fullscreen", "fullscreen_header",
				"largest", "largest_header" };
		for (int i = 0; i < types.length; i++) {
			flow("t" + i, "p" + i, types[i], "image");
		}
		start();
		for (int i = 0; i < types.length; i++) {
			awaitStatus("p" + i, AssetAvailability.READY);
			impl.startEngagementFlow("p" + i, onClose, content(), activity);
			View header = shown("header_asset");
			assertEquals(types[i], types[i].endsWith("_header"), header != null && header.getVisibility() == View.VISIBLE);
			assertEquals(types[i], View.VISIBLE, shown("ad_asset").getVisibility());
			// Each flow is closed before the next one starts, so the content view is free again.
			shown("close_btn").performClick();
		}
		assertEquals(types.length, closes.size());
	}

	@Test
	public void flowStatusWaitsForDownloadEngagementFlowAssets() throws Exception {
		flow("f1", "reward", "300x250", "image");
		start("velteviaFlowAssetsAutodownload", "0");
		await(() -> impl.getEngagementFlowStatus("reward") != AssetAvailability.LOADING);
		// With autodownload set to 0, the status settles at NOT_LOADED until
		// downloadEngagementFlowAssets is called.
		assertEquals(AssetAvailability.NOT_LOADED, impl.getEngagementFlowStatus("reward"));
		impl.downloadEngagementFlowAssets();
		awaitStatus("reward", AssetAvailability.READY);
	}

	@Test
	public void aCanvasWhoseAssetCannotBeDownloadedMakesTheFlowUnavailable() throws Exception {
		// Points the canvas's first asset at /missing.png, which the test expects cannot be
		// downloaded.
		flow("f1", "reward", "300x250", "image").getJSONArray("c").getJSONObject(0)
				.put("a", new JSONArray().put(server.url() + "/missing.png").put(""));
		start();
		awaitStatus("reward", AssetAvailability.UNAVAILABLE);
		// An unavailable flow starts as null and adds nothing to the content view.
		assertNull(impl.startEngagementFlow("reward", onClose, content(), activity));
		assertEquals(0, content().getChildCount());
	}

	@Test
	public void impressionCapStopsTheFlowAndItsCountSurvivesOnPause() throws Exception {
		// A cap of one impression per 3600 s, listed after a confetti entry; one completed flow
		// uses it up.
		flow("f1", "reward", "300x250", "image").put("f", new JSONArray().put(new JSONObject("{type:confetti}"))
				.put(new JSONObject("{type:impressions, max:1, timeframe:3600}")));
		start();
		awaitStatus("reward", AssetAvailability.READY);
		impl.startEngagementFlow("reward", onClose, content(), activity);
		shown("ad_asset").performClick();
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getEngagementFlowStatus("reward"));
		impl.onPause(activity);
		impl.onStop(activity);

		// The used impression is kept across pause and stop, so the next run also reports
		// UNAVAILABLE.
		newProcess(null);
		start();
		awaitStatus("reward", AssetAvailability.UNAVAILABLE);
		assertNull(impl.startEngagementFlow("reward", onClose, content(), activity));
	}

	@Test
	public void aFullscreenFlowStartedInPortraitKeepsItsLandscapeAssetWhole() throws Exception {
		flow("f1", "reward", "fullscreen", "image");
		byte[] landscape = png(400, 300);
		server.putAsset("/flows/f1_c0_2", landscape);
		start();
		awaitStatus("reward", AssetAvailability.READY);
		impl.startEngagementFlow("reward", onClose, content(), activity);
		// Started in portrait, the flow caches the 400x300 image served at /flows/f1_c0_2 byte for
		// byte as f1_c0_alternate.png in the velteVia_flows directory.
		File cached = new File(RuntimeEnvironment.getApplication().getDir("velteVia_flows", 0), "f1_c0_alternate.png");
		assertArrayEquals(landscape, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void restoringAFlowThatCouldNotBeLoadedAgainGivesNoFlow() throws Exception {
		JSONObject canvas = flow("f1", "reward", "300x250", "image").getJSONArray("c").getJSONObject(0);
		start();
		awaitStatus("reward", AssetAvailability.READY);
		impl.startEngagementFlow("reward", onClose, content(), activity);
		Bundle saved = new Bundle();
		// Saves the running flow's state for the restore attempted in the next run.
		impl.onSaveInstanceState(saved, activity);

		// the next run gets a new version of the canvas, its asset gone
		canvas.put("v", "2").put("a", new JSONArray().put(server.url() + "/missing.png").put(""));
		newProcess(null);
		start();
		awaitStatus("reward", AssetAvailability.UNAVAILABLE);
		final List<String> restored = new CopyOnWriteArrayList<String>();
		// The deprecated restore callback is still answered exactly once, with null, because the
		// flow could not be loaded again.
		impl.onRestoreInstanceState(saved, activity, new IVelteViaCallback_Deprecated() {
			@Override
			public void startEngagementFlowCallback(VelteViaEngagementFlow flow, String placementID) {
			}

			@Override
			public void restoreEngagementFlowCallback(VelteViaEngagementFlow flow, String placementID) {
				restored.add(flow == null ? "none" : "flow");
			}
		});
		await(() -> restored.size() == 1);
		assertEquals("[none]", restored.toString());
	}

	@Test
	public void timeAndNetworkRulesDecideWhetherAFlowMayStart() throws Exception {
		JSONArray everyHour = new JSONArray();
		for (int day = 0; day < 7; day++) {
			for (int hour = 0; hour < 24; hour++) {
				everyHour.put(day + "-" + hour);
			}
		}
		Calendar local = Calendar.getInstance();
		// Calendar counts Sunday as 1 through Saturday as 7; adding 5 mod 7 makes Monday 0 and
		// Sunday 6, so Wednesday, which is 4, gives 2.
		int serverDay = (local.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		int hour = local.get(Calendar.HOUR_OF_DAY);
		// always-blocked lists all 168 day-hour slots; the two later time rules list only the
		// current slot or the next one, with the hour wrapping from 23 to 0.
		rule("always-blocked", new JSONObject().put("type", "time").put("z", "p").put("y", everyHour));
		rule("blocked-now-here", new JSONObject().put("type", "time").put("z", "u").put("y", new JSONArray().put(serverDay + "-" + hour)));
		rule("blocked-later-here", new JSONObject().put("type", "time").put("z", "u").put("y", new JSONArray().put(serverDay + "-" + (hour + 1) % 24)));
		rule("wifi-only", new JSONObject("{type:reqnet, n:[wifi]}"));
		rule("cell-only", new JSONObject("{type:reqnet, n:[cell]}"));
		rule("offline-only", new JSONObject("{type:reqnet, n:[none]}"));
		start();
		// In this environment cell-only and blocked-later-here are expected to become READY, while
		// the rest must end UNAVAILABLE and start as null.
		for (String allowed : new String[] { "cell-only", "blocked-later-here" }) {
			awaitStatus(allowed, AssetAvailability.READY);
		}
		for (String blocked : new String[] { "always-blocked", "blocked-now-here", "wifi-only", "offline-only" }) {
			awaitStatus(blocked, AssetAvailability.UNAVAILABLE);
			assertNull(blocked, impl.startEngagementFlow(blocked, onClose, content(), activity));
		}
	}

	private void rule(String placement, JSONObject rule) throws Exception {
		flow(placement, placement, "300x250", "image").put("f", new JSONArray().put(rule));
	}

	@Test
	public void forceCloseEndsTheRunningFlowWithoutSuccess() throws Exception {
		flow("f1", "reward", "300x250", "image");
		start();
		awaitStatus("reward", AssetAvailability.READY);
		impl.startEngagementFlow("reward", onClose, content(), activity);
		// A forced close removes the view, calls onClose with false and leaves no active flow for
		// the activity.
		impl.forceCloseEngagementFlow(activity);
		assertEquals(0, content().getChildCount());
		assertEquals("[f1:false]", closes.toString());
		assertNull(impl.getActiveFlow__FOR_TEST(activity));
	}

	@Test
	public void deprecatedGetEngagementFlowHandsTheFlowToItsCallback() throws Exception {
		flow("f1", "reward", "300x250", "image");
		start();
		final List<VelteViaEngagementFlow> flows = new CopyOnWriteArrayList<VelteViaEngagementFlow>();
		impl.getEngagementFlow("reward", new IVelteViaCallback_Deprecated() {
			@Override
			public void startEngagementFlowCallback(VelteViaEngagementFlow flow, String placementID) {
				flows.add(flow);
			}

			@Override
			public void restoreEngagementFlowCallback(VelteViaEngagementFlow flow, String placementID) {
			}
		});
		await(() -> flows.size() == 1);
		// The deprecated flow is started by hand; its close callback returns true to unregister
		// itself.
		flows.get(0).startFlow(content(), new IVelteViaFlowCloseCallback() {
			@Override
			public boolean onFlowClose(VelteViaEngagementFlow flow, boolean success) {
				closes.add(flow.GetEngagementFlowDescriptor().getFlowID() + ":" + success);
				return true;
			}
		});
		shown("ad_asset").performClick();
		assertEquals("[f1:true]", closes.toString());
	}

	@Test
	public void memoryCacheLoadsAndUnloadsFlowAssets() throws Exception {
		flow("f1", "reward", "300x250", "image");
		// With flowAssetsUseMemCaching set to 0, flow assets stay out of memory after READY until
		// they are loaded; unloading takes effect at once.
		start("flowAssetsUseMemCaching", "0");
		awaitStatus("reward", AssetAvailability.READY);
		assertTrue(impl.engagementFlowAssetsLoaded__FOR_TEST(false, "reward"));
		impl.loadEngagementFlowAssetsToMemoryCache("reward");
		await(() -> impl.engagementFlowAssetsLoaded__FOR_TEST(true, "reward"));
		impl.unloadEngagementFlowAssetsFromMemoryCache("reward");
		assertTrue(impl.engagementFlowAssetsLoaded__FOR_TEST(false, "reward"));
	}

	@Test
	public void pauseStopsTheCanvasTimerAndARestoredFlowResumesAtItsCanvasAfterDestroy() throws Exception {
		flow("f1", "reward", "300x250", "image", "image");
		start();
		awaitStatus("reward", AssetAvailability.READY);
		impl.startEngagementFlow("reward", onClose, content(), activity);
		shown("ad_asset").performClick();
		// Two image canvases: the tap moved the flow to the second, whose private _viewTimer is
		// read by reflection.
		EngagementCanvas second = impl.getActiveFlow__FOR_TEST(activity).getCurrCanvas__FOR_TEST();
		Field timer = EngagementCanvas.class.getDeclaredField("_viewTimer");
		timer.setAccessible(true);
		// onPause clears the canvas's view timer, and onResume sets a new one.
		impl.onPause(activity);
		assertNull(timer.get(second));
		impl.onResume(activity);
		assertNotNull(timer.get(second));

		Bundle saved = new Bundle();
		impl.onSaveInstanceState(saved, activity);
		// onDestroy removes the flow view without calling the close callback; the saved Bundle
		// then lets a new host activity resume at canvas index 1.
		impl.onDestroy(activity);
		assertEquals(0, content().getChildCount());
		assertTrue("destroy calls no callback", closes.isEmpty());

		activity = hostActivity(null);
		// The restore gets the new activity's content view and the close callback, so the tap that
		// follows ends the flow with success.
		impl.onRestoreInstanceState(saved, content(), activity, onClose);
		assertEquals(1, impl.getActiveFlow__FOR_TEST(activity).getCurrCanvasIndex__FOR_TEST());
		shown("ad_asset").performClick();
		assertEquals("[f1:true]", closes.toString());
	}
}
