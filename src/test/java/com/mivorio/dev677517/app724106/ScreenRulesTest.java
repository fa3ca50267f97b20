/*
 * Tests rules that differ from one screen to another, so each test starts the one screen it needs
 * instead of running once per screen. The share text's tag order, an empty start with no playlist
 * file, and a screen built while its playlist manager reports that it is expanding are checked
 * through the harness helpers.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The rules the screens' jobs rest on, where a screen has its own way. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest extends ScreenHarness
{
	@Test
	public void sharingATrackNamesItsTagsAndRemoteAddress() throws Exception
	{
		start(Audio243525.class);
		AudioItem item = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1);
		item.album = "Live";
		item.artist = "Band";
		selectRowEntry(4, 1);
		// Audio243525 gives the album before the artist, and a file row adds its uri after the
		// tags.
		assertEquals("Listening to Placeholder tone download (Live, Band) " + item.uri,
				shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		item = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(0);
		item.year = "2026";
		selectRowEntry(4, 0);
		// The asset row adds no uri, and a year alone appears in parentheses.
		assertEquals("Listening to Placeholder tone (2026)", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutAPlaylistTheControlsSaySo() throws Exception
	{
		start(Audio243525.class);
		// The server is stopped before the screen is rebuilt and the saved playlist file is
		// deleted, so the new screen finds neither a saved playlist nor the station.
		station.stop();
		controller.pause().stop().destroy();
		host();
		new File(context.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").delete();
		controller = Robolectric.buildActivity(screenClass).setup();
		host();

		// The adapter may be missing entirely when there is no playlist, which counts as zero
		// rows.
		assertEquals(0, recycler().getAdapter() == null ? 0 : recycler().getAdapter().getItemCount());
		click(R.id.next);
		assertEquals(screen().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aScreenOpenedDuringAnExpansionListsTheManagersPlaylist() throws Exception
	{
		start(Audio243528.class);
		controller.pause().stop().destroy();
		host();
		// The manager is expanding the playlist again, as Refresh has it do.
		context.getSharedPreferences("com.mivorio.dev677517.app724106.Audio243528.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		controller = Robolectric.buildActivity(screenClass).setup();

		assertEquals(trackCount(), recycler().getAdapter().getItemCount());
	}

	@Test
	public void audio243528NamesTheArtistBeforeTheAlbum() throws Exception
	{
		start(Audio243528.class);
		AudioItem item = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1);
		item.album = "Live";
		item.artist = "Band";
		selectRowEntry(4, 1);

		// Audio243528 puts the artist first, the reverse of the test above.
		assertEquals("Listening to Placeholder tone download (Band, Live) " + item.uri,
				shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
