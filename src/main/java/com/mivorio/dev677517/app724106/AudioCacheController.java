/*
 * Contract for the audio cache used by screens and services. Lookups by key report a file path,
 * file name, cached flag or whole item. The mutators change an entry's status, progress and
 * persistence, or start and cancel downloads. A StatusListener receives a key together with its
 * new CacheState.
 */
package com.mivorio.dev677517.app724106;

import android.app.PendingIntent;

/**
 * The audio cache as its clients use it: a map of uri to cached file, with downloads and
 * deletions.
 */
public interface AudioCacheController
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	String getFilePath(String key);

	String getFileName(String key);

	boolean isCached(String key);

	boolean hasItem(String key);

	CacheItem getItem(String key);

	boolean deleteCache(String key);

	boolean startDownload(String uri, boolean force, boolean andPlay, PendingIntent playIntent);

	boolean download(String uri);

	void cancelDownload(String uri);

	void setPersistent(String key, boolean persistent);

	void setStatus(String key, CacheItem.CacheState state);

	void setProgressAndStatus(String key, int progress, CacheItem.CacheState state);

	void setProgress(String key, int progress);

	String getCacheDirectory();

	void setCurrentKey(String newKey);
}
