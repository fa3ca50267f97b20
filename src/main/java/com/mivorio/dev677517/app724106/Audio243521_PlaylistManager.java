/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * volatile status field and in private SharedPreferences, so other components can poll it through
 * getStatus and the isXxx helpers without binding to the service. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND reads as its input and SAVE writes to a
 * file. A CANCEL intent is handled in onStartCommand on the main thread, which flags the active
 * file store or expander so the worker sees the cancellation once its current step returns.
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

public class Audio243521_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    /**
     * Unlike the other prefixes, this one lacks the Audio243521 segment, so receivers must read
     * extras with exactly this string.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev677517.app724106.PlaylistManager.extra.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * Both constants are assigned in the static initializer further down.
     */
    static final String ACTION_LOAD;
    static final String EXTRA_FILENAME;
    /**
     * Static, so it outlives any one service instance and is shared with callers of setPlaylist
     * and getPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFileStore fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    public Audio243521_PlaylistManager() {
        super(Audio243521_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio243521_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted, unlike the one-day default used when the extra is absent.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the load is stale, not found, fails with an IOException, or the store
     * reports cancelled or failed. A cancelled store leaves the status to the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;
        fileStore = new Playlist.PlaylistFileStore();
        try {
            // The time is taken before opening the file, so the age compares the store's timestamp
            // with the moment the load began.
            long now = System.currentTimeMillis();
            fileStore.open(this, fileName);
            if (!(fileStore.isCancelled() || fileStore.hasFailed())) {
                long age = now - fileStore.timestamp;
                // Example: with the default maxAge of 86400000 and a timestamp two days old, age
                // is 172800000, which is above maxAge, so the status becomes STALE. A timestamp in
                // the future gives a negative age and is also treated as stale.
                if (maxAge <= 0 || !(age < 0 || age > maxAge)) {
                    result = fileStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the playlist here, before onHandleIntent stores it
                    // in currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (fileStore.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * The field and the stored preference are updated together so that broadcasts and getStatus
     * report the same value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus("STATUS", status);
    }

    /**
     * The current status goes into the broadcast, so callers must set it first. fileName is sent as
     * FILENAME and playlistId as PLAYLIST_ID; a null value is left out.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        Intent intent = new Intent();
        // Sent through LocalBroadcastManager, so only receivers registered in this process get it.
        intent.setAction(Audio243521_PlaylistManager.BROADCAST_PREFIX + "ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call made right after this returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name, or no playlist, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && fileName != null && !fileName.equals("")) {
            setStatus(PlaylistStatus.SAVING);
            fileStore = new Playlist.PlaylistFileStore(playlist);
            try {
                fileStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                // The early return keeps the success path from reaching the error status and
                // broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    private void sendSavedBroadcast(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audio243521_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored enum name is mapped
     * back with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", result.name()));
        }
        return result;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static {
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
        ACTION_LOAD = ACTION_PREFIX + "LOAD";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is saving is left alone so that shutdown does not cut off a write in
        // progress; a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
            fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so load, expand
        // and save never overlap within one instance.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 applies only when the extra is missing; createLoadIntent
                // always sets 0.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000);
                if (fileName == null || ("").equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                    return;
                }
                Playlist result = loadPlaylist(fileName, maxAge);
                // Cancellation is checked before the result, so a CANCEL that arrived during the
                // load wins even if a playlist was read.
                if (cancelled ||
                    (fileStore != null && fileStore.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(fileName, null);
                } else if (result != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only on a successful, uncancelled load, so a
                    // failed load keeps the previous playlist.
                    currentPlaylist = result;
                    localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", result.id);
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    // The status set inside loadPlaylist, such as STALE or NOT_FOUND, tells
                    // receivers why nothing was loaded.
                    localIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    localIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else if ("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // The playlist is read once into a local so the whole expansion works on one
                // snapshot even if setPlaylist is called meanwhile.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist;
                if (playlist != null) {
                    playlistId = playlist.id;
                    String [] files;
                    String[]  titles;
                    String[]  trackTypes;
                    String[]    descriptions;
                    // Each resource id defaults to 0 when its extra is missing; the ids name
                    // string arrays read below.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name is not rejected here; in that case savePlaylist later
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                        intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false) && !("").equals(fileName);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is stored in the field before expanding so that a
                            // CANCEL arriving meanwhile can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                              playlist.title);
                            files = resources.getStringArray(filesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            titles = resources.getStringArray(titlesResId);
                            trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expander.ownerClassName = playlist.ownerClassName;
                            // Argument order is files, titles, descriptions, track types.
                            expandedPlaylist = expander.expand(files,titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }
                    // expander is still null here only when no expansion has ever created one, for
                    // example when getResources returned null on the first run.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist before currentPlaylist
                            // is replaced by it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                            // The save runs only after the expanded playlist has been broadcast
                            // and stored, so PLAYLIST_EXPANDED always precedes any PLAYLIST_SAVED
                            // or save error.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither file name nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if ("com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist handles a null
                // playlist by reporting ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread because onHandleIntent would not see it until
        // the running job finished.
        if (intent != null && "com.mivorio.dev677517.app724106.Audio243521.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (fileStore != null) {
                fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once the queue drains, which also triggers the
            // cancellation checks in onDestroy.
            stopSelf();
        }
        // The intent is still passed on and queued; onHandleIntent matches no branch for CANCEL,
        // so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
}
