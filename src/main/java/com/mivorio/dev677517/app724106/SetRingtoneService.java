/*
 * Handles one ringtone request per intent on the IntentService worker thread. onHandleIntent reads
 * the track, its asset folder and the sound type from extras. setSound picks the target folder,
 * creates a MediaStore entry, copies the audio into it and sets the default. Any IOException or
 * RuntimeException becomes an ERROR broadcast carrying its message; success sends RINGTONE_SET.
 * Both go through LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.mivorio.dev677517.app724106;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its audio (the audio
 * cache's file, else the asset, else the URL) to the external storage folder for that sound,
 * registers the copy with MediaStore and makes it the default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Prefix of the extra names and broadcast actions this service uses.
	 */
	private static final String PREFIX = "com.mivorio.dev677517.app724106.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing type means ringtone.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Intent broadcast;
		try
		{
			setSound(item, folder, type);
			broadcast = new Intent(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException is caught too, so a missing AUDIO_ITEM extra or a MediaStore
			// failure is still answered with ERROR.
			e.printStackTrace();
			broadcast = new Intent(PREFIX + "ERROR");
			// String.valueOf turns a null message into the text "null", so the extra is never
			// absent.
			broadcast.putExtra("com.mivorio.dev677517.app724106.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void setSound(AudioItem item, String folder, int type) throws IOException
	{
		// Notification and alarm types map to their own folders; every other type, TYPE_RINGTONE
		// included, goes to the ringtones folder.
		String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
				: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The copy keeps the last path segment of the track's URI as its file name.
		String name = new File(item.uri).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, (item.title != null) ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For each of the three known types exactly one sound flag is true, and IS_MUSIC keeps the
		// copy out of music listings.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri sound;
		OutputStream out;
		// From API 29 the entry is created first and its content URI is opened for writing.
		// Earlier versions need the folder made by hand and the file's path recorded in DATA.
		if (Build.VERSION.SDK_INT >= 29)
		{
			// MediaStore itself writes the file into the sound's folder.
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = (sound != null) ? getContentResolver().openOutputStream(sound) : null;
		}
		else
		{
			File soundFolder = Environment.getExternalStoragePublicDirectory(directory);
			// mkdirs is tried only when the folder doesn't exist yet.
			if (!soundFolder.isDirectory() && !soundFolder.mkdirs())
			{
				throw new IOException("Unable to create " + soundFolder);
			}
			File copy = new File(soundFolder, name);
			values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
			out = new FileOutputStream(copy);
			sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
		}
		// A refused insert or an unopenable stream ends the request as an IOException, before any
		// audio is read.
		if ((sound == null) || (out == null))
		{
			throw new IOException("MediaStore did not take " + name);
		}
		// Source order: the audio cache's file when there is one, then the bundled asset under the
		// optional folder, then the track's URL.
		String cachedFile = AudioCacheService.findCachedFile(item.uri);
		try (InputStream in = (cachedFile != null) ? new FileInputStream(cachedFile)
				: item.isAsset() ? getAssets().open(((folder != null) && !folder.isEmpty()) ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream(); OutputStream copy = out)
		{
			// Copies in 8 KiB chunks until read returns -1. Try-with-resources closes both
			// streams, also when a read fails.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
			{
				copy.write(buffer, 0, count);
			}
		}
		catch (IOException e)
		{
			// A failed copy removes the MediaStore entry so no half-written sound stays
			// registered, then rethrows for the ERROR broadcast.
			getContentResolver().delete(sound, null, null);
			throw e;
		}
		// Reached only after a complete copy, so the default never points at a partial file.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
	}
}
