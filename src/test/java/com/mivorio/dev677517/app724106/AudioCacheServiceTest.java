/*
 * Robolectric tests of AudioCacheService against a local TestStation that serves tone.mp3. setUp
 * creates the service, gives it a cache key and drains the work that starts, then clears the
 * recorded broadcasts so each test sees only its own. tearDown unregisters the key so the static
 * cache registry doesn't carry a map into the next test. download drives the service through
 * onStartCommand and returns the list Host.runStartedServices gives back.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private static final String EXTRA = "com.mivorio.dev677517.app724106.extra.";
	private static final String KEY = "audio_cache.dat";

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Listens for the cache's broadcasts under this action prefix with the listed names.
	 */
	private final Broadcasts broadcasts = new Broadcasts("com.mivorio.dev677517.app724106.AudioCache.broadcast.", "DOWNLOADING",
			"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
	private StationServer station;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService cache;
	private String uri;

	@Before
	public void setUp() throws Exception
	{
		station = TestStation.start();
		uri = station.getUrl() + "/tone.mp3";
		controller = Robolectric.buildService(AudioCacheService.class).create();
		cache = controller.get();
		// Sets the key the cache map is stored under, the same KEY the other tests unregister and
		// delete.
		cache.setCurrentKey(KEY);
		Host.runStartedServices();
		broadcasts.received.clear();
	}

	@After
	public void tearDown()
	{
		station.stop();
		AudioCacheService.registerCache(KEY, null);
	}

	private List<Intent> download(String uri) throws Exception
	{
		Intent intent = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		intent.putExtra(EXTRA + "FROM_URI", uri);
		// AUTOPLAY false, so a download doesn't also start playback.
		intent.putExtra(EXTRA + "AUTOPLAY", false);
		cache.onStartCommand(intent, 0, 1);
		return Host.runStartedServices();
	}

	@Test
	public void aDownloadLandsInTheCacheFolder() throws Exception
	{
		download(uri);

		// A first download reports progress, completion and the map being saved, in that order.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.names());
		File file = new File(cache.getFilePath(uri));
		assertEquals(new File(context.getFilesDir(), "audio_cache"), file.getParentFile());
		// The kept file's size equals the served tone's length.
		assertEquals(TestStation.TONE.length(), file.length());
		assertTrue(cache.isCached(uri));
		assertEquals(file.getPath(), AudioCacheService.findCachedFile(uri));
		assertTrue(shadowOf(cache).isForegroundStopped());

		download(uri);
		// A repeat download adds a fourth broadcast, ALREADY_IN_CACHE, and the service still
		// leaves the foreground.
		assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(3));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void theMapOutlivesTheServiceAndTakesInOlderFiles() throws Exception
	{
		download(uri);
		Intent save = new Intent("com.mivorio.dev677517.app724106.AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class);
		cache.onStartCommand(save, 0, 2);
		Host.runStartedServices();
		// Destroying the service and unregistering the key leaves only the saved file, so the next
		// service must read the map back from storage.
		controller.destroy();
		AudioCacheService.registerCache(KEY, null);

		AudioCacheMap older = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		older.setFilePath("http://example.invalid/old.mp3", "old.mp3");
		older.setCached("http://example.invalid/old.mp3", true);
		// An older map, written under another file name, holds one cached entry with a relative
		// file name.
		older.write(context, "Audio243525_cache.dat");

		AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
		next.setCurrentKey(KEY);
		Host.runStartedServices();
		assertTrue(next.isCached(uri));

		// Merging keeps the current entries and adds the older one, with its relative name
		// resolved against the cache directory.
		next.loadAndMerge("Audio243525_cache.dat");
		Host.runStartedServices();
		assertTrue(next.isCached(uri));
		assertTrue(next.isCached("http://example.invalid/old.mp3"));
		assertEquals(new File(next.getCacheDirectory(), "old.mp3").getPath(), next.getFilePath("old.mp3"));
	}

	@Test
	public void aDownloadMadeBeforeTheFirstKeyIsKept() throws Exception
	{
		controller.destroy();
		AudioCacheService.registerCache(KEY, null);
		// Deleting the stored map makes the next service start with nothing on disk.
		new File(context.getFilesDir(), KEY).delete();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		download(uri);
		// The key arrives only after the download has finished, and the download must survive the
		// switch.
		cache.setCurrentKey(KEY);
		Host.runStartedServices();

		assertTrue(cache.isCached(uri));
	}

	@Test
	public void failedDownloadsReportTheirMessage() throws Exception
	{
		// A loopback URL at port 1, where the test expects the connection to fail.
		String failing = "http://127.0.0.1:1/closed.mp3";
		download(failing);

		Intent error = broadcasts.received.stream().filter(i -> i.getAction().endsWith("ERROR")).findFirst().get();
		// The ERROR broadcast names the failed URI and carries a non-empty message, and the item
		// is left in state ERROR.
		assertEquals(failing, error.getStringExtra(EXTRA + "FILE"));
		assertFalse(error.getStringExtra(EXTRA + "ERROR_MESSAGE").isEmpty());
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(failing).state);
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void noNetworkRefusesADownload() throws Exception
	{
		// No active network.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		assertFalse(cache.download(uri));
		// The download is refused both when called directly and when started by intent, with
		// nothing started and nothing broadcast.
		assertTrue(download(uri).isEmpty());
		assertTrue(broadcasts.names().isEmpty());
	}
}
