/*
 * Exercises Playlist on its own: moving past either end of the list under each repeat mode,
 * shuffled traversal, and the round trip through PlaylistFileStore together with its failure
 * states. Every test builds its playlist from the Audio243525 resource arrays of the test
 * application, so sizes and indexes follow those arrays.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev677517.app724106.Playlist.AdvanceReason;
import com.mivorio.dev677517.app724106.Playlist.PlaylistRepeatMode;
import com.mivorio.dev677517.app724106.Playlist.PlaylistShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	private Playlist playlist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
				R.array.Audio243525_track_files, R.array.Audio243525_track_titles, R.array.Audio243525_track_descriptions,
				R.array.Audio243525_track_types);
		expander.name = "Audio243525/playlist_4";
		return expander.build();
	}

	@Test
	public void nextAndPreviousAtTheEndsFollowTheRepeatMode()
	{
		Playlist playlist = playlist();
		int last = playlist.size() - 1;

		// Under the starting repeat mode, an ended last track stops there and next returns false,
		// while a manual next wraps to 0 and previous from 0 wraps back to the last.
		playlist.setCurrentIndex(last);
		assertFalse(playlist.next(AdvanceReason.TRACK_ENDED));
		assertEquals(last, playlist.getCurrentIndex());
		assertTrue(playlist.next(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(last, playlist.getCurrentIndex());

		// With ONE_TRACK an ended track repeats at the same index, yet a manual next still moves
		// on, here wrapping to 0.
		playlist.repeatMode = PlaylistRepeatMode.ONE_TRACK;
		assertTrue(playlist.next(AdvanceReason.TRACK_ENDED));
		assertEquals(last, playlist.getCurrentIndex());
		playlist.next(AdvanceReason.MANUAL);
		assertEquals(0, playlist.getCurrentIndex());

		// With ALL_TRACKS the end of the last track wraps to 0 and next returns true.
		playlist.repeatMode = PlaylistRepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(last);
		assertTrue(playlist.next(AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffledPlayVisitsEveryItemOnce()
	{
		Playlist playlist = playlist();
		playlist.shuffleMode = PlaylistShuffleMode.SHUFFLE;
		// shuffle builds the order next follows in SHUFFLE mode; n calls on n items must reach n
		// distinct indexes.
		playlist.shuffle();
		Set<Integer> visited = new HashSet<>();
		for (int i = 0; i < playlist.size(); i++)
		{
			playlist.next(AdvanceReason.MANUAL);
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(playlist.size(), visited.size());
	}

	@Test
	public void theFileStoreKeepsItemsAndModes() throws IOException
	{
		Playlist playlist = playlist();
		playlist.repeatMode = PlaylistRepeatMode.ALL_TRACKS;
		playlist.shuffleMode = PlaylistShuffleMode.SHUFFLE;
		playlist.shuffle();
		// Set after shuffling, so the read-back must keep both this index and the shuffled order.
		playlist.setCurrentIndex(2);
		// Set by hand rather than from the arrays, to show the store writes item details too.
		playlist.getItem(0).artist = "Artist";
		new Playlist.PlaylistFileStore(playlist).save(context, "list.json");

		Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		store.open(context, "list.json");
		// open reads the file; by the time readPlaylist has built the items, store.timestamp must
		// hold the saved value.
		Playlist read = store.readPlaylist(context);

		assertEquals(playlist.timestamp, store.timestamp);
		assertTrue(read.matches(playlist));
		assertTrue(read.hasSameOrder(playlist));
		assertEquals(PlaylistRepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals(PlaylistShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(2, read.getCurrentIndex());
		assertEquals("Artist", read.getItem(0).artist);
		assertEquals("Audio243525/playlist_4", read.folder);
	}

	@Test
	public void theFileStoreReportsMissingBadAndCancelledFiles() throws IOException
	{
		try
		{
			// A missing file already fails in open, with FileNotFoundException.
			new Playlist.PlaylistFileStore().open(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}

		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			// A truncated JSON object: open must throw IOException and leave hasFailed true.
			out.write("{\"timestamp\": ".getBytes());
		}
		Playlist.PlaylistFileStore store = new Playlist.PlaylistFileStore();
		try
		{
			store.open(context, "bad.json");
			fail();
		}
		catch (IOException expected)
		{
			assertTrue(store.hasFailed());
		}

		Playlist.PlaylistFileStore saver = new Playlist.PlaylistFileStore(playlist());
		// A store marked CANCELLED before saving must throw and leave no file behind.
		saver.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
		try
		{
			saver.save(context, "cancelled.json");
			fail();
		}
		catch (IOException expected)
		{
			assertFalse(context.getFileStreamPath("cancelled.json").exists());
		}
	}
}
