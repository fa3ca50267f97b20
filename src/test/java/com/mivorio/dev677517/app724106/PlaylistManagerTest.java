/*
 * Drives the playlist manager services through save, load, expand and cancel, checking their
 * broadcasts, the playlist each holds in static state and the managed playlist AudioService
 * reports. Most tests use Audio243525_PlaylistManager directly; the last runs the same expand,
 * save and load cycle over the other managers, reaching their differently named static accessors
 * through Host.callStatic. Tests that expect expansion to succeed start a StationServer on its
 * default port, which the After method stops; the failing expansion test needs no server to be
 * there.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Unlike the action and broadcast prefixes, this key prefix is the same for every manager.
	 */
	private static final String EXTRA = "com.mivorio.dev677517.app724106.PlaylistManager.extra.";
	/**
	 * Every manager reads and writes this one name in the app's files folder, so the last test
	 * deletes it after each manager.
	 */
	private static final String FILENAME = "Audio243525_playlist.json";

	private StationServer station;

	@After
	public void stopStation()
	{
		if (station != null)
		{
			station.stop();
		}
	}

	private static String prefix(Class<?> manager)
	{
		// Turns Audio243521_PlaylistManager into
		// "com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.", the root of that
		// manager's action and broadcast names.
		return "com.mivorio.dev677517.app724106." + manager.getSimpleName().replace("_", ".") + ".";
	}

	private static Broadcasts broadcasts(Class<?> manager)
	{
		return new Broadcasts(prefix(manager) + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR");
	}

	private static void setCurrent(Class<?> manager, Playlist playlist) throws Exception
	{
		// Finds the manager's static method that takes a Playlist and returns nothing, whatever
		// its name.
		Host.callStatic(manager, void.class, new Class<?>[] { Playlist.class }, playlist);
	}

	/** The screen's seed, built from its arrays as Audio243525 builds it. */
	private static Playlist seed()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		// This name is the id the tests later look up in AudioService and read back as
		// PLAYLIST_ID.
		expander.name = "Audio243525/playlist_4";
		expander.ownerClassName = "com.mivorio.dev677517.app724106.Audio243525";
		return expander.build();
	}

	private static <T extends IntentService> T manager(Class<T> manager)
	{
		return Robolectric.buildIntentService(manager).create().get();
	}

	private static Intent intent(Class<?> manager, String action)
	{
		// The manager tells its work apart by action, and every request names the same FILENAME.
		Intent intent = new Intent(prefix(manager) + "action." + action, null, RuntimeEnvironment.getApplication(), manager);
		intent.putExtra(EXTRA + "FILENAME", FILENAME);
		return intent;
	}

	private static Intent expandIntent(Class<?> manager)
	{
		Intent intent = intent(manager, "EXPAND");
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio243525_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio243525_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio243525_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio243525_track_types);
		return intent;
	}

	private static void save(Playlist playlist)
	{
		// SAVE writes the manager's current playlist, so that is set first.
		Audio243525_PlaylistManager.setCurrentPlaylist(playlist);
		manager(Audio243525_PlaylistManager.class).onHandleIntent(intent(Audio243525_PlaylistManager.class, "SAVE"));
	}

	@Test
	public void saveThenLoadAnswersWithThePlaylist()
	{
		Broadcasts broadcasts = broadcasts(Audio243525_PlaylistManager.class);
		Playlist playlist = seed();
		save(playlist);
		assertEquals(List.of("PLAYLIST_SAVED"), broadcasts.names());

		// Cleared so the playlist afterwards can only have come from the file.
		Audio243525_PlaylistManager.setCurrentPlaylist(null);
		manager(Audio243525_PlaylistManager.class).onHandleIntent(intent(Audio243525_PlaylistManager.class, "LOAD"));

		assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.names());
		assertEquals(playlist.id, broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = Audio243525_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(playlist));
		assertEquals(loaded, AudioService.getManagedPlaylist(playlist.id));
		// FRESH because the file was written moments before.
		assertEquals(PlaylistStatus.FRESH, Audio243525_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void anOldOrMissingFileIsNotLoaded()
	{
		Broadcasts broadcasts = broadcasts(Audio243525_PlaylistManager.class);
		manager(Audio243525_PlaylistManager.class).onHandleIntent(intent(Audio243525_PlaylistManager.class, "LOAD"));
		// No file has been written yet in this test, so LOAD reports NOT_FOUND.
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(0));
		assertEquals("NOT_FOUND", broadcasts.last().getStringExtra(EXTRA + "STATUS"));

		Playlist playlist = seed();
		// The seed is made two days older in milliseconds; the saved timestamp is what makes the
		// next LOAD answer STALE.
		playlist.timestamp -= 2 * 86400000L;
		save(playlist);
		manager(Audio243525_PlaylistManager.class).onHandleIntent(intent(Audio243525_PlaylistManager.class, "LOAD"));
		// Index 2: names are now PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_NOT_LOADED, not
		// collapsed because the repeats are not adjacent.
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(2));
		assertEquals("STALE", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandResolvesTheStationPlaylistAndSaves() throws Exception
	{
		// Serves the app's assets on the default port; the seed's station playlist is fetched from
		// here, and its stream item must resolve to this server's /stream address.
		station = new StationServer(StationServer.DEFAULT_PORT, new File("src/main/assets"), null);
		Broadcasts broadcasts = broadcasts(Audio243525_PlaylistManager.class);
		Audio243525_PlaylistManager.setCurrentPlaylist(seed());
		Intent intent = expandIntent(Audio243525_PlaylistManager.class);
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager(Audio243525_PlaylistManager.class).onHandleIntent(intent);

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
		Playlist expanded = Audio243525_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("http://127.0.0.1:8765/stream", expanded.getUri(3));
		// The fourth item, the stream, must be typed as live.
		assertTrue(expanded.getItem(3).type.isLiveStream());
		assertEquals("com.mivorio.dev677517.app724106.Audio243525", expanded.ownerClassName);
		assertEquals(expanded, AudioService.getManagedPlaylist(expanded.id));
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), FILENAME).isFile());
	}

	@Test
	public void aStationPlaylistThatCannotBeFetchedIsAnExpansionError()
	{
		Broadcasts broadcasts = broadcasts(Audio243525_PlaylistManager.class);
		Audio243525_PlaylistManager.setCurrentPlaylist(seed());
		// No station runs here, so the fetch fails and the only broadcast is ERROR with
		// ERROR_EXPANDING.
		manager(Audio243525_PlaylistManager.class).onHandleIntent(expandIntent(Audio243525_PlaylistManager.class));

		assertEquals(List.of("ERROR"), broadcasts.names());
		assertEquals("ERROR_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelEndsARunningExpansion() throws Exception
	{
		Broadcasts broadcasts = broadcasts(Audio243525_PlaylistManager.class);
		Audio243525_PlaylistManager.setCurrentPlaylist(seed());
		Audio243525_PlaylistManager manager = manager(Audio243525_PlaylistManager.class);
		// A station that takes the request and never answers.
		try (ServerSocket silentStation = new ServerSocket(StationServer.DEFAULT_PORT))
		{
			Thread worker = new Thread(() -> manager.onHandleIntent(expandIntent(Audio243525_PlaylistManager.class)));
			worker.start();
			// accept blocks until the worker has connected.
			try (Socket request = silentStation.accept())
			{
				// The request has arrived: the manager now waits for the answer.
				request.getInputStream().read();
				// The cancel comes from the test thread while the worker is still blocked on the
				// answer.
				manager.onStartCommand(intent(Audio243525_PlaylistManager.class, "CANCEL"), 0, 2);
				worker.join(10000);
			}
		}

		// A single ERROR and no PLAYLIST_EXPANDED: the cancel ended the expansion.
		assertEquals(List.of("ERROR"), broadcasts.names());
		assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void aCancelBeforeAnExpansionIsReportedOnce() throws Exception
	{
		Broadcasts broadcasts = broadcasts(Audio243521_PlaylistManager.class);
		Audio243521_PlaylistManager.setPlaylist(seed());
		Audio243521_PlaylistManager manager = manager(Audio243521_PlaylistManager.class);
		// The cancel arrives before any expansion, and the expansion that follows must end at
		// once.
		manager.onStartCommand(intent(Audio243521_PlaylistManager.class, "CANCEL"), 0, 1);
		manager.onHandleIntent(expandIntent(Audio243521_PlaylistManager.class));

		assertEquals("CANCELLED_EXPANDING", broadcasts.last().getStringExtra(EXTRA + "STATUS"));
		// received counts raw intents, so this confirms one broadcast rather than a collapsed run.
		assertEquals(1, broadcasts.received.size());
	}

	@Test
	public void everyManagerLoadsAndExpands() throws Exception
	{
		station = new StationServer(StationServer.DEFAULT_PORT, new File("src/main/assets"), null);
		for (Class<? extends IntentService> manager : List.of(Audio243518_PlaylistManager.class, Audio243521_PlaylistManager.class,
				Audio243523_PlaylistManager.class, Audio243524_PlaylistManager.class, Audio243528_PlaylistManager.class))
		{
			Broadcasts broadcasts = broadcasts(manager);
			setCurrent(manager, seed());
			Intent expand = expandIntent(manager);
			expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			Host.handle(manager, expand);
			// The static getter taking nothing and returning Playlist is found the same way; after
			// expanding, it must equal the playlist AudioService manages under the seed's id.
			assertEquals(manager.getSimpleName(), Host.callStatic(manager, Playlist.class, new Class<?>[0]),
					AudioService.getManagedPlaylist("Audio243525/playlist_4"));
			setCurrent(manager, null);
			Host.handle(manager, intent(manager, "LOAD"));

			assertEquals(manager.getSimpleName(), List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.names());
			assertEquals("Audio243525/playlist_4", broadcasts.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
			// Deletes the shared file so the next manager's LOAD can only succeed from its own
			// SAVE.
			new File(RuntimeEnvironment.getApplication().getFilesDir(), FILENAME).delete();
		}
	}
}
