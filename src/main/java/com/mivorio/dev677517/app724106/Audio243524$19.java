package com.mivorio.dev677517.app724106;

import android.widget.Toast;

final class Audio243524$19 implements Runnable {
  final Audio243524 audio;

  Audio243524$19(Audio243524 audio) {
	  this.audio = audio;
  }
  
  @Override
  public final void run() {
	  // On failure, dialog 3 is closed and a long toast reports the problem.
	  audio.removeDialog(3);
	  Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
