/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences under the key STATUS, which the
 * static is* helpers read for other components. The playlist that was loaded or expanded is kept
 * in a static field, so EXPAND and SAVE act on whatever LOAD, EXPAND or setPlaylist last stored.
 * CANCEL skips the queue in onStartCommand: it sets a flag and cancels the active file store or
 * expander, which the job handlers check.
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

public class Audio243518_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives each service instance, which IntentService stops once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;
  /**
   * These are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile Playlist.PlaylistFileStore fileStore;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Starts as UNKNOWN in each new instance, while the persisted value carries over from earlier
   * instances.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio243518_PlaylistManager()
  {
    super("Audio243518_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent localIntent = new Intent("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.LOAD", null, context, Audio243518_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", fileName);
    // A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // defaults to one day (86400000 ms) instead.
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  // The last status is kept in shared preferences so that other components can query it.
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
    // constant.
    SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager", MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getPrefix()
  {
    return "com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.";
  }

  static void setPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left running when the service is destroyed; only a load file store is
    // marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isPending()) || (this.fileStore.isRunning())))
      this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is persisted before the file name is checked, so a missing name overwrites it
        // with ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");
        long maxAge = intent.getLongExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist playlist = loadPlaylist(fileName, maxAge);
          // The result is broadcast only if no CANCEL arrived and neither the file store nor an
          // expander from an earlier EXPAND in this instance reports cancellation.
          if ((!this.cancelled) && ((this.fileStore == null) || (!this.fileStore.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            Intent localIntent;
            if (playlist != null)
            {
              localIntent = new Intent();
              localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent.addCategory("android.intent.category.DEFAULT");
              // currentPlaylist is replaced only after a successful load.
              currentPlaylist = playlist;
              localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", fileName);
              localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(localIntent);
              return;
            }
            localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS", this.status.name());
            localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(localIntent);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // Reached when the file name is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      if ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // "".equals(null) is false, so a null name still reads the save flag; savePlaylist then
          // rejects the null name and reports ERROR_SAVING.
          if (!"".equals(fileName))
            saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist expandedPlaylist = null;
          // Covers a CANCEL that arrived before this job started.
          if (this.cancelled)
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
              // The expander is stored in the field before expand runs, so a CANCEL handled on the
              // main thread can reach it mid-expansion.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              // All four extras must name string arrays. getStringArray throws
              // Resources.NotFoundException otherwise, and nothing here catches it.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.timestamp = playlist.timestamp;
              this.expander.imageUrl = playlist.imageUrl;
              this.expander.description = playlist.description;
              this.expander.link = playlist.link;
              this.expander.ownerClassName = playlist.ownerClassName;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
          // Checked after expand returns, because cancellation can happen while it runs.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is passed the expanded playlist, ahead of replacing currentPlaylist.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast, so a receiver that calls getPlaylist sees the expanded
            // playlist.
            currentPlaylist = expandedPlaylist;
            localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(localIntent);
            // The save runs on the same worker thread, moving the status from EXPANDED to SAVING
            // and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, fileName);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        // No current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or file name ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  // CANCEL is handled here, before the intent is queued for onHandleIntent.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before super queues the intent. The CANCEL intent is still queued,
    // but no branch in onHandleIntent matches it.
    if ((intent != null) && ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      // Never reset in this instance, so any load still queued here ends as CANCELLED_LOADING and
      // any expand as CANCELLED_EXPANDING.
      this.cancelled = true;
      if (this.fileStore != null)
        this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    // A new store for each load, published in the field so CANCEL and onDestroy can mark it
    // cancelled.
    this.fileStore = new Playlist.PlaylistFileStore();
    Playlist playlist = null;
    PlaylistStatus playlistStatus;
    try
    {
      long now = System.currentTimeMillis();
      this.fileStore.open(this, fileName);
      if ((!this.fileStore.isCancelled()) && (!this.fileStore.hasFailed()))
      {
        // Example: with maxAge 86400000, an age of 90000000 is stale. A negative age, meaning a
        // timestamp later than now, is stale too.
        long age = now - this.fileStore.timestamp;
        if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.fileStore.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // The audio service gets the playlist before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.fileStore.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // This catch comes before IOException because FileNotFoundException is its subclass, giving
      // a distinct NOT_FOUND status.
      playlistStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      playlistStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(playlistStatus);
    return playlist;
  }

  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    // Persisting on every change lets getStatus in other components follow each step.
    saveStatus("STATUS", playlistStatus);
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Reports the status from the last setStatus call, which the caller sets just before.
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager", MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously, so the worker thread waits until the status is stored.
        editor.commit();
      }
    }
  }

  private void broadcastSaved(String fileName)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the field with a store built from the playlist lets onDestroy see the SAVING
      // status and leave the save alone.
      this.fileStore = new Playlist.PlaylistFileStore(playlist);
      try
      {
        this.fileStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty file name, or an IOException from save.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
}
