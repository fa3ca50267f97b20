/*
 * Holds one reading of a SHOUTcast station's status figures as immutable values.
 */
package com.mivorio.dev677517.app724106;

/**
 * The figures of a SHOUTcast status page (/7.html): current listeners, stream status, peak, max
 * and unique listeners, bitrate and the song playing.
 */
public class ShoutcastStats
{
	/**
	 * Zero for every figure and an empty song title.
	 */
	private static final ShoutcastStats EMPTY = new ShoutcastStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the station's source is on the air, else 0. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Read through getSongTitle; it is an empty string, never null, for the empty instance.
	 */
	private final String songTitle;

	/**
	 * Package-private, so instances are built only inside this package.
	 */
	ShoutcastStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for no figures; compared by reference. */
	public static ShoutcastStats empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
