/*
 * Loads, expands and saves playlists on a background worker, which handles one action intent at a
 * time; every action and broadcast name begins with one shared prefix. Each step writes its
 * progress as a status name into private shared preferences, so other components can poll it
 * through the static readers. Results go out as local broadcasts that carry filename, status or
 * playlist id extras. The latest loaded or expanded playlist sits in a static field that EXPAND
 * and SAVE read back, so those actions rely on an earlier LOAD or setCurrentPlaylist. CANCEL
 * intents act when they are delivered, not in queue order, by setting volatile flags that the
 * worker checks after each step.
 */
package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev677517.app724106.Playlist.PlaylistExpander;
import com.mivorio.dev677517.app724106.Playlist.PlaylistFileStore;
import com.mivorio.dev677517.app724106.Playlist.PlaylistFileStore.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243525_PlaylistManager
    extends IntentService
{
	/**
	 * Mirrors the last value written to preferences. It is volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFileStore loader;
	private volatile PlaylistExpander expander;
	/**
	 * Static, so it outlives each service instance; it is the only link between a LOAD and a later
	 * EXPAND or SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Passes a max age of zero, which loadPlaylist treats as no age limit, so the one-day default
	 * in onHandleIntent applies only to intents built elsewhere.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio243525_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null unless the file opens, is neither cancelled nor failed, and passes the age
	 * check; the caller reads the reason from status. If the store is cancelled without failing,
	 * no status is set here and it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long validityPeriod)
	{
		Playlist playlist = null;

		loader = new PlaylistFileStore();
		try
		{
			long currentTime = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed())
			{
				// A positive validity period rejects playlists older than it (or dated in the future)
				long ageMillisecs = currentTime - loader.timestamp;
				// Example: with validity 86400000 and a file stamped 90000000 ms before now, the
				// age exceeds the limit, so the result is STALE and null.
				if ((validityPeriod <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= validityPeriod)))
				{
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the caller replaces currentPlaylist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
			else if (loader.hasFailed())
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips storage and falls through to
	 * ERROR_SAVING. On success the early return keeps the error broadcast from being sent.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !filename.equals(""))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFileStore(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * A missing key yields UNKNOWN. A stored string that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Updates the field and the preference together. commit writes synchronously, so the new value
	 * is readable as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev677517.app724106.Audio243525.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * EXPANDING counts here, and isSaving also counts it, so both report true during expansion.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);

		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);

		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The STATUS extra comes from the field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public Audio243525_PlaylistManager()
	{
		super("Audio243525_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Delivered on the main thread before queuing, so a CANCEL reaches a task that is already
	 * running instead of waiting behind it. The intent is still passed to super, so it is also
	 * queued and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String actionCancel = getActionPrefix() + "action.CANCEL";
			if (actionCancel.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A store in use while status is SAVING is not cancelled, so a save that is in progress is
		// allowed to continue.
		if ((status != PlaylistStatus.SAVING) &&
				(loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = LoaderState.CANCELLED;
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");
				// defaults to one day
				long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				if ((filename != null) && !filename.equals(""))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over a successful read, so a playlist loaded just before a
					// cancel is discarded and currentPlaylist is left unchanged. An expander left
					// over from an earlier EXPAND in this instance also counts here.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Reached when nothing was loaded; the STATUS extra then holds the reason,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlistId = playlist.id;

					// Missing ids default to 0. Resources.getStringArray(0) throws
					// Resources.NotFoundException, and this method does not catch it, so callers
					// must supply all four ids.
					int filesResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving even when it is requested. A null filename
					// does not, and savePlaylist then reports ERROR_SAVING.
					boolean save = ("".equals(filename))
							? false
							: intent.getBooleanExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander is stored in the field before expand runs, so a CANCEL
							// or onDestroy on the main thread can stop it while it works.
							expander = new PlaylistExpander(playlist.id, playlist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expander.ownerClassName = playlist.ownerClassName;

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it produced a playlist.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Order: AudioService is notified, then currentPlaylist is replaced, then
						// the broadcast is sent, and only then the optional save runs. The SAVING
						// and SAVED statuses therefore follow the EXPANDED broadcast.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(expandedPlaylist);
						broadcastIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						if (save)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				// Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Prefixes every action and broadcast name. The preferences file name is this string without
	 * its trailing dot.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev677517.app724106.Audio243525.PlaylistManager.";
	}
}
