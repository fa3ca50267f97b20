/*
 * Runs the lookups directly, without a screen. Each lookup gets a listener that appends its
 * callbacks to answers, and awaitAnswers waits for them by sleeping and idling the main looper, so
 * the order and the count of the calls can be asserted.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	/** What the lookups called back with, in order. */
	private final List<Object> answers = new ArrayList<>();

	private final BadHtmlLoader.TrackLookupListener lookup = new BadHtmlLoader.TrackLookupListener()
	{
		@Override
		public void onLookupResult(ShoutcastStats stats)
		{
			answers.add(stats);
		}

		@Override
		public void onError(String url, int code)
		{
			// An error adds two entries, the url and then the code, so one error gives answers a
			// size of 2.
			answers.add(url);
			answers.add(code);
		}
	};

	private void awaitAnswers(int count) throws InterruptedException
	{
		// Waits at most 500 rounds of 20 ms, about ten seconds, and returns without failing,
		// leaving the asserts to report a timeout.
		for (int i = 0; (i < 500) && (answers.size() < count); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void theStationsStatusPageGivesItsFigures() throws Exception
	{
		StationServer station = TestStation.start();
		try (InputStream listener = new URL(station.getUrl() + "/stream").openStream())
		{
			// Reading one byte makes sure that the server has counted this listener before the
			// lookup. The status page then reports 1 for current, peak and unique listeners.
			listener.read();
			new BadHtmlLoader(lookup, null).execute(station.getUrl() + "/stream");
			awaitAnswers(1);
		}
		finally
		{
			station.stop();
		}

		ShoutcastStats stats = (ShoutcastStats) answers.get(0);
		assertEquals(1, stats.currentListeners);
		assertEquals(1, stats.status);
		assertEquals(1, stats.peakListeners);
		assertEquals(StationServer.MAX_LISTENERS, stats.maxListeners);
		assertEquals(1, stats.uniqueListeners);
		assertEquals(StationServer.BITRATE_KBPS, stats.bitrate);
		assertEquals("tone", stats.getSongTitle());
		assertEquals(1, answers.size());
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception
	{
		new BadHtmlLoader(lookup, null).execute("http://127.0.0.1:1/stream");
		awaitAnswers(1);

		assertEquals(List.of("http://127.0.0.1:1/stream", BadHtmlLoader.ERROR_UNREACHABLE), answers);
	}

	@Test
	public void anUntaggedFileGivesNoTrackInfo() throws Exception
	{
		new FileInfoLoader(answers::add).execute("http://127.0.0.1:8765/untagged.mp3");
		awaitAnswers(1);

		// The first answer is null, meaning that no track info was found.
		assertNull(answers.get(0));
	}
}
