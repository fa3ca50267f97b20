package com.mivorio.dev677517.app724106;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.widget.TextView;

import com.mivorio.dev677517.app724106.Playlist.PlaylistRepeatMode;
import com.mivorio.dev677517.app724106.Playlist.PlaylistShuffleMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stationserver.StationServer;

/** The player screens' jobs, each through a screen as it starts, joined to the real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] { { Audio243525.class } });
	}

	private final Class<? extends MivorioActivity> screenClass;
	private final Application context = RuntimeEnvironment.getApplication();
	private StationServer station;
	private AudioService service;
	private ActivityController<? extends MivorioActivity> controller;

	public ScreenTest(Class<? extends MivorioActivity> screenClass)
	{
		this.screenClass = screenClass;
	}

	@Before
	public void setUp() throws Exception
	{
		Broadcasts.forgetEarlierTests();
		station = new StationServer(StationServer.DEFAULT_PORT, new File("src/main/assets"), null);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioService.class), service.onBind(null));
		controller = Robolectric.buildActivity(screenClass).setup();
		host();
	}

	@After
	public void tearDown()
	{
		station.stop();
	}

	/** Runs what the screen started, as Android would, until nothing is left to run. */
	private void host() throws Exception
	{
		Host.runStartedServices(service);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MivorioActivity screen()
	{
		return controller.get();
	}

	private RecyclerView recycler()
	{
		RecyclerView recycler = screen().findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		return recycler;
	}

	private String rowTitle(int position)
	{
		return ((TextView) recycler().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
	}

	private void click(int id) throws Exception
	{
		screen().findViewById(id).performClick();
		host();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private void menu(int id) throws Exception
	{
		screen().onOptionsItemSelected(new RoboMenuItem(id));
		host();
	}

	private void playRow(int position) throws Exception
	{
		recycler().findViewHolderForAdapterPosition(position).itemView.performClick();
		host();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	private String text(int id)
	{
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	@Test
	public void theScreenStartsAndListsItsPlaylist()
	{
		assertEquals(4, recycler().getAdapter().getItemCount());
		assertEquals("Placeholder tone", rowTitle(0));
		assertEquals(screen().getString(R.string.Audio243525_activity_title).substring(0, 5), screen().getTitle().toString().substring(0, 5));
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
		click(R.id.pause);
		assertTrue(service.isPaused());
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		click(R.id.prev);
		assertEquals(3, service.getPlaylist().getCurrentIndex());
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
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.getCurrentPosition() >= 4000);
		assertEquals("0:04", text(R.id.time_current));
	}

	@Test
	public void theModeIndicatorsCycleAndAreRemembered() throws Exception
	{
		click(R.id.indicator_repeat);
		assertEquals(PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(PlaylistRepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(R.id.indicator_shuffle);
		assertEquals(PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());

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
		assertEquals("Listening to Placeholder tone download " + service.getCurrentItem().uri, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() throws Exception
	{
		Audio243525_PlaylistManager.setCurrentPlaylist(null);
		menu(R.id.refresh);

		assertEquals(4, Audio243525_PlaylistManager.getCurrentPlaylist().size());
		assertEquals(PlaylistStatus.SAVED, Audio243525_PlaylistManager.readStatus(screen()));
	}

	@Test
	public void recreatingTheScreenKeepsItsState() throws Exception
	{
		playRow(2);
		controller.recreate();
		host();

		assertEquals(4, recycler().getAdapter().getItemCount());
		assertEquals(rowTitle(2), text(R.id.track_title));
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, screen().findViewById(R.id.pause).getVisibility());
	}

	/** The groups of the row's context menu, as the screen and its adapter build it. */
	private List<Integer> rowMenuGroups(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen());
		recycler().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	private void selectRowEntry(int group, int position) throws Exception
	{
		RoboMenuItem entry = new RoboMenuItem(position);
		entry.setGroupId(group);
		screen().onContextItemSelected(entry);
		host();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void theRowMenuOffersWhatAppliesToTheRow() throws Exception
	{
		List<Integer> remoteFile = rowMenuGroups(1);
		assertTrue(remoteFile.toString(), remoteFile.containsAll(List.of(6, 2, 3, 4, 11, 12, 14)));
		assertFalse(remoteFile.contains(16));

		playRow(0);
		List<Integer> playingAsset = rowMenuGroups(0);
		assertTrue(playingAsset.containsAll(List.of(6, 16, 17, 18)));
		assertFalse(playingAsset.contains(11));
		selectRowEntry(16, 0);
		assertTrue(service.isPaused());
		selectRowEntry(14, 2);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		selectRowEntry(17, 2);
		assertTrue(service.isStopped());
	}

	@Test
	public void sharingATrackNamesItsTagsAndRemoteAddress() throws Exception
	{
		AudioItem item = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(1);
		item.album = "Live";
		item.artist = "Band";
		selectRowEntry(4, 1);
		assertEquals("Listening to Placeholder tone download (Live, Band) " + item.uri,
				shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		item = (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(0);
		item.year = "2026";
		selectRowEntry(4, 0);
		assertEquals("Listening to Placeholder tone (2026)", shadowOf(screen()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void withoutAPlaylistTheControlsSaySo() throws Exception
	{
		station.stop();
		controller.pause().stop().destroy();
		host();
		new File(context.getFilesDir(), screenClass.getSimpleName() + "_playlist.json").delete();
		controller = Robolectric.buildActivity(screenClass).setup();
		host();

		assertEquals(0, recycler().getAdapter() == null ? 0 : recycler().getAdapter().getItemCount());
		click(R.id.next);
		assertEquals(screen().getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}
}
