/*
 * Calls FileDownloader's work method directly against one local StationServer shared by the class,
 * checking both the files written and the sequence of local broadcasts. Each test gets a fresh
 * service instance and a temporary folder. The request helper fills the extras the service reads,
 * including an accept header and a list of refused MIME types.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * Prefix of every extra key, in requests and in the broadcasts alike.
	 */
	private static final String EXTRA = "com.mivorio.dev677517.app724106.extra.";
	private static StationServer station;

	/**
	 * Registered as each test instance is built, before setUp creates the service.
	 */
	private final Broadcasts broadcasts = new Broadcasts("com.mivorio.dev677517.app724106.FileDownloader.broadcast.",
			"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
	private FileDownloader downloader;
	private File folder;

	@BeforeClass
	public static void startStation() throws Exception
	{
		station = TestStation.start();
	}

	@AfterClass
	public static void stopStation()
	{
		station.stop();
	}

	@Before
	public void setUp() throws Exception
	{
		downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		folder = Files.createTempDirectory("downloads").toFile();
	}

	private Intent request(String path, File to)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
		intent.putExtra(EXTRA + "FROM_URI", station.getUrl() + path);
		intent.putExtra(EXTRA + "TO_PATH", to.getPath());
		intent.putExtra(EXTRA + "ACCEPT_HEADER", "audio/*");
		// A listed type ends the download in ERROR; the /7.html case relies on text/html being
		// here.
		intent.putStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html")));
		return intent;
	}

	@Test
	public void downloadWritesTheFileAndReportsProgress() throws Exception
	{
		File file = new File(folder, "tone.mp3");
		downloader.onHandleIntent(request("/tone.mp3", file));

		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.names());
		assertArrayEquals(Files.readAllBytes(TestStation.TONE.toPath()), Files.readAllBytes(file.toPath()));
		// The intent before the last is the final PROGRESS, and its TOTAL_BYTES must equal the
		// written file's length.
		assertEquals(file.length(), broadcasts.received.get(broadcasts.received.size() - 2).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		assertEquals(file.getAbsolutePath(), broadcasts.last().getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void aDirectoryAsTargetTakesTheFileNameFromTheUrl()
	{
		// The folder itself is the target, so the file name tone.mp3 has to come from the URL
		// path.
		downloader.onHandleIntent(request("/tone.mp3", folder));

		assertEquals("DOWNLOADED", broadcasts.names().get(2));
		assertTrue(new File(folder, "tone.mp3").isFile());
	}

	@Test
	public void unacceptableTypesAndHttpErrorsEndInErrorWithoutAFile()
	{
		for (String path : new String[] { "/7.html", "/missing.mp3" })
		{
			// Cleared on each pass so the names checked belong to this path only.
			broadcasts.received.clear();
			File file = new File(folder, "out.mp3");
			downloader.onHandleIntent(request(path, file));

			// DOWNLOADING comes before ERROR, so the type or status is checked only once the
			// request is under way.
			assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts.names());
			assertTrue(broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path));
			// No partial file may be left behind after an error.
			assertFalse(file.exists());
		}
	}

	@Test
	public void missingParametersEndInError()
	{
		Intent intent = request("/tone.mp3", folder);
		intent.removeExtra(EXTRA + "TO_PATH");
		downloader.onHandleIntent(intent);

		// Without TO_PATH not even DOWNLOADING is sent: the parameters are checked before any
		// request.
		assertEquals(List.of("ERROR"), broadcasts.names());
		assertEquals("Invalid parameters", broadcasts.last().getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void anExistingFileIsNotFetchedAgainWithoutOverwrite() throws Exception
	{
		File file = new File(folder, "tone.mp3");
		Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Intent intent = request("/tone.mp3", file);
		// With OVERWRITE false and the target present, DOWNLOADED comes at once and the old
		// content stays.
		intent.putExtra(EXTRA + "OVERWRITE", false);
		downloader.onHandleIntent(intent);

		assertEquals(List.of("DOWNLOADED"), broadcasts.names());
		assertEquals("old", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void cancelStopsTheRunningDownloadOnceAndTheQueueGoesOn() throws Exception
	{
		File streamFile = new File(folder, "stream.mp3");
		// The download runs on its own thread, as an IntentService worker would, so the test
		// thread is free to send the cancel.
		Thread worker = new Thread(() -> downloader.onHandleIntent(request("/stream", streamFile)));
		worker.start();
		// Waiting for PROGRESS makes sure the stream is being read when the cancel arrives.
		broadcasts.await("PROGRESS");
		Intent cancel = new Intent("com.mivorio.dev677517.app724106.FileDownloader.action.CANCEL");
		cancel.putExtra(EXTRA + "FROM_URI", station.getUrl() + "/stream");
		// The cancel goes through onStartCommand, which acts at once instead of queuing behind the
		// running download.
		downloader.onStartCommand(cancel, 0, 2);
		// Bounded join; the isAlive check then fails the test instead of leaving it hanging.
		worker.join(10000);

		assertFalse(worker.isAlive());
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED"), broadcasts.names());
		assertFalse(streamFile.exists());

		// The cancel, handled as work, does nothing; the next queued download runs to its end.
		broadcasts.received.clear();
		downloader.onHandleIntent(cancel);
		File file = new File(folder, "tone.mp3");
		downloader.onHandleIntent(request("/tone.mp3", file));
		assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), broadcasts.names());
		assertTrue(file.isFile());
	}
}
