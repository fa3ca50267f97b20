package com.mivorio.dev677517.app724106;

import android.widget.Toast;

final class Audio243518$19
  implements Runnable
{
  final Audio243518 this$0;

  Audio243518$19(Audio243518 paramAudio243518)
  {
    this.this$0 = paramAudio243518;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3 before reporting the failure.
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
