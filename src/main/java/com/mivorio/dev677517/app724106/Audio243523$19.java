package com.mivorio.dev677517.app724106;

import android.widget.Toast;

final class Audio243523$19 implements Runnable {
   private final Audio243523 audio;

   Audio243523$19(Audio243523 audio) {
      this.audio = audio;
   }

   @Override
   public void run() {
      this.audio.removeDialog(3);
      // Closes dialog 3, then shows a toast; duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
