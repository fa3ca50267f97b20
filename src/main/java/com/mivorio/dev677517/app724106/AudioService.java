package com.mivorio.dev677517.app724106;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays a screen's playlist.
 */
public class AudioService extends Service
{
	/** The names are broadcast and read back with valueOf. */
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	/**
	 * The latest playlist that a playlist manager handed over, by playlist id. The managers call
	 * the hooks from their worker threads.
	 */
	private static final Map<String, Playlist> managedPlaylists = new ConcurrentHashMap<>();

	/** A manager has loaded this playlist from its file. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		keep(playlist);
	}

	/** A manager has expanded this playlist (the one it started from) into a new one. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		keep(playlist);
	}

	private static void keep(Playlist playlist)
	{
		if ((playlist != null) && (playlist.id != null))
		{
			managedPlaylists.put(playlist.id, playlist);
		}
	}

	/** The latest playlist handed over under this id, or null. */
	static Playlist getManagedPlaylist(String playlistId)
	{
		return (playlistId != null) ? managedPlaylists.get(playlistId) : null;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
