/*
 * Builds the world a player screen runs in, and the order of the steps in start matters. Earlier
 * broadcasts are cleared and the station server starts on its fixed port. Media sources get a
 * fixed length and the phone is set on Wi-Fi. The cache is registered before the audio and cache
 * services are created, and binds to them are wired up before the activity is set up. host() then
 * runs whatever the screen started. The helpers that read rows lay out the recycler first, because
 * rows exist only once it is laid out, and tearDown stops the server so that the next test can
 * bind the same port.
 */
package com.mivorio.dev677517.app724106;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

/**
 * Starts a player screen as its host would: with the stand-in station server on its README port,
 * the screen's bindService joined to the real AudioService, and the services it starts run.
 */
abstract class ScreenHarness
{
	final Application context = RuntimeEnvironment.getApplication();
	Class<? extends MivorioActivity> screenClass;
	StationServer station;
	AudioService service;
	AudioCacheService cache;
	ActivityController<? extends MivorioActivity> controller;

	void start(Class<? extends MivorioActivity> screenClass) throws Exception
	{
		this.screenClass = screenClass;
		Broadcasts.forgetEarlierTests();
		// The fixed DEFAULT_PORT is the address the sample playlists name. A second server on that
		// port would fail to bind, which is why tearDown must stop this one. With null as the
		// stream file, the server streams the first audio file it finds under the assets.
		station = new StationServer(StationServer.DEFAULT_PORT, new File("src/main/assets"), null);
		// Every media source reports a length of 10000 ms and becomes prepared after 100 ms. The
		// 200 ms that host() idles covers that delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
		// A phone on Wi-Fi, with a cache that no earlier test filled.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Registered before the services are created, so that the cache service starts with this
		// cache.
		AudioCacheService.registerCache("audio_cache.dat", null);
		service = Robolectric.buildService(AudioService.class).create().get();
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// A bindService call with an intent equal to this one receives the real AudioService's
		// binder, so the screen and the test work on the same service object.
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.mivorio.dev677517.app724106.audio.action.START", null, context, AudioService.class),
				new ComponentName(context, AudioService.class), service.onBind(null));
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(new Intent(context, AudioCacheService.class),
				new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		// setup() takes the activity through create, start, resume and visible in one call.
		controller = Robolectric.buildActivity(screenClass).setup();
		host();
	}

	@After
	public void tearDown()
	{
		if (station != null)
		{
			station.stop();
		}
	}

	/** Runs what the screen started, as Android would, until nothing is left to run. */
	void host() throws Exception
	{
		Host.runStartedServices(service, cache);
		// Idling the looper for 200 ms lets the posted callbacks and the player's 100 ms
		// preparation run before the test checks anything.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	MivorioActivity screen()
	{
		return controller.get();
	}

	/** The screen's playlist manager. */
	Class<?> manager() throws ClassNotFoundException
	{
		// The name is the screen's full class name plus "_PlaylistManager", for example
		// com.mivorio.dev677517.app724106.Audio243528_PlaylistManager.
		return Class.forName(screenClass.getName() + "_PlaylistManager");
	}

	/** The number of tracks of the screen's sample playlist. */
	int trackCount()
	{
		// Reads the array resource named after the screen, for example Audio243525_track_files,
		// and returns its length.
		return context.getResources().getStringArray(context.getResources().getIdentifier(
				screenClass.getSimpleName() + "_track_files", "array", context.getPackageName())).length;
	}

	RecyclerView recycler()
	{
		RecyclerView recycler = screen().findViewById(R.id.recycler);
		// Rows get view holders only during layout, so every call lays the recycler out at 1080 by
		// 1920. A row below that height has no holder, and row() would then fail on null.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		return recycler;
	}

	View row(int position)
	{
		return recycler().findViewHolderForAdapterPosition(position).itemView;
	}

	String rowTitle(int position)
	{
		return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
	}

	String text(int id)
	{
		return ((TextView) screen().findViewById(id)).getText().toString();
	}

	void click(int id) throws Exception
	{
		screen().findViewById(id).performClick();
		host();
	}

	void menu(int id) throws Exception
	{
		screen().onOptionsItemSelected(new RoboMenuItem(id));
		host();
	}

	void playRow(int position) throws Exception
	{
		row(position).performClick();
		host();
	}

	/** The groups of the row's context menu, as the screen and its adapter build it. */
	List<Integer> rowMenuGroups(int position)
	{
		// Builds the menu the way a long press does: createContextMenu asks the screen and the
		// adapter to add their entries. Only the group ids are collected.
		ContextMenuBuilder menu = new ContextMenuBuilder(screen());
		row(position).createContextMenu(menu);
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
		{
			groups.add(menu.getItem(i).getGroupId());
		}
		return groups;
	}

	void selectRowEntry(int group, int position) throws Exception
	{
		// The item id carries the row position and the group id carries the action. This is the
		// same pair of numbers that every test passes.
		RoboMenuItem entry = new RoboMenuItem(position);
		entry.setGroupId(group);
		screen().onContextItemSelected(entry);
		host();
	}
}
