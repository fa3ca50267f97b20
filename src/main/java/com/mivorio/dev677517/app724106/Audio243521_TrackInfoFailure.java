/*
 * Runnable that reports a failed track-info lookup on the Audio243521 screen it holds; that screen
 * is also the toast's context.
 */
package com.mivorio.dev677517.app724106;

import android.widget.Toast;

final class Audio243521_TrackInfoFailure implements Runnable {
   private final Audio243521 audio;

   Audio243521_TrackInfoFailure(Audio243521 audio) {
      this.audio = audio;
   }

   @Override
   public void run() {
      this.audio.removeDialog(3);
      // Closes dialog 3, then shows a toast.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
