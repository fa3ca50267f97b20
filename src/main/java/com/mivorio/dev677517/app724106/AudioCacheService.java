/*
 * Keeps a map from audio URIs to locally cached files and drives the background work around it.
 * Downloads go to a downloader service; the map is read and written by loader and saver services.
 * Replies come back as local broadcasts to four inner receivers. These update the current map, a
 * set of pending URIs and a counter that keeps the service in the foreground. The receivers then
 * re-broadcast the outcome to the rest of the app. A static registry, keyed by cache filename,
 * holds every registered map for lookups that need no service instance. Only one load and one save
 * are tracked at a time, and lastChangeTime compared with lastSaveTime decides whether a save is
 * due.
 */
package com.mivorio.dev677517.app724106;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every controller method forwards to cacheMap, the map selected by currentKey. cacheMap becomes
 * null only in onDestroy; after that, getters return empty values and setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Given to every map this service creates or adopts. A file the map deletes by itself is
	 * reported as DELETED, or as ERROR with a formatted message naming the path when deletion
	 * fails.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(String key, String path, boolean success) {
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Capacity given to every AudioCacheMap built here. Being static and package-private, it can
	 * be read without a service instance.
	 */
	static int defaultCacheSize() {
		return 1024;
	}

	/**
	 * The filename the current map is stored under; empty until setCurrentKey selects one. Each
	 * download carries it as AUDIO_CACHE_FILENAME so replies can be matched to this map.
	 */
	private String currentKey = "";
	/**
	 * Static, so it is shared by all instances and the static lookups. registerCache creates it
	 * lazily as a ConcurrentHashMap, so it is null until the first registration and every reader
	 * checks for that.
	 */
	private static Map<String, AudioCacheMap> audioCaches;
	/**
	 * Starts as an unregistered map, so calls made before any key is chosen still have a map to
	 * act on; onCreate attaches the status listener.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
	/**
	 * Optional second listener. When it is non-null, it is told of each status change after the
	 * local broadcast has been sent.
	 */
	private AudioCacheController.StatusListener externalStatusListener;
	/**
	 * Attached to whichever map is current. Each status change stamps lastChangeTime, which makes
	 * hasUnsavedChanges true, and is re-sent as a STATUS_CHANGE broadcast carrying the state's
	 * enum name and the key.
	 */
	private AudioCacheController.StatusListener statusCallback = new AudioCacheController.StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
			lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.STATUS", state.name());
            broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FILE", key);
            localBroadcastManager.sendBroadcast(broadcastIntent);
            if (externalStatusListener != null) {
            	externalStatusListener.onStatusChanged(key, state);
			}
		}
	};

    /**
     * Means no file, for queuedFilename and loadingFilename; always compared with equals.
     */
    private static final String NO_FILE = "";
    /**
     * Wall-clock milliseconds of the last change to the current map; a save is due while it is
     * greater than lastSaveTime. Example: a change at 1000, then a save started at 1200 and
     * confirmed, sets lastSaveTime to 1200, so nothing is due; a change at 1300 makes a save due
     * again.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight. It becomes lastSaveTime only when SAVED arrives for the
     * same file.
     */
    private long savingTime;
    /**
     * A load waiting behind the current save; each saver reply (SAVED, CANCELLED or ERROR) starts
     * it and then clears it.
     */
    private String queuedFilename = NO_FILE;
    /**
     * The file being saved, or empty. saveCache drops a second save of the same name until the
     * saver replies.
     */
    private String savingFilename;
    /**
     * The file being loaded, or empty. loadCache drops a repeated request for the same name until
     * a loader reply clears it.
     */
    private String loadingFilename;

	/**
	 * Set in onCreate. Every broadcast and receiver registration goes through it, so none of them
	 * can run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered once in onCreate and unregistered in onDestroy; a
     * null field means it is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
	/**
	 * Built once and reused, so each progress update only changes the text and progress of the
	 * same builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Records in private preferences, under notfound_ plus the name, that a merge source is gone.
	 * Both a missing merge file and a completed merge set it, and no code here sets it back to
	 * false, so loadAndMerge skips that name from then on.
	 */
	private static void markNotFound(Context context, String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + filename, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * A null or empty name counts as found.
	 */
	private static boolean isNotFound(Context context, String filename) {
		boolean result = false;
		if ((filename != null) && (filename.length() > 0)) {
			SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (pref != null) {
				result = pref.getBoolean("notfound_" + filename, false);
			}
		}
		return result;
	}

	/**
	 * A null or empty key is ignored. A null cache unregisters the key, and registering a key
	 * again replaces its map.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key == null || key.length() <= 0) {
			return;
		}
		if (audioCaches == null) {
			audioCaches = new ConcurrentHashMap<>();
		}
		if (cache == null) {
			audioCaches.remove(key);
		} else {
			audioCaches.put(key, cache);
		}
	}

	/**
	 * Returns null for an empty key, or before anything has been registered.
	 */
	public static AudioCacheMap findCache(String key) {
		AudioCacheMap cache = null;
		if ((key != null) && (key.length() > 0) && (audioCaches != null)) {
			cache = audioCaches.get(key);
		}
		return cache;
	}

	/**
	 * The registered cache that holds the uri, one that has it cached first, or null. The player,
	 * the ringtone setter and the playlist rows look tracks up here.
	 */
	static AudioCacheMap findCacheOf(String uri) {
		// A map that only lists the uri is remembered while the scan goes on, so a map that has
		// the file cached wins. Among several maps that only list it, the last one visited wins,
		// and ConcurrentHashMap iteration order is not defined.
		AudioCacheMap holder = null;
		if (audioCaches != null) {
			for (AudioCacheMap cache : audioCaches.values()) {
				if (cache.isCached(uri)) {
					return cache;
				}
				if (cache.hasItem(uri)) {
					holder = cache;
				}
			}
		}
		return holder;
	}

	/** The downloaded file of a uri in a registered cache, or null. */
	static String findCachedFile(String uri) {
		// Also checks the disk, so an entry that is marked cached but whose file is gone yields
		// null.
		AudioCacheMap cache = findCacheOf(uri);
		return ((cache != null) && cache.isCached(uri) && new File(cache.getFilePath(uri)).exists()) ? cache.getFilePath(uri) : null;
	}

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        return true;
    }

	@Override
	public final String getFilePath(String key) {
		// The getters below fall back to empty values once onDestroy has nulled cacheMap.
		return (cacheMap != null) ? cacheMap.getFilePath(key) : "";
	}

	@Override
	public final String getFileName(String key) {
		return (cacheMap != null) ? cacheMap.getFileName(key) : "";
	}

	@Override
	public final boolean isCached(String key) {
		return (cacheMap != null) && cacheMap.isCached(key);
	}

	@Override
	public final boolean hasItem(String key) {
		return (cacheMap != null) && cacheMap.hasItem(key);
	}

	@Override
	public final CacheItem getItem(String key) {
		return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean deleteCache(final String key) {
		boolean result = false;
        if (
			(cacheMap != null) &&
			(key != null) && (key.length() > 0) && NetworkState.isConnected() &&
			cacheMap.isCached(key)
		)
		{
			final String path = cacheMap.getFilePath(key);
			if ((path != null) && (path.length() > 0)) {
				File f = new File(path);
				if (f.exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								// The cached flag is cleared before READY is set, so anything
								// reacting to READY already sees the item as not cached.
								cacheMap.setCached(key, false);
								cacheMap.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cacheMap.setCached(key, false);
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
				}
			}
			// Still true when the stored path was empty and nothing was done.
			result = true;
		}
		return result;
	}

	@Override
	public final boolean startDownload(String uri, boolean force, boolean andPlay, PendingIntent playIntent) {
		// Checked first, so a repeat request for a uri in flight neither restarts the download nor
		// raises the foreground count a second time.
		if (isPendingDownload(uri)) {
			return true;
		}
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
			if (!force && cacheMap.isCached(uri)) {
				String path = cacheMap.getFilePath(uri);
				File f = new File(path);
				if (f.exists()) {
					cacheMap.setStatus(uri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}
			if (NetworkState.isConnected()) {
				cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
				// The downloader writes into this directory, so it must exist first. mkdirs just
				// returns false when the directory is already there.
				new File(cacheMap.getDirectory()).mkdirs();
				// Every download, forced or not, gets a fresh path. The path is stored before the
				// intent is built, so the TO_PATH extra and the map agree.
				String path = cacheMap.newFilePath(uri);
				cacheMap.setFilePath(uri, path);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", cacheMap.getFilePath(uri));
				intent.putExtra("com.mivorio.dev677517.app724106.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", andPlay);
				// FileDownloaderReceiver compares this tag with currentKey. If the key has changed
				// by the time DOWNLOADED arrives, the result goes to AudioCacheUpdater for the
				// tagged file.
				intent.putExtra("com.mivorio.dev677517.app724106.extra.AUDIO_CACHE_FILENAME", currentKey);
				intent.putExtra("com.mivorio.dev677517.app724106.extra.TIMESTAMP", System.currentTimeMillis());
				if (playIntent != null) {
					intent.putExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT", playIntent);
				}
				intent.putExtra("com.mivorio.dev677517.app724106.extra.OVERWRITE", false);
				ArrayList<String> mimeTypes = new ArrayList<>();
				mimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev677517.app724106.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				// The count is raised only for a download that is started, so every raise gets the
				// DOWNLOADED, CANCELLED or ERROR reply that lowers it.
				showForegroundNotification(
					getNotificationBuilder()
						.setContentText("")
						.build()
				);
				startService(intent);
				// Marking the uri as pending lets its DOWNLOADED, CANCELLED or ERROR reply know
				// that this download raised the foreground count and must lower it.
				addPendingDownload(uri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final boolean download(String uri) {
		// Plain download: no forced refresh and no autoplay.
		return startDownload(uri, false, false, null);
	}

	@Override
	public final void cancelDownload(String uri) {
		if (
			(cacheMap != null) &&
			(uri != null) && (uri.length() > 0)
		)
		{
			CacheItem.CacheState state = cacheMap.getStatus(uri);
			if (
				(state == CacheItem.CacheState.QUEUED) ||
				(state == CacheItem.CacheState.DOWNLOADING)
			)
			{
				Intent intent = new Intent("com.mivorio.dev677517.app724106.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", uri);
				intent.putExtra("com.mivorio.dev677517.app724106.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev677517.app724106.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
			}
		}
	}

	@Override
	public final void setPersistent(final String key, final boolean persistent) {
		if (cacheMap != null) {
			cacheMap.setCached(key, persistent);
		}
	}

	@Override
	public final void setStatus(final String key, final CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, state);
		}
	}

    @Override
    public final void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, state);
		}
    }

    @Override
	public final void setProgress(final String key, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

    @Override
    public final String getCacheDirectory() {
		return (cacheMap != null) ? cacheMap.getDirectory() : "";
	}

	/**
	 * Asks AudioCacheLoader to read the named file. The result comes back to
	 * AudioCacheLoaderReceiver as LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Starting a load also
	 * removes that name from the queue.
	 */
	final void loadCache(final String filename) {
		if (
			(filename != null) &&
			(filename.length() > 0) &&
			(!filename.equals(loadingFilename))
		)
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
			// Set before startService, so a repeat call for the same name is already filtered out.
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(queuedFilename)) {
				queuedFilename = NO_FILE;
			}
		}
	}

    /**
     * Loads another cache file so it can be folded into the current map. The request carries
     * MERGE_AND_DELETE, and the LOADED reply routes to mergeAndDelete. Names flagged not found and
     * the current key are skipped. filename must not be null. Unlike loadCache, it does not set
     * loadingFilename, so repeated calls each start a load.
     */
    public final void loadAndMerge(String filename) {
        if (
			(filename.length() > 0) &&
			(!isNotFound(this, filename)) &&
			(!filename.equals(currentKey))
		)
		{
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev677517.app724106.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    private void saveCacheFile(String filename) {
        saveCache(filename, cacheMap);
	}

    /**
     * Registers the map under filename before starting the saver; the saver intent carries only
     * the name. A save of a different name replaces savingFilename, so replies for the earlier
     * save are then ignored. ContextCompat.startForegroundService uses startForegroundService on
     * Android O and later.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
		if (
			(filename != null) &&
			(filename.length() > 0) &&
			(cache != null) &&
			(!filename.equals(savingFilename))
		)
		{
			final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
            savingFilename = filename;
            // The save is counted from this start time; see the SAVED handler.
            savingTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
        }
	}

    private void selectCache(final String key, final boolean merge) {
		// When no map is registered under key, an empty one (or, with merge set, the current one)
		// is registered at once and filled asynchronously. The LOADED reply calls this method
		// again with merge set, so any entries added while loading are merged into the loaded map
		// if the registry then holds a different one.
		AudioCacheMap cache = findCache(key);
		if (cache == null) {
			if (!merge || (cacheMap == null)) {
				cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			}
			cacheMap.statusListener = statusCallback;
			registerCache(key, cacheMap);
			loadCache(key);
		} else {
			// An adopted registered map gets this service's callbacks, so its changes are stamped
			// and broadcast here.
			cache.deleteCallback = deleteCallback;
			cache.statusListener = statusCallback;
			if (merge && (cacheMap != null)) {
				if (cache != cacheMap) {
					cache.mergeFrom(cacheMap);
				}
			}
			// The previous cacheMap is dropped without saving. setCurrentKey saves it first,
			// through persistCurrent, before it switches.
			cacheMap = cache;
		}
		// currentKey changes even while a load is still pending, so downloads started from now on
		// are tagged with the new key.
		currentKey = key;
	}

    @Override
    public final void setCurrentKey(final String newKey) {
		if (newKey.length() > 0) {
			if (cacheMap != null) {
				if (newKey.equals(currentKey)) {
					return;
				}
				if ((currentKey == null) || (currentKey.length() <= 0)) {
					selectCache(newKey, true);
					return;
				}
				persistCurrent();
			}
			// Also reached when cacheMap is null; selectCache then creates a fresh map for the
			// key.
			selectCache(newKey, false);
		}
	}

	/**
	 * Runs on a LOADED reply that has MERGE_AND_DELETE set. The map registered under key absorbs
	 * the current map's entries, replaces it and is registered again under currentKey. Then the
	 * key's file is deleted from the app's private files, the name is flagged not found, and its
	 * registry entry is removed. Returns false, changing nothing, for an empty key, the current
	 * key, or a key with no registered map.
	 */
	private boolean mergeAndDelete(String key) {
		if ((key == null) || (key.length() <= 0) || key.equals(currentKey)) {
			return false;
		}
		AudioCacheMap cacheB = findCache(key);
		if (cacheB != null) {
			cacheB.deleteCallback = deleteCallback;
			cacheB.statusListener = statusCallback;
			if ((cacheB != cacheMap) && (cacheMap != null)) {
					cacheB.mergeFrom(cacheMap);
			}
			cacheMap = cacheB;
			registerCache(currentKey, cacheMap);
			// getFileStreamPath resolves the name inside the app's private files directory.
			File f = getFileStreamPath(key);
			String path = f.getAbsolutePath();
			if (f.exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
					@Override
					public void onComplete(boolean success) {
						// the outcome of deleting the merged file is not reported
                	}
				}).execute(path);
			}
			markNotFound(this, key);
			if ((key != null) && (key.length() > 0)) {
				if (audioCaches != null) {
					audioCaches.remove(key);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * The channel id audio_cache matches the channel created in onCreate. The notification is
	 * ongoing and alerts only once, so progress updates replace it without sound.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
			new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	/**
	 * Number of downloads currently holding the service in the foreground.
	 */
	private int foregroundCount;

	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		// Each call uses the same notification id, so a single notification is reused rather than
		// stacked.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamped at zero, so extra replies cannot drive the count negative. When the last download
	 * ends, unsaved changes are saved, and then stopForeground(true) removes the notification.
	 * Example: two downloads make the count 2. The first end brings it to 1 and keeps the
	 * notification; the second brings it to 0, saves and removes it.
	 */
	private void decrementForeground() {
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * URIs whose downloads are still counted in foregroundCount. The set is null while empty, so
	 * every access guards for null.
	 */
	private Set<String> pendingDownloads;

	final boolean isPendingDownload(String key) {
		// A null key is never pending.
		return (pendingDownloads != null) && (key != null) && (pendingDownloads.contains(key));
	}

	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	private void removePendingDownload(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			// The empty set is dropped; addPendingDownload creates a new one when needed.
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Returns the text after the last forward slash, or after the last backslash when there is no
	 * forward slash. Example: /x/y/song.mp3 gives song.mp3; a name with no separator comes back
	 * whole; null gives an empty string.
	 */
	private static String baseName(String path) {
        String filename = "";
		if (path != null) {
		    int i = path.lastIndexOf('/');
		    if (i < 0) {
		        i = path.lastIndexOf('\\');
            }
		    filename = (i >= 0) ? path.substring(i + 1) : path;
		}
        return filename;
	}

	/**
	 * Registering first keeps the old map in the registry under the old key, even when saveCache
	 * drops the request because that file is already being saved.
	 */
	private void persistCurrent() {
		registerCache(currentKey, cacheMap);
		saveCacheFile(currentKey);
    }

	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentKey only if it changed after the last confirmed save;
	 * with an empty currentKey, saveCache does nothing.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			long lastTime = System.currentTimeMillis();
			saveCache(currentKey, cacheMap);
		}
	}

    /**
     * Every AudioCache broadcast carries CATEGORY_DEFAULT, so a receiver's filter must include
     * that category to match.
     */
    final void broadcastDownloaded(final String from, final String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(final String key, final String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", key);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(final String from, final String path) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", from);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

    final void broadcastLoaded(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * FILE is empty, so listeners cannot tell which item failed. Used where neither a key nor a
	 * message is at hand.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used for errors that have a key and a readable text, such as the formatted
	 * unable_to_delete_file message.
	 */
	final void broadcastErrorMessage(final String key, final String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FILE", key);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Handles the downloader's replies. myList is true when the reply is tagged with the current
	 * key. Replies for other cache files are still applied when the current map has the uri. The
	 * actions are checked one after another, and each intent matches at most one branch.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String audioFilename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.AUDIO_CACHE_FILENAME");
            boolean myList = (audioFilename != null) && (audioFilename.equals(currentKey));
    		if ("com.mivorio.dev677517.app724106.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
    			if ((from != null) && (from.length() > 0)) {
                    // Adding the uri to pendingDownloads again is harmless for a download started
                    // here, because the set holds each uri only once.
                    if (myList || cacheMap.hasItem(from)) {
                        String path = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(from);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FROM_URI", from);
                        broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
				}
            }
            if ("com.mivorio.dev677517.app724106.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (myList || cacheMap.hasItem(from)) {
						String path = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.TO_PATH");
						cacheMap.setCached(from, true);
						cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent fires only after the file is marked cached; a
                        // PendingIntent that is already cancelled is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", false)) {
                            PendingIntent dontCare = intent.getParcelableExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT");
                            if (dontCare != null) {
                                try {
                                    dontCare.send();
                                } catch (PendingIntent.CanceledException canceled) {
                                }
                            }
                        }
                        // Read before removePendingDownload, because afterwards isPendingDownload
                        // would be false and the foreground count would not be lowered.
                        boolean wasForeground = (myList || isPendingDownload(from));
                        removePendingDownload(from);
                        broadcastDownloaded(from, path);
                        if (wasForeground) {
                            decrementForeground();
						}
					}
					// A reply tagged with another cache file always goes on to AudioCacheUpdater
					// for that file, even when the current map also has the uri.
					if (!myList) {
                    	startUpdater(audioFilename, from, intent.getStringExtra("com.mivorio.dev677517.app724106.extra.TO_PATH"), intent);
                    }
				}
	 		}
            if ("com.mivorio.dev677517.app724106.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
                if ((from != null) && (from.length() > 0)) {
                    if (myList || cacheMap.hasItem(from)) {
                    	long progress = intent.getLongExtra("com.mivorio.dev677517.app724106.extra.PROGRESS_BYTES", 0);
						long length = intent.getLongExtra("com.mivorio.dev677517.app724106.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.TO_PATH");
                        String filename = (toPath != null) ? baseName(toPath) : "";
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)length, (int)progress, false)
                            .build();
                        // Uses the same id as startForeground, so progress replaces the foreground
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
			}
			if ("com.mivorio.dev677517.app724106.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (myList || cacheMap.hasItem(from)) {
						cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
						// Only a download that is counted here lowers the foreground count.
						if (myList || isPendingDownload(from)) {
							removePendingDownload(from);
							decrementForeground();
						}
					}
				}
			}
			if ("com.mivorio.dev677517.app724106.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI");
				if ((from != null) && (from.length() > 0)) {
					if (myList || cacheMap.hasItem(from)) {
						cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE");
						// With a message, the error names the uri; without one, the generic ERROR
						// has an empty FILE.
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							broadcastErrorMessage(from, errorMessage);
						} else {
							broadcastError();
						}
						if (myList || isPendingDownload(from)) {
							removePendingDownload(from);
							decrementForeground();
						}
					}
				}
			}
		}
	}

	/**
	 * Replies for any file other than the save in flight are ignored, so a replaced save's reply
	 * changes nothing. Every outcome clears savingFilename and then starts a queued load, so that
	 * load waits for the save ahead of it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					// Together with lastChangeTime, this drives hasUnsavedChanges. The save counts
					// from its start, so a change made while it ran is saved by the next one.
					lastSaveTime = savingTime;
					// savingFilename is cleared before the SAVED broadcast is sent.
					savingFilename = "";
					broadcastSaved(filename);
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			// A cancelled or failed save leaves lastSaveTime unchanged, so the changes stay due
			// and the next saveIfChanged tries again.
			if ("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastCancelled(filename);
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if ("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFilename))) {
					broadcastError();
					savingFilename = "";
					if ((queuedFilename != null) && (queuedFilename.length() > 0)) {
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}

		private void broadcastSaved(String filename) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev677517.app724106.AudioCache.broadcast.SAVED");
			broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Replies from AudioCacheUpdater after it has recorded a finished download in another cache
	 * file; KEY and PATH are the extras that startUpdater set. SAVED fires autoplay and announces
	 * DOWNLOADED whether or not the uri was pending. Every outcome frees the foreground slot of a
	 * pending uri.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.KEY");
				if ((from != null) && (from.length() > 0)) {
					String path = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", false)) {
						PendingIntent dontCare = intent.getParcelableExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT");
						if (dontCare != null) {
							try {
								dontCare.send();
							} catch (PendingIntent.CanceledException canceled) {
							}
						}
					}
					if (isPendingDownload(from)) {
						removePendingDownload(from);
						broadcastDownloaded(from, path);
						decrementForeground();
					} else {
						broadcastDownloaded(from, path);
					}
				}
			}
			if ("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.KEY");
				if ((from != null) && (from.length() > 0)) {
					if (isPendingDownload(from)) {
						removePendingDownload(from);
						decrementForeground();
					}
				}
			}
			if ("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.KEY");
				if ((from != null) && (from.length() > 0)) {
					if (isPendingDownload(from)) {
						removePendingDownload(from);
						decrementForeground();
					}
				}
			}
		}
	}

	/**
	 * A LOADED reply without MERGE_AND_DELETE is applied only when it is for currentKey. A LOADED
	 * reply with it goes to mergeAndDelete and leaves loadingFilename alone, because loadAndMerge
	 * never set it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
			if ("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					if (intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.MERGE_AND_DELETE", false)) {
						if (mergeAndDelete(filename)) {
							// Both successful paths stamp lastChangeTime, so the loaded or merged
							// state is written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentKey)) {
						// merge is true, so entries added while the file was loading are folded
						// into the loaded map; see selectCache.
						selectCache(filename, true);
						if (filename.equals(queuedFilename)) {
							queuedFilename = NO_FILE;
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = NO_FILE;
					}
				}
            }
			if ("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename))) {
                    broadcastCancelled(filename);
                    loadingFilename = NO_FILE;
                }
            }
            if ("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
				// A missing merge source is flagged, so loadAndMerge will not ask for it again. A
				// missing main file is reported as an error only when it is the load in flight.
				if (intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ((filename != null) && (filename.equals(loadingFilename))) {
						broadcastError();
						loadingFilename = NO_FILE;
					}
				}
            }
			if ("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
				// Errors during a merge load are dropped without any broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.MERGE_AND_DELETE", false)) {
					if ((filename != null) && (filename.equals(loadingFilename))) {
						broadcastError();
						loadingFilename = NO_FILE;
					}
				}
            }
        }
	}

	@Override
	public void onCreate() {
		// The broadcast manager must be set before any receiver is registered. The cache directory
		// and notification channel must be set before a download or startForeground. Registering
		// the saver and loader receivers resets their in-flight names.
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.start(this);
		// Static directory shared by every AudioCacheMap, inside the app's private files
		// directory.
		AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. On older versions,
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
            new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A null or EMPTY map is replaced with a fresh one before the listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusCallback;
		if (downloaderReceiver == null) {
			IntentFilter filter =
				new IntentFilter(
					"com.mivorio.dev677517.app724106.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677517.app724106.FileDownloader.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			savingFilename = "";
		}
		if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast.SAVED");
        	filter.addAction("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast.ERROR");
        	filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        	updaterReceiver = new AudioCacheUpdaterReceiver();
        	localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

    /**
     * Hands a finished download that belongs to another cache file over to AudioCacheUpdater. All
     * of the downloader's extras are copied, including autoplay and its intent. The cache
     * filename, KEY and PATH that AudioCacheUpdaterReceiver reads back are added. Nothing is sent
     * when any of the three strings is null or empty.
     */
    private void startUpdater(String audioFilename, final String from, String fileName, Intent intent) {
		if (audioFilename == null || audioFilename.isEmpty()) {
			return;
		}
		if (from == null || from.isEmpty()) {
			return;
		}
		if (fileName == null || fileName.isEmpty()) {
			return;
		}
		Intent updaterIntent =
			new Intent(
				"com.mivorio.dev677517.app724106.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			updaterIntent.putExtras(intent.getExtras());
		}
		updaterIntent.putExtra("com.mivorio.dev677517.app724106.extra.AUDIO_CACHE_FILENAME", audioFilename);
		updaterIntent.putExtra("com.mivorio.dev677517.app724106.extra.KEY", from);
		updaterIntent.putExtra("com.mivorio.dev677517.app724106.extra.PATH", fileName);
		ContextCompat.startForegroundService(this, updaterIntent);
    }

    @Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
        if (action.equals("com.mivorio.dev677517.app724106.AudioCache.action.START")) {
			// starting the service is all this action does
		}
		if (action.equals("com.mivorio.dev677517.app724106.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to currentKey when no filename is given.
			if ((filename == null || (filename.length() == 0)) && (currentKey != null && currentKey.length() > 0)) {
				filename = currentKey;
			}
			// Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800 skip the
			// save. Without the flag, the save runs regardless.
			if (!intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCacheFile(filename);
			}
		}
		if (action.equals("com.mivorio.dev677517.app724106.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
			if ((filename == null || (filename.length() == 0)) && (currentKey != null && currentKey.length() > 0)) {
				filename = currentKey;
			}
			loadCache(filename);
		}
		if (action.equals("com.mivorio.dev677517.app724106.AudioCache.action.SET_ITEM")) {
			// no work is done for this action
        }
		if (action.equals("com.mivorio.dev677517.app724106.AudioCache.action.DOWNLOAD")) {
			startDownload(
				intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI"),
				intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.OVERWRITE", false),
				intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY", false),
				(PendingIntent) intent.getParcelableExtra("com.mivorio.dev677517.app724106.extra.AUTOPLAY_INTENT")
			);
		}
        // DELETE follows deleteCache's rules, including the network requirement.
        if (action.equals("com.mivorio.dev677517.app724106.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FROM_URI"));
        }
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

    @Override
	public void onLowMemory() {
		super.onLowMemory();
	}
}
