/*
 * Runs playlist work off the main thread: it loads a saved playlist file, expands the current
 * playlist from string-array resources, saves it, or cancels work in progress, choosing the job by
 * the intent's action. Each job writes its progress to SharedPreferences through setStatus, so the
 * static query methods can read the state without a service instance. The static currentPlaylist
 * carries a loaded or expanded playlist into later expand and save intents. Results go out as
 * local broadcasts, and AudioService is told about each playlist that is loaded or expanded.
 */
package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243523_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; replaced only after a successful load or
	 * expand, and read by the expand and save handlers.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Status is kept in this preferences file under STATUS_PREF, so it can be read while the
	 * service is not running.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev677517.app724106.Audio243523.PlaylistManager";

	private static final String STATUS_PREF = "STATUS";

	private static final String PREFIX = "com.mivorio.dev677517.app724106.Audio243523.PlaylistManager";

	// Extras use a prefix without the audio id
	private static final String EXTRA_PREFIX = "com.mivorio.dev677517.app724106.PlaylistManager";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED 	  	= PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  	= PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED	  	= PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED		  	= PREFIX + ".broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR				  	= PREFIX + ".broadcast.ERROR";

	private static final String ACTION_LOAD 				= PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND 			 	= PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE 				= PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL 			 	= PREFIX + ".action.CANCEL";

	private static final String EXTRA_FILENAME 		   		= EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID     		= EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID    		= EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS 			   	= EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING 	= EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID		   	= EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Volatile because onStartCommand cancels these on the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistFileStore loader;
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Set by a cancel intent and never reset, so each later intent this instance handles sees it
	 * as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status written to preferences; broadcastError reads it to fill
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * gets the 24-hour default from onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio243523_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Opens the file and reads it only if the stored timestamp is recent enough, returning null
	 * and setting a status when it does not.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistFileStore();
		try {
			long time = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistAgeMillis = time - loader.timestamp;
				// Example with a max age of 86400000: a playlist saved 7200000 ms ago is read, one
				// saved 90000000 ms ago is STALE, and a timestamp in the future gives a negative
				// age, which is also STALE.
				if (maxAgeMillis <= 0 || (playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis)) {
					p = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}

	public Audio243523_PlaylistManager() {
		super("Audio243523_PlaylistManager");
	}
	
	/**
	 * Returns UNKNOWN until a status has been stored; otherwise it maps the stored name back with
	 * PlaylistStatus.valueOf.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_PREF)) {
				s = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s; 
	}
	
	/**
	 * Every ACTION_ and BROADCAST_ name in this class starts with this string.
	 */
	public static String getActionPrefix() {
		return PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist p) {
		Audio243523_PlaylistManager.currentPlaylist = p;		
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING plus an
	 * error broadcast, as an IOException does.
	 */
	private void savePlaylist(Playlist p, String filename) {
		boolean saved = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileStore(p);
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before the preference is written, so a broadcast sent next carries the new
	 * status.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus(STATUS_PREF, s);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio243523_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String pref, PlaylistStatus s) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(pref, s.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when not null; callers set the status first because
	 * it goes into the broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as busy saving in isBusySaving, since an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels any pending or running load when the service is torn down, but not while SAVING,
	 * because saving uses the same loader field.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Cancel load
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
			}
		}
		// Cancel expander
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no max-age extra, playlists older than 24 hours (86400000 ms) are treated
				// as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancel, from the flag, the loader or the expander, outranks the result
					// of the load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
						    Intent broadcastIntent = new Intent();
						    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						    // Published before the broadcast, so receivers calling
						    // getCurrentPlaylist get the new playlist.
						    currentPlaylist = playlist;
						    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						    broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
					    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// Carries the reason set by loadPlaylist, such as NOT_FOUND, STALE or
					    	// ERROR_LOADING.
					    	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    	broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Load preconditions for running expander
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on a snapshot, so a later change to currentPlaylist does not
				// affect this run.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				final int filesResId   	       	    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId  	       	    = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId  	    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId  	        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String playlistFilename 		= intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not empty, so the save flag is still read and a
				// later save ends in ERROR_SAVING.
				final boolean savePlaylistAfterExpanding = !"".equals(playlistFilename) ? 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
					: false;
				// Run expander
				Playlist expandedPlaylist = null;
				// Checked before building the expander, so a cancel that arrived first skips the
				// resource reads.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources res = null;
					if (playlist != null && (res = getResources()) != null) {
						// Create expander for the playlist
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						// Get playlist files resources
						String[] fileNames   = res.getStringArray(filesResId);
						String[] titles      = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.ownerClassName = playlist.ownerClassName;
						// Get expanded playlist
						expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
				// Post process the expanded playlist
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {							
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// AudioService is told first, then the expanded playlist replaces the
						// current one before the broadcast.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						// The save overwrites the EXPANDED status with SAVED or ERROR_SAVING.
						if (savePlaylistAfterExpanding) {
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; if no playlist has been loaded or expanded, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker thread is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel loader and expander if cancel action
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;				
				// Cancel loader
				if (loader != null) {
					loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
				}
				// Cancel expander
				if (expander != null) {
					expander.cancel();
				}
				// Will not process queued intents
				stopSelf();
			}
		}
		// The cancel intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
