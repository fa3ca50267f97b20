/*
 * Runs on the IntentService's worker thread, so the file read and the parse stay off the main
 * thread; the result name ends the broadcast action.
 */
package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file of the app's files folder and registers its map with AudioCacheService
 * before it answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE. One
 * file at a time, in the order asked.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.mivorio.dev677517.app724106.extra.FILENAME");
		String answer;
		try
		{
			// registerCache runs before the broadcast is sent, so a receiver of LOADED can already
			// find the map by its file name.
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			answer = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			// A missing file is its own answer, kept apart from ERROR, and it is not logged.
			answer = "FILE_NOT_FOUND";
		}
		catch (IOException | RuntimeException e)
		{
			// Any other read or parse failure is logged and answered as ERROR, and no map is
			// registered.
			e.printStackTrace();
			answer = "ERROR";
		}
		Intent broadcast = new Intent("com.mivorio.dev677517.app724106.AudioCacheLoader.broadcast." + answer);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev677517.app724106.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only echoed back, defaulting to false; the loader itself neither
		// merges nor deletes.
		broadcast.putExtra("com.mivorio.dev677517.app724106.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev677517.app724106.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
