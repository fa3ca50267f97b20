/*
 * Looks the map up by file name in AudioCacheService's registry and writes it on the service's
 * worker thread. A file name with no registered map is answered as ERROR, and the file is left
 * untouched.
 */
package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map that AudioCacheService registered under FILENAME to that file, and answers SAVED
 * or ERROR with FILENAME. Started as a foreground service, it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The foreground notification of the saver and the updater, on the cache's channel. */
	static void startForeground(IntentService service, int id)
	{
		// The saver and the updater share this builder and the audio_cache channel id; only the
		// notification id passed in differs.
		service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
				.setContentTitle(service.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Calling this in onCreate puts the service in the foreground before its first intent is
		// handled.
		startForeground(this, R.id.audio_cache_saver_notification);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		String answer = "ERROR";
		if (map != null)
		{
			try
			{
				map.write(this, filename);
				answer = "SAVED";
			}
			catch (IOException e)
			{
				// A failed write is only logged, and the answer stays ERROR.
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.mivorio.dev677517.app724106.AudioCacheSaver.broadcast." + answer);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
