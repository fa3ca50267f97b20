/*
 * Works on whichever copy of the list's map it can get. It takes the registered map when there is
 * one, otherwise it reads the file, and if no file exists it uses a new empty map of the default
 * size. Any failure along the way is logged and answered as ERROR.
 */
package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download done in another list's cache: KEY is cached at PATH in the map registered
 * under AUDIO_CACHE_FILENAME, or else in that file's map, and the map is saved. It answers SAVED
 * or ERROR with all the extras it was given. Started as a foreground service, it goes to the
 * foreground at once.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.KEY");
		String answer = "ERROR";
		try
		{
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheMap.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file starts a new map, so the first finished download for a list
					// creates that list's cache file.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setFilePath(key, intent.getStringExtra("com.mivorio.dev677517.app724106.extra.PATH"));
			map.setCached(key, true);
			// Runs through setProgressAndStatus, so a statusListener on the registered map also
			// hears of the change.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, filename);
			answer = "SAVED";
		}
		catch (IOException | RuntimeException e)
		{
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.mivorio.dev677517.app724106.AudioCacheUpdater.broadcast." + answer);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// All the extras are copied, so receivers get back KEY, PATH and the file name they sent.
		broadcast.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
