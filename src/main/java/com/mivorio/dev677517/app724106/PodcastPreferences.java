/*
 * Reads podcast settings from the default shared preferences.
 */
package com.mivorio.dev677517.app724106;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The listener's settings for podcasts.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** The stored playback mode, STREAM when none is stored. */
	public static PlaybackMode getPlaybackMode(Context context)
	{
		// valueOf throws IllegalArgumentException when the stored string names no PlaybackMode
		// constant.
		return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
	}
}
