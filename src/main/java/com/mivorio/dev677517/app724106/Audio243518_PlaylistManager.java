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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * intercepted on the main thread. Results go out as local broadcasts, and the status is persisted
 * to shared preferences.
 */
public class Audio243518_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and is shared with callers of
   * setPlaylist and getPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistFileStore fileStore;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio243518_PlaylistManager()
  {
    super("Audio243518_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.LOAD", null, paramContext, Audio243518_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", paramString);
    // A max age of 0 turns off the staleness check in loadPlaylist. When the extra is absent, the
    // limit defaults to one day.
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  // The last status is kept in shared preferences so that other components can query it.
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager", 0);
    // valueOf throws if the stored string is not a PlaylistStatus name.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return "com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.";
  }

  static void setPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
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
    // A save in progress is left to finish, but a pending or running load or expand is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isPending()) || (this.fileStore.isRunning())))
      this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str14 = paramIntent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");
        // 86400000 ms is one day.
        long l1 = paramIntent.getLongExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str14 != null) && (!"".equals(str14)))
        {
          Playlist localPlaylist2 = loadPlaylist(str14, l1);
          // If any cancellation flag is set, the result is reported as CANCELLED_LOADING even when
          // a playlist was read.
          if ((!this.cancelled) && ((this.fileStore == null) || (!this.fileStore.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            Intent localIntent11;
            if (localPlaylist2 != null)
            {
              localIntent11 = new Intent();
              localIntent11.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent11.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist2;
              localIntent11.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", str14);
              localIntent11.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
              this.broadcastManager.sendBroadcast(localIntent11);
              return;
            }
            // The NOT_LOADED broadcast carries whatever status loadPlaylist left, such as STALE or
            // NOT_FOUND.
            localIntent11 = new Intent();
            localIntent11.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent11.addCategory("android.intent.category.DEFAULT");
            localIntent11.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS", this.status.name());
            localIntent11.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", str14);
            this.broadcastManager.sendBroadcast(localIntent11);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str14, null);
          return;
        }
        // Reached when the filename is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str14, null);
        return;
      }
      if ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // currentPlaylist is read once, so replacing it later does not affect this run.
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str2 = localPlaylist1.id;
          // All four resource-id extras must be real string-array ids, because getStringArray
          // fails for the default 0.
          int i = paramIntent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME");
          // An empty filename turns off saving. A null filename can still request a save, which
          // savePlaylist then reports as ERROR_SAVING.
          boolean bool2 = "".equals(str4);
          boolean bool3 = false;
          if (!bool2)
            bool3 = paramIntent.getBooleanExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist localPlaylist3 = null;
          // A CANCEL that arrived before the expand started skips the expansion entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else
          {
            Resources localResources2 = getResources();
            if (localResources2 != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString5 = localResources2.getStringArray(i);
                String[] arrayOfString6 = localResources2.getStringArray(j);
                String[] arrayOfString7 = localResources2.getStringArray(k);
                String[] arrayOfString4 = localResources2.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.timestamp = localPlaylist1.timestamp;
                localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
                localPlaylistExpander.description = localPlaylist1.description;
                localPlaylistExpander.link = localPlaylist1.link;
                localPlaylistExpander.ownerClassName = localPlaylist1.ownerClassName;
                localPlaylist3 = localPlaylistExpander.expand(arrayOfString5, arrayOfString6, arrayOfString7, arrayOfString4).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expand is reported as
          // cancelled even if it returned a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
            return;
          }
          if (localPlaylist3 != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The service is passed the expanded playlist, ahead of replacing currentPlaylist.
            AudioService.onPlaylistExpanded(localPlaylist3);
            Intent localIntent10 = new Intent();
            localIntent10.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent10.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = localPlaylist3;
            localIntent10.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
            this.broadcastManager.sendBroadcast(localIntent10);
            // Saving happens after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (bool3)
              savePlaylist(localPlaylist3, str4);
            return;
          }
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str2);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME"));
      }
    }
  }

  // CANCEL is handled here, before the intent is queued for onHandleIntent.
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // The cancelled flag stays set for the rest of this instance's life. The intent is still
    // queued, and onHandleIntent matches no branch for CANCEL.
    if ((paramIntent != null) && ("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.fileStore != null)
        this.fileStore.state = Playlist.PlaylistFileStore.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }

  /**
   * Returns null when the file is stale, missing, failed, cancelled or unreadable, and sets the
   * status to match. Only a fresh read sets FRESH.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.fileStore = new Playlist.PlaylistFileStore();
    Playlist.PlaylistFileStore localPlaylistFileStore = this.fileStore;
    Playlist localPlaylist = null;
    if (localPlaylistFileStore != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        long l1 = System.currentTimeMillis();
        this.fileStore.open(this, paramString);
        if ((!this.fileStore.isCancelled()) && (!this.fileStore.hasFailed()))
        {
          // The start time is taken before open, so opening does not count toward the age.
          // Example: max age one day and a file 25 hours old give STALE.
          long l2 = l1 - this.fileStore.timestamp;
          // A negative age, meaning a timestamp in the future, also counts as stale.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.fileStore.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.fileStore.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // Persisting the status lets getStatus report it from any component, including after the
    // service stops.
    saveStatus("STATUS", paramPlaylistStatus);
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String paramString1, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString1, paramPlaylistStatus.name());
        // commit writes synchronously, so the new status is on disk before any broadcast that
        // follows.
        localEditor.commit();
      }
    }
  }

  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev677517.app724106.Audio243518.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev677517.app724106.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING, and that filename
    // is broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replacing fileStore lets a CANCEL reach this writer, while onDestroy leaves it alone
      // during SAVING.
      this.fileStore = new Playlist.PlaylistFileStore(paramPlaylist);
      if (this.fileStore == null)
        return;
      try
      {
        this.fileStore.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
}
