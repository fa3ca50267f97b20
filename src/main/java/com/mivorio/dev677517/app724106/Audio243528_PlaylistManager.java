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

/**
 * Loads, expands and saves playlists one request at a time on a worker thread. Each step's status
 * is kept in memory and mirrored to shared preferences so static helpers can query it. Results go
 * out as local broadcasts within the app process.
 */
public class Audio243528_PlaylistManager extends IntentService {

    /**
     * Actions use a prefix that includes "Audio243528.", while extras use the shorter one. Senders
     * and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev677517.app724106.Audio243528.PlaylistManager.";
    private static final String VAR_PREFIX    = "com.mivorio.dev677517.app724106.PlaylistManager.";

    private static final String PREFS_NAME = "com.mivorio.dev677517.app724106.Audio243528.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String FILENAME = VAR_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = VAR_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = VAR_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = VAR_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = VAR_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = VAR_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = VAR_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS = VAR_PREFIX + "extra.STATUS";
    private static final String SAVE_AFTER_EXPANDING = VAR_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread, so they are volatile. Once cancelled is set it stays true for the life of
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileStore loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * This field is static, so it outlives any one service instance and is shared with callers of
     * getLoadedPlaylist. It is written only on the worker thread or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;


    public Audio243528_PlaylistManager() {
        super("Audio243528_PlaylistManager");
    }


    /**
     * Creates an intent for starting an action to load a playlist.
     *
     * @param context Context.
     * @param filename Name of the playlist file.
     *
     * @return An intent for starting a load action.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio243528_PlaylistManager.class);
        result.putExtra(FILENAME, filename);
        // Zero means the playlist file is accepted at any age.
        result.putExtra(MAX_AGE_MILLISECS, 0l);
        return result;
    }


    /**
     * Loads a Playlist object from the file with the given name.
     *
     * @param filename Name of the playlist file.
     * @param maxAgeMillisecs If a playlist is found but it's older than this
     * value (in milliseconds), the status is set to STALE and null is returned.
     * Use zero to indicate an unlimited age for the playlist loaded from the
     * file system.
     * @return A Playlist object, if one could be obtained or null otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistFileStore();
        try {
            long loadStart = System.currentTimeMillis();

            loader.open(this, filename);

            if (! loader.isCancelled() && ! loader.hasFailed()) {
                // The playlist file could be found and opened.

                    long age = loadStart - loader.timestamp;
                    // A zero or negative maximum accepts any age. A negative age means the
                    // file timestamp is later than the load start, so it is treated as stale.
                    // Example: loadStart 10000 and timestamp 4000 give age 6000, which is
                    // usable with a maximum of 86400000.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        // The playlist file can be used.

                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the loaded broadcast is sent from
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // The playlist file is too old.

                        setStatus(PlaylistStatus.STALE);
                    }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // The file path is not correct.

            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // Could not read the file.

            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }


    /**
     * Returns the action prefix used by this IntentService.
     * @return A prefix for any action made available by this IntentService.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Saves the given Playlist object into a file.
     * @param playlist The Playlist to be saved.
     * @param filename Name of the file where the playlist will be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null and empty names are rejected before SAVING is recorded. The error broadcast then
        // carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFileStore(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(filename, null);
            }
        }
    }


    /**
     * Store a new status both in memory and in shared preferences.
     * @param status New status to be stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, this.status);
    }


    /**
     * Broadcast an intent indicating that a playlist was successfully saved.
     * @param filename Relative path name of the saved file.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Stores the given status in the SharedPreferences.
     * @param property Name of the property where the status will be saved.
     * @param status PlaylistStatus.
     */
    private void saveStatus(String property, PlaylistStatus status) {
        // Mode 0 is MODE_PRIVATE. This must match the file and mode used by readStatus.
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(property, status.name());
                // commit writes synchronously, so the static readStatus helpers see the new status
                // as soon as this returns.
                editor.commit();
            }
        }
    }


    /**
     * Broadcast an intent to indicate that an error has occurred.
     * @param filename Relative path name of a file that was previously saved, if
     * any.
     * @param playlistId ID of a playlist, if any. It identifies a Playlist
     * object that may still be somewhere in memory.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status current at the call, so every caller sets the error status
        // before calling this method.
        broadcastIntent.putExtra(STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Return the last playlist loaded or expanded by this IntentService.
     * @return Null or a Playlist object.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    /**
     * Save a reference to the last playlist object loaded by this service.
     * @param playlist Reference to a Playlist to be saved.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    /**
     * Reads a PlaylistStatus that was previously saved.
     * @param context Context where shared preferences were saved. This is
     * usually an IntentService.
     * @return PlaylistStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a current
            // PlaylistStatus name. Renaming an enum constant breaks statuses that were saved
            // earlier.
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }


    /**
     * Determines if this IntentService is currently expanding a playlist.
     * @param context Context where shared preferences were saved. This is
     * usually an IntentService.
     * @return True if it's expanding a playlist or false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /**
     * Determines if this IntentService is currently loading or expanding a
     * playlist.
     * @param context Context where shared preferences were saved. This is
     * usually an IntentService.
     * @return True if it's loading or expanding a playlist or false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Determines if this IntentService is currently saving or expanding a
     * playlist.
     * @param context Context where shared preferences were saved. This is
     * usually an IntentService.
     * @return True if it's saving or expanding a playlist or false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager is created here, before any intent is handled, so the broadcast
        // helpers can use it directly.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader in use for saving is not cancelled, so a save in progress is left to run on.
        if (status != PlaylistStatus.SAVING) {
            // Service being destroyed while loading.

            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // The loader is stopped by setting its state directly, the same way as in
                // onStartCommand.
                loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Service being destroyed while expanding.

            expander.cancel();
        }
        super.onDestroy();
    }


    // Called when an intent is received on one of the intent filter actions.

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file.

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(FILENAME);
                // The default of 86400000 ms (24 × 60 × 60 × 1000) is 24 hours. It applies only
                // when the extra is absent, because createLoadIntent always sets 0 (unlimited).
                final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L);

                if (filename == null || "".equals(filename)) {
                    // Invalid file name.

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Valid parameters present.

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The load itself may have finished, set FRESH and notified AudioService
                    // before this check. A cancel still overrides that result, and the return
                    // skips the loaded and not-loaded broadcasts.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // Cancelled while loading.

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // A playlist could be loaded.

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is set before sending, so a receiver can fetch the
                        // playlist by getLoadedPlaylist when it handles the broadcast.
                        loadedPlaylist = playlist;

                        broadcastIntent.putExtra(FILENAME, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // The playlist file could not be loaded.

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains why nothing was returned, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS, status.name());
                        broadcastIntent.putExtra(FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expand a playlist based on an already loaded one and,
                // optionally, save it to file.

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                boolean saveExpandedPlaylist = false;

                // Expansion needs a playlist that a previous load or setLoadedPlaylist left in the
                // static field.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(ACTION_ERROR);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(STATUS, status.name());

                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Resources resources = getResources();
                    // Zero is the default when an extra is missing. getStringArray throws
                    // Resources.NotFoundException for id 0, so callers must supply all four ids.
                    int filesResid = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResid = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String saveToFilename = intent.getStringExtra(FILENAME);

                    // A null filename is not "", so a null filename with the flag set still tries
                    // to save. savePlaylist then reports ERROR_SAVING.
                    saveExpandedPlaylist = ! "".equals(saveToFilename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this intent was handled stops the expansion
                    // before it starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (resources != null) {
                        // Resources and playlist are not null so creating a new one.

                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);
                        String[] files = resources.getStringArray(filesResid);
                        String[] titles = resources.getStringArray(titlesResid);
                        String[] descriptions = resources.getStringArray(descriptionsResid);
                        String[] trackTypes = resources.getStringArray(trackTypesResid);

                        // Save some loaded playlist properties in our expanded
                        // playlist.

                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        expander.ownerClassName = playlist.ownerClassName;
                        expandedPlaylist = expander.expand(files, titles,
                                descriptions, trackTypes).build();
                    }
                    // expander.cancel() from the main thread can interrupt expand(). That case is
                    // reported as a cancel rather than as ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        // Cancelled while expanding.

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlist.id);
                    } else {
                        // Playlist was successfully expanded.

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static field is replaced before the broadcast, so receivers calling
                        // getLoadedPlaylist see the expanded playlist.
                        loadedPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Saving happens only after the expanded broadcast, so receivers learn of
                        // the expansion before any saved or error broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, saveToFilename);
                        }
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Save a loaded playlist to a file.

                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread as soon as the intent arrives, while
            // onHandleIntent runs queued intents one at a time on the worker thread. Handling
            // cancel here lets it reach a load or expand that is already running instead of
            // waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Tell the loader to stop processing.

                    loader.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    // Tell the expander to stop processing.

                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Cancel intents still pass to super, which queues them. onHandleIntent then treats them
        // as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
