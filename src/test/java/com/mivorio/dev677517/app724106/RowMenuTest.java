/*
 * Runs each row-menu test once for every screen class in screens(), and setUp starts that screen
 * through ScreenHarness.start, so each test begins with the sample playlist listed and the
 * services bound. A test chooses a context-menu entry by its group id and uses the row position as
 * the item id, then checks what follows: dialogs, toasts, default sounds, the player service and
 * the cache. Work done off the main thread is waited for with await, which sleeps and idles the
 * main looper in turns. trackInfo builds on await: it chooses group 6 and waits until the finished
 * info dialog is shown.
 */
package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The row menu's jobs (track info, set as sound, download and cache), over the three screens. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RowMenuTest extends ScreenHarness
{
	/**
	 * Each row is one constructor argument, and the name pattern labels each run with its screen
	 * class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { Audio243521.class }, { Audio243525.class }, { Audio243528.class } });
	}

	private final Class<? extends MivorioActivity> screen;

	public RowMenuTest(Class<? extends MivorioActivity> screen)
	{
		this.screen = screen;
	}

	@Before
	public void setUp() throws Exception
	{
		start(screen);
	}

	/**
	 * Reads the item from the adapter of the measured recycler. Some tests set the returned item's
	 * uri or type before choosing an entry, so they rely on the adapter keeping this same object.
	 */
	private AudioItem item(int position)
	{
		return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
	}

	/** Idles the main looper while background work runs, until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Gives up after 500 rounds of 20 ms, about ten seconds, without failing, so the assertion
		// that follows reports the timeout. Each round idles the main looper after the sleep so
		// that results posted by background threads reach the screen.
		for (int i = 0; (i < 500) && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The track-info dialog's text for a section, or null when the section is hidden. */
	private String section(Dialog dialog, String name)
	{
		// The view id is looked up by name, so "artist" finds artist_text in the app's package. A
		// hidden view gives null instead of its stale text, which is how the tests assert that a
		// section is absent.
		int textId = context.getResources().getIdentifier(name + "_text", "id", context.getPackageName());
		TextView text = dialog.findViewById(textId);
		return (text.getVisibility() == View.VISIBLE) ? text.getText().toString() : null;
	}

	/** The track-info dialog (2), once it shows the track's info. */
	private Dialog trackInfo(int position) throws Exception
	{
		// Group 6 is the track-info entry, so this starts the lookup, and the progress dialog (3)
		// shows while it runs.
		selectRowEntry(6, position);
		// The result is held in a one-element array because the lambda can only assign into an
		// effectively final holder.
		Dialog[] info = new Dialog[1];
		await(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				TextView title = dialog.findViewById(R.id.title_text);
				// A dialog counts only once dialog 3 is no longer managed, which means the lookup
				// has ended. startsWith rather than equals lets a title that has more after the
				// track's title still match.
				info[0] = ((title != null) && title.getText().toString().startsWith(item(position).title)
						&& (shadowOf(screen()).getDialogById(3) == null)) ? dialog : info[0];
			}
			return info[0] != null;
		});
		return info[0];
	}

	/**
	 * Closes the track-info dialog. Robolectric prepares a managed dialog only when it makes it, so
	 * it is removed for the next one to be prepared as Android would.
	 */
	private void close(Dialog info)
	{
		info.dismiss();
		screen().removeDialog(2);
	}

	@Test
	public void trackInfoShowsTheTagsAndTheStationsFigures() throws Exception
	{
		// Robolectric keys a file-descriptor data source by this transform. "asset@" plus the
		// start offset gives the same key when the app opens the same asset again through a new
		// descriptor, so the metadata added here reaches the app's lookup.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = context.getAssets().openFd(service.getPlaylist().folder + "/" + item(0).uri);
		// Row 0, an asset, gets only an artist, and row 1, read by its uri with no headers, gets
		// only an album. Each dialog should therefore show one of these sections and hide the
		// other, as the asserts below check.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(1).uri, new HashMap<>()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");

		Dialog asset = trackInfo(0);
		assertEquals("Placeholder tone", ((TextView) asset.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Mivorio", section(asset, "artist"));
		assertEquals(null, section(asset, "album"));
		assertEquals(item(0).description, section(asset, "description"));
		close(asset);

		Dialog url = trackInfo(1);
		assertEquals("Samples", section(url, "album"));
		assertEquals(null, section(url, "artist"));
		close(url);

		// Row 2 is the live stream served by the harness's station server, so its shoutcast
		// section is built from that server's status page, with a bitrate of BITRATE_KBPS (32).
		Dialog stream = trackInfo(2);
		assertTrue(section(stream, "shoutcast"), section(stream, "shoutcast").contains("Bitrate: " + stationserver.StationServer.BITRATE_KBPS + " kbps"));
		assertTrue(((TextView) stream.findViewById(R.id.title_text)).getText().toString().endsWith("tone"));
	}

	@Test
	public void recreatingTheScreenDuringALookupStillShowsTheTrack() throws Exception
	{
		// The entry is chosen without host(), so the lookup is still pending when recreate()
		// destroys the screen that started it.
		RoboMenuItem entry = new RoboMenuItem(0);
		entry.setGroupId(6);
		screen().onContextItemSelected(entry);
		controller.recreate();
		// Android restores the progress dialog (3) of the recreated screen, which starts the lookup
		// again; Robolectric keeps managed dialogs to itself and restores none, so the test shows it.
		screen().showDialog(3);
		host();
		// The latest dialog has a title view only once the track-info dialog has replaced the
		// progress dialog.
		await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);

		assertEquals(item(0).title, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aBadStatusPageClosesTheProgressAndIsNotAskedAgain() throws Exception
	{
		AtomicInteger requests = new AtomicInteger();
		HttpServer portal = TestStation.startPortal(requests);
		try
		{
			// Row 2 now points at the portal, which answers /7.html with a sign-in page. The
			// lookup finds no status figures there and fails.
			item(2).uri = "http://127.0.0.1:" + portal.getAddress().getPort() + "/stream";
			selectRowEntry(6, 2);
			await(() -> ShadowToast.getTextOfLatestToast() != null);

			assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// The progress dialog (3) is removed; Robolectric's removeDialog does not hide it.
			assertEquals(null, shadowOf(screen()).getDialogById(3));
			// The second request for the info of row 2 must open the dialog without contacting the
			// portal again, which the request count of 1 below proves.
			Dialog info = trackInfo(2);
			assertEquals(item(2).title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
			assertEquals(1, requests.get());
		}
		finally
		{
			// The portal is stopped in finally so that its port is released even when an assertion
			// fails.
			portal.stop(0);
		}
	}

	@Test
	public void anAssetBecomesEachKindOfSoundButAStreamDoesNot() throws Exception
	{
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Checks the precondition before the loop, so a failure points at the setup and not at the
		// app.
		assertTrue(android.provider.Settings.System.canWrite(context));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		for (int group = 1; group <= 3; group++)
		{
			selectRowEntry(group, 0);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[group - 1]);
			assertTrue(String.valueOf(sound), (sound != null) && sound.toString().startsWith("content://media/"));
		}

		// Group 3 (alarm) on the stream row must be refused, with a toast that names the alarm
		// sound.
		selectRowEntry(3, 2);
		assertEquals(context.getString(R.string.unable_to_set_live_stream, context.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}

	private String rowStatus(int position)
	{
		return ((TextView) row(position).findViewById(R.id.row_status)).getText().toString();
	}

	@Test
	public void aDownloadedTrackIsCachedPlayedFromTheCacheAndDeleted() throws Exception
	{
		// Group 12 downloads row 1. host() runs the started download service before the asserts,
		// so the file is already in the cache and the menu offers group 19.
		selectRowEntry(12, 1);
		assertEquals("DOWNLOADED", rowStatus(1));
		File file = new File(cache.getFilePath(item(1).uri));
		assertTrue(file.isFile());
		assertTrue(rowMenuGroups(1).contains(19));

		selectRowEntry(14, 1);
		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		SeekBar seekBar = screen().findViewById(R.id.seekbar);
		// fromUser true makes the screen seek. 4000 ms lies within the 10000 ms that the harness
		// gives every media source.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		selectRowEntry(17, 1);
		selectRowEntry(14, 1);
		assertTrue("a stopped cached track resumes where it stopped", service.getCurrentPosition() >= 4000);
		selectRowEntry(17, 1);
		// Stop (17), then 18, then play: the play now starts below 1000 ms, while stop followed by
		// play at 220-221 resumed at 4000 or later.
		selectRowEntry(18, 1);
		selectRowEntry(14, 1);
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 1000);

		selectRowEntry(19, 1);
		// The file may be deleted off the main thread, so the test waits for it before checking
		// the row and the cache.
		await(() -> !file.exists());
		assertFalse(rowStatus(1).contains("DOWNLOADED"));
		assertFalse(cache.isCached(item(1).uri));
	}

	@Test
	public void downloadAndPlayPlaysOnceTheDownloadIsDone() throws Exception
	{
		// Group 11 both downloads and plays. The test expects playback from the cached copy (not
		// streaming) once host() has run the download.
		selectRowEntry(11, 1);

		assertTrue(cache.isCached(item(1).uri));
		assertTrue(service.isPlaying());
		assertEquals(item(1).uri, service.getCurrentItem().uri);
		assertFalse(service.isStreaming());
	}

	/** Chooses a row menu entry and returns the service intent that it started, not run yet. */
	private android.content.Intent startedBy(int group, int position)
	{
		RoboMenuItem entry = new RoboMenuItem(position);
		entry.setGroupId(group);
		screen().onContextItemSelected(entry);
		return shadowOf(context).getNextStartedService();
	}

	@Test
	public void cancelStopsARunningAndAQueuedDownload() throws Exception
	{
		// Row 2 takes row 1's downloadable file, and row 1 becomes the endless /stream. The first
		// download therefore never finishes by itself and is still running when it is cancelled.
		item(2).uri = item(1).uri;
		item(2).type = item(1).type;
		item(1).uri = station.getUrl() + "/stream";
		// The service is driven directly: onHandleIntent runs on the test's own worker thread, so
		// the test decides when each download runs.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		android.content.Intent running = startedBy(12, 1);
		android.content.Intent queued = startedBy(12, 2);
		Thread worker = new Thread(() -> downloader.onHandleIntent(running));
		worker.start();
		// Only the first intent is being handled, so row 2 stays QUEUED and offers cancel (13).
		await(() -> "DOWNLOADING".equals(rowStatus(1)));
		assertEquals("QUEUED", rowStatus(2));
		assertTrue(rowMenuGroups(2).contains(13));
		// The cancels go through onStartCommand while the worker thread is still inside the
		// running download, which is how they arrive during a download on a device.
		downloader.onStartCommand(startedBy(13, 2), 0, 3);
		downloader.onStartCommand(startedBy(13, 1), 0, 4);
		worker.join(10000);
		// The queued download is handled only after both cancels, and it must end as cancelled
		// without caching anything.
		downloader.onHandleIntent(queued);
		await(() -> "CANCELLED".equals(rowStatus(1)) && "CANCELLED".equals(rowStatus(2)));

		assertEquals("CANCELLED", rowStatus(1));
		assertEquals("CANCELLED", rowStatus(2));
		assertFalse(cache.isCached(item(1).uri));
		assertFalse(cache.isCached(item(2).uri));
	}
}
