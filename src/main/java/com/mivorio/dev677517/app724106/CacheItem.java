/*
 * A plain mutable record of one cached uri's file name, whether the file is kept, its state and
 * its progress.
 */
package com.mivorio.dev677517.app724106;

/**
 * One uri's entry in an audio cache map.
 */
public class CacheItem
{
	/** The download states, and the playback states the screens show for a cached track. */
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/**
	 * Holds the field defaults (not cached, state NONE, progress 0), and the same object is
	 * returned to every caller of empty.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	/** The cached file's name in the cache folder. */
	public String fileName = "";
	/** True while the downloaded file is kept. */
	public boolean cached;
	public CacheState state = CacheState.NONE;
	public int progress;

	/** One shared item with nothing cached. */
	public static CacheItem empty()
	{
		return EMPTY;
	}
}
