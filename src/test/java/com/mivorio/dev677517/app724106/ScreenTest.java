/*
 * Runs every player-screen test once for each of the three screen classes. setUp starts the screen
 * through the harness, with the services bound and the sample playlist listed. A test acts as a
 * user would, through clicks, the options menu, row taps, context entries and activity lifecycle
 * steps. Each action is followed by host(), and the test then reads the screen's views and the
 * AudioService state, which the screen and the service both have to agree on.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.mivorio.dev677517.app724106.Playlist.PlaylistRepeatMode;
import com.mivorio.dev677517.app724106.Playlist.PlaylistShuffleMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The player screens' jobs, each through a screen as it starts; one run per screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest extends ScreenHarness
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { Audio243521.class }, { Audio243525.class }, { Audio243528.class } });
	}

	private final Class<? extends MivorioActivity> screen;

	public ScreenTest(Class<? extends MivorioActivity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		start(screen);
	}

	@Test
	public void theScreenStartsAndListsItsPlaylist()
	{
		assertEquals(trackCount(), recycler().getAdapter().getItemCount());
		assertEquals("Placeholder tone", rowTitle(0));
		// The title is "Audio " plus the simple name without its first five letters, so
		// Audio243521 gives "Audio 243521".
		assertEquals("Audio " + screenClass.getSimpleName().substring(5), screen().getTitle().toString());
	}

	@Test
	public void tappingARowPlaysThatTrack() throws Exception
	{
		playRow(1);

		assertTrue(service.isPlaying());
		assertEquals(rowTitle(1), service.getCurrentItem().title);
		assertEquals(rowTitle(1), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen().findViewById(R.id.play).getVisibility());
	}

	@Test
	public void theControlsPlayPauseSkipAndStop() throws Exception
	{
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		// Leaving the screen (Home) and coming back, which binds the service again.
		controller.pause().stop().restart().start().resume();
		host();
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.prev);
		// From index 1, two presses go 1 to 0 and then wrap to the last track, trackCount() - 1.
		click(R.id.prev);
		assertEquals(trackCount() - 1, service.getPlaylist().getCurrentIndex());
		// The options-menu stop and the stop button at 617 must both stop playback.
		menu(R.id.stop);
		assertTrue(service.isStopped());
		click(R.id.play);
		click(R.id.stop);
		assertTrue(service.isStopped());
	}

	@Test
	public void theSeekBarSeeks() throws Exception
	{
		playRow(0);
		SeekBar seekBar = screen().findViewById(R.id.seekbar);
		// Seeks to 4000 ms, which the current-time label shows in minutes and seconds as 0:04.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.getCurrentPosition() >= 4000);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void theModeIndicatorsCycleAndAreRemembered() throws Exception
	{
		// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, as the last
		// check confirms after the rebuild.
		click(R.id.indicator_repeat);
		assertEquals(PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());

		// The screen is destroyed and built again. The modes must come back with the playlist that
		// the play click loads, not from the old screen.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(screenClass).setup();
		host();
		click(R.id.play);
		assertEquals(PlaylistRepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		assertEquals(PlaylistShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(PlaylistRepeatMode.OFF, service.getRepeatMode());
	}

	@Test
	public void theOptionsMenuSharesTheNowPlayingText() throws Exception
	{
		playRow(1);
		menu(R.id.share);

		Intent share = shadowOf(screen()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Row 1 is a remote file, so the share text ends with its uri.
		assertEquals("Listening to Placeholder tone download " + service.getCurrentItem().uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception
	{
		// Calls the manager's static method that takes one Playlist with null before the refresh.
		// Afterwards the manager must report trackCount() tracks again and have written the
		// playlist file.
		Host.callStatic(manager(), void.class, new Class<?>[] { Playlist.class }, (Playlist) null);
		// Audio243521's sample playlist has nothing to expand, so its menu holds no Refresh to show a spinner.
		MenuItem refresh = ((Toolbar) screen().findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
		screen().onOptionsItemSelected((refresh != null) ? refresh : new RoboMenuItem(R.id.refresh));
		// The spinner is checked before host(), while the expansion has not yet run.
		assertTrue("the spinner shows while the expansion runs", (refresh == null) || refresh.isActionViewExpanded());
		host();

		assertTrue((refresh == null) || !refresh.isActionViewExpanded());
		assertEquals(trackCount(), ((Playlist) Host.callStatic(manager(), Playlist.class, new Class<?>[0])).size());
		assertTrue(new File(context.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").isFile());
	}

	@Test
	public void recreatingTheScreenKeepsItsState() throws Exception
	{
		playRow(2);
		controller.recreate();
		host();

		assertEquals(trackCount(), recycler().getAdapter().getItemCount());
		assertEquals(rowTitle(2), text(R.id.track_title));
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void theRowMenuOffersWhatAppliesToTheRow() throws Exception
	{
		List<Integer> remoteFile = rowMenuGroups(1);
		// A remote file that is not playing offers info (6), the three sound kinds (2, 3, 4),
		// download and play (11), download (12) and play (14), but not pause (16).
		assertTrue(remoteFile.toString(), remoteFile.containsAll(List.of(6, 2, 3, 4, 11, 12, 14)));
		assertFalse(remoteFile.contains(16));

		playRow(0);
		List<Integer> playingAsset = rowMenuGroups(0);
		// The playing asset row offers pause, stop and 18 instead of download and play (11).
		assertTrue(playingAsset.containsAll(List.of(6, 16, 17, 18)));
		assertFalse(playingAsset.contains(11));
		// Pause (16) on the playing row, then play (14) on row 2, which moves the playlist index
		// to 2, then stop (17) on that row.
		selectRowEntry(16, 0);
		assertTrue(service.isPaused());
		selectRowEntry(14, 2);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		selectRowEntry(17, 2);
		assertTrue(service.isStopped());
	}
}
