package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
			answers.add(url);
			answers.add(code);
		}
	};

	private void awaitAnswers(int count) throws InterruptedException
	{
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
	public void aPageThatIsNoStatusPageIsBadHtml() throws Exception
	{
		HttpServer portal = TestStation.startPortal(new AtomicInteger());
		String stream = "http://127.0.0.1:" + portal.getAddress().getPort() + "/stream";
		boolean[] failureRan = new boolean[1];
		try
		{
			new BadHtmlLoader(lookup, () -> failureRan[0] = true).execute(stream);
			awaitAnswers(1);
		}
		finally
		{
			portal.stop(0);
		}

		assertEquals(List.of(stream, BadHtmlLoader.ERROR_BAD_HTML), answers);
		assertTrue(failureRan[0]);
	}

	@Test
	public void anUnreachableServerIsReported() throws Exception
	{
		new BadHtmlLoader(lookup, null).execute("http://127.0.0.1:1/stream");
		awaitAnswers(1);

		assertEquals(List.of("http://127.0.0.1:1/stream", BadHtmlLoader.ERROR_UNREACHABLE), answers);
	}

	@Test
	public void assetAndUrlTagsArriveAsTrackInfo() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio243525/playlist_4/tone.mp3");
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Placeholder tone");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
		String url = "http://127.0.0.1:8765/Audio243525/playlist_4/tone.mp3";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		TrackInfoListener listener = answers::add;

		new AssetInfoLoader(listener).execute(afd);
		awaitAnswers(1);
		new FileInfoLoader(listener).execute(url);
		awaitAnswers(2);
		new FileInfoLoader(listener).execute("http://127.0.0.1:8765/untagged.mp3");
		awaitAnswers(3);

		TrackInfo assetInfo = (TrackInfo) answers.get(0);
		assertEquals("Placeholder tone", assetInfo.title);
		assertEquals("2026", assetInfo.year);
		assertEquals("Mivorio", ((TrackInfo) answers.get(1)).artist);
		assertNull(answers.get(2));
	}
}
