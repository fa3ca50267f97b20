/*
 * Turns a millisecond count into minutes and zero-padded seconds.
 */
package com.mivorio.dev677517.app724106;

/**
 * Formats a time in milliseconds as m:ss.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/** 75000 gives "1:15"; a negative time gives "0:00". */
	public static String format(int milliseconds)
	{
		int seconds = Math.max(milliseconds, 0) / 1000;
		// Minutes are not wrapped into hours: 3725000 ms is 3725 s, which gives "62:05".
		return (seconds / 60) + ":" + ((seconds % 60 < 10) ? "0" : "") + (seconds % 60);
	}
}
