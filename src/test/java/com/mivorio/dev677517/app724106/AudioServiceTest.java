/*
 * Robolectric tests of AudioService playback, driven through onStartCommand on the main looper.
 * Every ShadowMediaPlayer reports a 10000 ms track and takes 100 ms to prepare. Each created
 * player's shadow is collected, so tests can count players and inject errors. setUp builds the
 * Audio243525 playlist from resources and hands it to the service. start sends an action with a
 * track index, then idles 200 ms, long enough for preparation.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.mivorio.dev677517.app724106.Playlist.PlaylistRepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String EXTRA = "com.mivorio.dev677517.app724106.extra.";
	private static final int TRACK_MILLISECS = 10000;

	private final Application context = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts("com.mivorio.dev677517.app724106.broadcast.", "STATE_CHANGED",
			"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR");
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// MediaInfo takes duration then preparation delay: every source is 10 s long and prepares
		// after 100 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLISECS, 100));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		service = Robolectric.buildService(AudioService.class).create().get();
		playlist = new Playlist.PlaylistExpander(context).fromResources(context, R.array.Audio243525_track_files,
				R.array.Audio243525_track_titles, R.array.Audio243525_track_descriptions, R.array.Audio243525_track_types).build();
		// The owner class is what the notification's content intent is expected to open.
		playlist.folder = "Audio243525/playlist_4";
		playlist.ownerClassName = Audio243525.class.getName();
		service.setPlaylist(playlist);
	}

	private void start(String action, int index)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		intent.putExtra(EXTRA + "TRACK_INDEX", index);
		service.onStartCommand(intent, 0, 1);
		idle(200);
	}

	private static void idle(long millisecs)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millisecs));
	}

	/** The states broadcast so far, in order. */
	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		// Iterates over a copy, so broadcasts arriving meanwhile can't disturb the loop.
		for (Intent intent : new ArrayList<>(broadcasts.received))
		{
			if (intent.getAction().endsWith("STATE_CHANGED"))
			{
				states.add(intent.getStringExtra(EXTRA + "STATE"));
			}
		}
		return states;
	}

	@Test
	public void playOfAnIndexPreparesAndPlaysThatTrack()
	{
		start(service.getPlayAction(), 1);

		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals("Placeholder tone download", service.getNowPlayingText());
		assertEquals("Placeholder tone download", broadcasts.received.stream()
				.filter(i -> i.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")).findFirst().get().getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals(TRACK_MILLISECS, service.getDuration());
		// Tapping the foreground notification must reopen the owner screen and mark that the
		// screen came from the notification.
		Intent reopen = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Audio243525.class.getName(), reopen.getComponent().getClassName());
		assertTrue(reopen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseThenPlayResumes()
	{
		start(service.getPlayAction(), 0);
		// Index -1 on pause and play addresses whatever track is current.
		start(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		start(service.getPlayAction(), -1);

		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
		// Resuming reuses the paused player instead of preparing a new one.
		assertEquals(1, players.size());
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode()
	{
		int last = playlist.size() - 1;
		start(service.getPlayAction(), last);
		// 10000 ms of playback plus a second of slack; with the default repeat mode, the end of
		// the last track stops the service.
		idle(TRACK_MILLISECS + 1000);
		assertTrue(service.isStopped());

		// ONE_TRACK replays the same last track.
		playlist.repeatMode = PlaylistRepeatMode.ONE_TRACK;
		start(service.getPlayAction(), last);
		idle(TRACK_MILLISECS + 1000);
		assertEquals(last, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ALL_TRACKS wraps from the last track to index 0 when the replay ends.
		service.setRepeatMode(PlaylistRepeatMode.ALL_TRACKS);
		idle(TRACK_MILLISECS);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aFailingStreamIsRetriedThenReported()
	{
		start(service.getPlayAction(), 2);
		// Injects MAX_RETRIES + 1 errors, each on the newest player, with 3000 ms between them so
		// a scheduled retry can create its player.
		for (int i = 0; i <= AudioService.MAX_RETRIES; i++)
		{
			players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			idle(3000);
		}

		// Every retry makes a new player, so the count is the first try plus MAX_RETRIES; the last
		// failure is reported as ERROR and playback stops.
		assertEquals(AudioService.MAX_RETRIES + 1, players.size());
		assertEquals("ERROR", broadcasts.names().get(broadcasts.names().size() - 1));
		assertTrue(broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to play"));
		assertTrue(service.isStopped());
	}

	@Test
	public void downloadThenPlayPlaysOnceTheManagerLoadsThePlaylist()
	{
		playlist.id = "Audio243525/playlist_4";
		Audio243525_PlaylistManager.setCurrentPlaylist(playlist);
		// Run with the SAVE action, the load intent is expected to have the manager store the
		// current playlist to Audio243525_playlist.json before the fresh service exists.
		Robolectric.buildIntentService(Audio243525_PlaylistManager.class).create().get()
				.onHandleIntent(Audio243525_PlaylistManager.createLoadIntent(context, "Audio243525_playlist.json")
						.setAction("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.action.SAVE"));
		// A new service with no playlist, which must obtain it through the manager.
		service = Robolectric.buildService(AudioService.class).create().get();

		Intent play = new Intent("com.mivorio.dev677517.app724106.audio.action.PLAY", null, context, AudioService.class);
		play.putExtra(EXTRA + "TRACK_INDEX", 1);
		play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
		play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio243525_PlaylistManager.getActionPrefix());
		// The PendingIntent lets the service ask the manager to load the playlist it lacks.
		play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio243525_PlaylistManager.createLoadIntent(context, "Audio243525_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		// The load the service started is taken from the recorded started services and run by
		// hand.
		Intent load = shadowOf(context).getNextStartedService();
		Robolectric.buildIntentService(Audio243525_PlaylistManager.class).create().get().onHandleIntent(load);
		idle(200);

		// Once the load is done, the service holds the requested playlist and plays its track 1.
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}
}
