/*
 * Robolectric tests of VelteViaImpl's ad-unit side, driven by a local AdServer. Each test declares
 * units with adUnit, starts the SDK and waits with await until loading settles. It then checks
 * callbacks, placement status, the batch URLs and request lines the server saw, and the stats it
 * received. Tests that call newProcess and start again check what carries over into the next run:
 * the last run's data, permanent ad data and queued stats.
 */
package com.veltevia.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import adserver.AdServer;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.veltevia.ads.enums.AssetType;
import com.veltevia.ads.enums.SupportedPlacementStatEvent;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AdsTest extends SdkTestBase {
	/**
	 * Concurrent because await polls it while callbacks may arrive from background work.
	 */
	private final Map<String, Object> answers = new ConcurrentHashMap<String, Object>();

	private IVelteViaCallback record(final String key) {
		return new IVelteViaCallback() {
			@Override
			public void adDataCallback(VelteViaAdData adData, String placementID) {
				// ConcurrentHashMap rejects null values, so a null answer is stored as the string
				// null.
				answers.put(key, adData == null ? "null" : adData);
			}
		};
	}

	/**
	 * Waits only until loading is over, whatever its outcome, so callers still assert the final
	 * status themselves.
	 */
	private void awaitLoaded(String placement) throws Exception {
		await(() -> impl.getAdDataStatus(placement) != AssetAvailability.LOADING);
	}

	@Test
	public void getAdGivesEachAssetTypeAndAnswersCallsMadeWhileLoading() throws Exception {
		byte[] sound = "ID3 sound".getBytes();
		byte[] bytes = { 1, 2, 3, 4 };
		adUnit("u1", "banner", AssetType.PNG, png(32, 24));
		adUnit("u2", "jingle", AssetType.MP3, sound);
		adUnit("u3", "blob", AssetType.BYTES, bytes);
		start();
		// Right after start, and before any await, the placement is still LOADING; the getAd calls
		// below are made in that state and must each still be answered.
		assertEquals(AssetAvailability.LOADING, impl.getAdDataStatus("banner"));
		impl.getAd("banner", record("banner"));
		impl.getAd("jingle", record("jingle"));
		impl.getAd("blob", record("blob"));
		// A placement with no unit is answered with null rather than left waiting, which makes
		// four answers in all.
		impl.getAd("nothing", record("nothing"));
		await(() -> answers.size() == 4);

		Bitmap bitmap = (Bitmap) ((VelteViaAdData) answers.get("banner")).getAsset();
		assertEquals(32, bitmap.getWidth());
		VelteViaAdData mp3 = (VelteViaAdData) answers.get("jingle");
		assertEquals(AssetType.MP3, mp3.getAssetType());
		// An MP3 asset is a file path, and the file holds exactly the served bytes.
		assertEquals(sound.length, new File((String) mp3.getAsset()).length());
		assertArrayEquals(bytes, (byte[]) ((VelteViaAdData) answers.get("blob")).getAsset());
		assertEquals("null", answers.get("nothing"));
		assertEquals(AssetAvailability.READY, impl.getAdDataStatus("banner"));
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getAdDataStatus("nothing"));
		assertEquals(32, ((Bitmap) impl.getAdDataSynchronous("banner").getAsset()).getWidth());
		assertNull(impl.getAdDataSynchronous("nothing"));

		await(() -> receivedStat("-1") != null);
		assertEquals(1, receivedStat("-1").getLong("h"));
	}

	@Test
	public void onStartLoadsOneBatchForTheUserAndDropsUnitsOutsideTheirWindow() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		// Window edges: u2 ended a minute ago and u3 starts in ten minutes, so neither is expected
		// to become available, unlike banner.
		adUnit("u2", "expired", AssetType.PNG, png(8, 8)).put("e", now() - 60);
		adUnit("u3", "upcoming", AssetType.PNG, png(8, 8)).put("b", now() + 600);
		// The operator string 310260 is expected in the batch URL split after three digits, as
		// c=310_260.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
		start();
		awaitLoaded("banner");

		// One batch request covers the whole start, not one request per placement.
		assertEquals(1, server.batchUrls().size());
		String url = server.batchUrls().get(0);
		String adID = AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
		// Each listed parameter must appear in the URL; the i value is compared with the ID that
		// AdvertisingIdClient reports for this activity.
		for (String part : Arrays.asList("a=app42", "&d=2", "&e=25", "&l=en", "&c=310_260", "&i=" + adID, "&x=1")) {
			assertTrue(url, url.contains(part));
		}
		assertEquals(Arrays.asList("z=6", "z=0"), server.lines());
		await(() -> impl.getAdDataStatus("banner") == AssetAvailability.READY);
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getAdDataStatus("expired"));
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getAdDataStatus("upcoming"));
	}

	@Test
	public void reloadWhenDueTellsUpdateListenersUntilRemoved() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		start();
		await(() -> impl.getAdDataStatus("banner") == AssetAvailability.READY);
		final List<Object> updates = new CopyOnWriteArrayList<Object>();
		IVelteViaPlacementUpdateListener listener = new IVelteViaPlacementUpdateListener() {
			@Override
			public void placementUpdated(String placementID, VelteViaAdData adData) {
				updates.add(placementID + ":" + adData.getAdUnit().getUniqueID());
			}
		};
		impl.addUpdateListener(listener, "banner", activity.hashCode());

		// The next update time has not passed yet, so a second onStart makes no new batch request.
		impl.onStart(activity);
		assertEquals("not due yet", 1, server.batchUrls().size());

		// Clearing the next update time makes the following onStart reload, and the listener then
		// hears banner with unit u1.
		impl.reset_nextUpdate__FOR_TEST();
		impl.onStart(activity);
		await(() -> updates.size() == 1);
		assertEquals("banner:u1", updates.get(0));
		assertEquals(2, server.batchUrls().size());

		// After the listener is removed, a third reload still happens and two more seconds of
		// looper time pass, yet no further update arrives.
		impl.removeUpdateListener(listener, "banner", activity.hashCode());
		impl.reset_nextUpdate__FOR_TEST();
		impl.onStart(activity);
		await(() -> server.batchUrls().size() == 3);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, updates.size());
	}

	@Test
	public void failedBatchIsTriedThreeTimesThenLastRunsArchiveServes() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(16, 16));
		// plain has no custom data d, which checks that such a unit is still served in the failing
		// run below.
		adUnit("u2", "plain", AssetType.PNG, png(10, 10)).remove("d");
		flow("f1", "reward", "300x250", "image");
		start();
		await(() -> impl.getAdDataStatus("banner") == AssetAvailability.READY);
		await(() -> impl.getEngagementFlowStatus("reward") == AssetAvailability.READY);
		impl.onStop(activity);

		server.setFailing(true);
		newProcess(null);
		start();
		awaitLoaded("banner");
		// One batch from the first run plus three attempts from the failing run.
		assertEquals(1 + 3, server.batchUrls().size());
		impl.getAd("banner", record("banner"));
		await(() -> answers.containsKey("banner"));
		// With every request failing, the 16-pixel banner still comes back, so it can only come
		// from the earlier run.
		assertEquals(16, ((Bitmap) ((VelteViaAdData) answers.get("banner")).getAsset()).getWidth());
		impl.getAd("plain", record("plain"));
		await(() -> answers.containsKey("plain"));
		assertEquals(10, ((Bitmap) ((VelteViaAdData) answers.get("plain")).getAsset()).getWidth());
		await(() -> impl.getEngagementFlowStatus("reward") == AssetAvailability.READY);
	}

	@Test
	public void failedLoadWithNoArchiveIsUnavailableAndReloadsAtTheNextStart() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		flow("f1", "reward", "300x250", "image");
		server.setFailing(true);
		start();
		awaitLoaded("banner");
		// A failed load with nothing from before leaves the placement UNAVAILABLE rather than
		// LOADING.
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getAdDataStatus("banner"));
		await(() -> impl.getEngagementFlowStatus("reward") == AssetAvailability.UNAVAILABLE);

		server.setFailing(false);
		// With the server answering again, the next onStart loads without any reset of the update
		// time.
		impl.onStart(activity);
		await(() -> impl.getAdDataStatus("banner") == AssetAvailability.READY);
		await(() -> impl.getEngagementFlowStatus("reward") == AssetAvailability.READY);
	}

	@Test
	public void assetsWaitForDownloadAssets() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		// With autodownload set to 0, assets stay NOT_LOADED after the batch until downloadAssets
		// is called.
		start("velteviaAdObjectAssetsAutodownload", "0");
		awaitLoaded("banner");
		assertEquals(AssetAvailability.NOT_LOADED, impl.getAdDataStatus("banner"));
		impl.downloadAssets();
		await(() -> impl.getAdDataStatus("banner") == AssetAvailability.READY);
	}

	@Test
	public void anOfflineDownloadGivesUp() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		adUnit("u2", "jingle", AssetType.MP3, "ID3".getBytes());
		start("velteviaAdObjectAssetsAutodownload", "0");
		awaitLoaded("banner");

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile is marked disconnected before the download, so both units end UNAVAILABLE and
		// getAd answers null instead of waiting.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		impl.downloadAssets();
		impl.getAd("banner", record("banner"));
		await(() -> answers.containsKey("banner"));
		assertEquals("null", answers.get("banner"));
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getAdDataStatus("banner"));
		assertEquals(AssetAvailability.UNAVAILABLE, impl.getAdDataStatus("jingle"));
	}

	@Test
	public void permanentAdDataComesFromTheServerOnceThenFromDisk() throws Exception {
		// a permanent unit is outside the placements' time window
		adUnit("perm1", "gift", AssetType.PNG, png(12, 12)).put("e", now() - 60);
		start();
		impl.getPermanentAdData("perm1", record("first"));
		await(() -> answers.containsKey("first"));
		assertEquals(12, ((Bitmap) ((VelteViaAdData) answers.get("first")).getAsset()).getWidth());
		// The permanent unit is fetched on its own by ID, which shows up as its own request line
		// on the server.
		assertTrue(server.lines().contains("z=5&i=perm1"));

		// In the second run the server fails, yet the same 12-pixel bitmap returns, so it was kept
		// from the first fetch.
		server.setFailing(true);
		newProcess(null);
		start();
		impl.getPermanentAdData("perm1", record("again"));
		await(() -> answers.containsKey("again"));
		assertEquals(12, ((Bitmap) ((VelteViaAdData) answers.get("again")).getAsset()).getWidth());
	}

	@Test
	public void aFailedPermanentRequestAnswersItsCallerOnce() throws Exception {
		adUnit("perm1", "gift", AssetType.PNG, png(12, 12)).put("e", now() - 60);
		final List<VelteViaAdData> first = new CopyOnWriteArrayList<VelteViaAdData>();
		server.setFailing(true);
		start();
		impl.getPermanentAdData("perm1", new IVelteViaCallback() {
			@Override
			public void adDataCallback(VelteViaAdData adData, String placementID) {
				first.add(adData);
			}
		});
		await(() -> first.size() == 1);
		assertNull(first.get(0));

		server.setFailing(false);
		impl.getPermanentAdData("perm1", record("again"));
		await(() -> answers.containsKey("again"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// A later success must not reach the first callback again: after the second answer and one
		// more second of looper time, that callback still has one entry.
		assertEquals(1, first.size());
	}

	@Test
	public void placementEventsAndRunStatsReachTheServerAndClickOpensTheClickUrl() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		long started = now();
		start();
		awaitLoaded("banner");
		impl.reportSupportedPlacementEvent(SupportedPlacementStatEvent.CLICKED, "banner", 1);
		impl.reportCustomAdEvent("level_up", "banner", 2);
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("http://click.example/u1"), opened.getData());

		impl.onPause(activity);
		long ran = now() - started;
		Thread.sleep(6000); // pauses under five seconds count as the same run
		impl.onResume(activity);
		await(() -> receivedStat("level_up") != null && receivedStat("20000") != null);
		// The CLICKED stat names the unit in a and the placement in m.
		JSONObject clicked = receivedStat(SupportedPlacementStatEvent.CLICKED.getValue());
		assertEquals("u1", clicked.getString("a"));
		assertEquals("banner", clicked.getString("m"));
		assertEquals(2, receivedStat("level_up").getLong("c"));
		assertTrue(receivedStat("20000").has("s"));
		assertTrue(receivedStat("20000").getLong("r") <= ran); // the run, without the pause
	}

	@Test
	public void statsQueuedAtPauseAreRestoredAndSentAtTheNextStart() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		start();
		awaitLoaded("banner");
		impl.reportCustomAdEvent("level_up", "banner", 3);
		impl.onPause(activity);
		// The server stops right after onPause, so the level_up stat can only reach the new server
		// in the next run, with its count of 3 intact.
		server.stop();

		server = new AdServer();
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		newProcess(null);
		start();
		await(() -> receivedStat("level_up") != null);
		assertEquals(3, receivedStat("level_up").getLong("c"));
	}

	@Test
	public void previewFromInitParamsAndFromTheLaunchingIntent() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		adUnit("u2", "jingle", AssetType.MP3, "ID3".getBytes()).put("campaign", "camp7");
		// Preview chosen by an init parameter holding a unit ID; the server then sees a request
		// line naming u1.
		start("velteviaPreviewAdUnitKey", "u1");
		awaitLoaded("banner");
		assertEquals(Arrays.asList("banner"), impl.getPlacementsInPreviewMode());
		assertTrue(server.lines().contains("z=2&i=u1"));

		// Preview chosen by the launching intent's velteviaCampaignID, which matches only u2's
		// campaign, so jingle alone is in preview.
		newProcess(new Intent(Intent.ACTION_VIEW, Uri.parse("game://preview?velteviaCampaignID=camp7")));
		start();
		awaitLoaded("jingle");
		assertEquals(Arrays.asList("jingle"), impl.getPlacementsInPreviewMode());
	}

	@Test
	public void integrationVerificationModeRequestsTheExampleObjectsAndFlagsStats() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		start("velteviaIntegrationVerificationMode", "1");
		awaitLoaded("banner");
		// In this mode the server sees only the z=12 line, in place of the lines the batch test
		// expects.
		assertEquals(Arrays.asList("z=12"), server.lines());
		impl.getAd("banner", record("banner"));
		await(() -> receivedStat("-1") != null);
		assertEquals(1, receivedStat("-1").getLong("e"));

		// an answer with flows and no ad units
		server.stop();
		// A fresh server holding only a flow checks that an answer without ad units still makes
		// the flow READY.
		server = new AdServer();
		flow("f1", "reward", "300x250", "image");
		newProcess(null);
		start("velteviaIntegrationVerificationMode", "1");
		await(() -> impl.getEngagementFlowStatus("reward") == AssetAvailability.READY);
	}

	@Test
	public void initializeListensForNetworkChanges() throws Exception {
		start();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		boolean heard = false;
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// The test passes if any registered receiver's filter matches CONNECTIVITY_ACTION;
			// match returns a negative code when there is no match.
			heard |= receiver.getIntentFilter().match(activity.getContentResolver(), change, false, "test") >= 0;
		}
		assertTrue(heard);
	}

	@Test
	public void memoryCacheLoadsAndUnloadsAdObjectAssets() throws Exception {
		adUnit("u1", "banner", AssetType.PNG, png(8, 8));
		start();
		await(() -> impl.getAdDataStatus("banner") == AssetAvailability.READY);
		// Once READY the assets are not yet in the memory cache; loading them is asynchronous,
		// while unloading takes effect at once.
		assertTrue(impl.adObjectLoaded__FOR_TEST(false, "banner"));
		impl.loadAdObjectAssetsToMemoryCache("banner");
		await(() -> impl.adObjectLoaded__FOR_TEST(true, "banner"));
		impl.unloadAdObjectAssetsFromMemoryCache("banner");
		assertTrue(impl.adObjectLoaded__FOR_TEST(false, "banner"));
	}
}
