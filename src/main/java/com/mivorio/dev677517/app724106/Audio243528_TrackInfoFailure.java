/*
 * Runnable that reports a failed track-info lookup on the Audio243528 screen it holds; that screen
 * also serves as the toast's context.
 */
package com.mivorio.dev677517.app724106;

import android.widget.Toast;

final class Audio243528_TrackInfoFailure implements Runnable
{
	final Audio243528 audio;
	
	Audio243528_TrackInfoFailure(Audio243528 audio)
	{
	  this.audio = audio;
	}

	@Override
	public final void run()
	{
	  audio.removeDialog(3);
	  // Dialog 3 is removed before the message appears.
	  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
